package com.evberen.common.javafx.utils;

import java.net.URL;
import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Helpers for style sheets and style classes.
 */
public final class CssFxUtils {

	private CssFxUtils() {
	}

	/**
	 * Adds the style sheet named {@code fileName}, found next to {@code clazz}, to the parent.
	 *
	 * @throws IllegalArgumentException when there is no such file
	 */
	public static void loadCssFile(Class<?> clazz, Parent parent, String fileName) {
		URL url = clazz.getResource(fileName);
		if (url == null) {
			// Fails here, naming the file, rather than later on a null URL.
			throw new IllegalArgumentException("Style sheet not found: " + fileName + " (next to " + clazz.getName() + ")");
		}
		loadCssFile(parent, url);
	}

	/**
	 * Adds the style sheet named {@code fileName}, found next to the class of the parent, to the parent.
	 */
	public static void loadCssFile(Parent parent, String fileName) {
		// The file is looked up next to the runtime class, so a subclass in another package uses
		// its own package.
		loadCssFile(parent.getClass(), parent, fileName);
	}

	/**
	 * Adds the style sheet at the given URL to the parent, once.
	 */
	public static void loadCssFile(Parent parent, URL url) {
		String css = url.toExternalForm();
		// Sheets are compared by external URL string, so the same sheet added twice is kept once.
		if (!parent.getStylesheets().contains(css)) {
			parent.getStylesheets().add(css);
		}
	}

	/**
	 * Sets {@code onClass} when the condition holds and {@code offClass} otherwise, removing the other one.
	 * An empty class name is not added.
	 */
	public static void switchClasses(Node node, boolean condition, String onClass, String offClass) {
		String add = condition ? onClass : offClass;
		String remove = condition ? offClass : onClass;
		// The removal runs first, so when onClass equals offClass the class ends up present.
		removeStyleIfExists(node, remove);
		// A null or empty name is never added.
		if (add != null && !add.isEmpty()) {
			addStyleIfNotExists(node, add);
		}
	}

	/**
	 * Adds a style class unless the node has it already.
	 */
	public static void addStyleIfNotExists(Node node, String styleClass) {
		if (!node.getStyleClass().contains(styleClass)) {
			node.getStyleClass().add(styleClass);
		}
	}

	/**
	 * Removes every occurrence of a style class from the node.
	 */
	public static void removeStyleIfExists(Node node, String styleClass) {
		// removeIf takes every duplicate; remove(Object) would take only the first.
		node.getStyleClass().removeIf(c -> c.equals(styleClass));
	}

	/**
	 * Removes a style class from each of the nodes.
	 */
	public static void removeStyleIfExists(Collection<? extends Node> nodes, String styleClass) {
		for (Node node : nodes) {
			removeStyleIfExists(node, styleClass);
		}
	}
}
