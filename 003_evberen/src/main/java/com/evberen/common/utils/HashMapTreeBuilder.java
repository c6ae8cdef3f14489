package com.evberen.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a tree of maps (e.g. for a YAML document): values go into the section opened last, and
 * sections nest. Keys keep the order they were added in.
 */
public class HashMapTreeBuilder {

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Deque<Map<String, Object>> openSections = new ArrayDeque<>();

    public HashMapTreeBuilder() {
        // The root stays at the bottom of the stack; closeSection never removes it.
        openSections.push(root);
    }

    /**
     * Opens a section under the given key of the current section; later values go into it until it
     * is closed.
     */
    public void openSection(String name) {
        Map<String, Object> section = new LinkedHashMap<>();
        // Reusing a key replaces the earlier value or section in place, keeping its position.
        openSections.peek().put(name, section);
        openSections.push(section);
    }

    /**
     * Closes the section opened last.
     *
     * @throws IllegalStateException when no section is open
     */
    public void closeSection() {
        if (openSections.size() <= 1) {
            throw new IllegalStateException("No section is open");
        }
        openSections.pop();
    }

    public void addValue(String key, Object value) {
        openSections.peek().put(key, value);
    }

    /**
     * The root map of the tree.
     */
    public Map<String, Object> build() {
        // Returns the live map, not a copy. Sections still open need not be closed first.
        return root;
    }

}
