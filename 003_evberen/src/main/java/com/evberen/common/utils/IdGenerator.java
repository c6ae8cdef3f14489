package com.evberen.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out increasing ids starting at 1: one sequence for entity ids, and one sequence per named
 * generator (used for default names such as "LA8 001").
 */
public class IdGenerator {

    private long lastUniqueId;
    private final Map<String, Long> lastIds = new HashMap<>();

    /**
     * The next entity id.
     */
    public synchronized long nextUniqueId() {
        return ++lastUniqueId;
    }

    /**
     * Takes the next id of the named generator.
     */
    public synchronized long nextUniqueId(String generatorId) {
        // popNextUniqueId changes nothing; storing the result here is what takes the id.
        long next = popNextUniqueId(generatorId);
        lastIds.put(generatorId, next);
        return next;
    }

    /**
     * The id the next {@link #nextUniqueId(String)} call of the named generator will give, without
     * taking it.
     */
    public synchronized long popNextUniqueId(String generatorId) {
        // An unknown generator starts at 1. After "LA8" has given 1 and 2, this returns 3.
        return lastIds.getOrDefault(generatorId, 0L) + 1;
    }

    /**
     * Starts every sequence again at 1.
     */
    public synchronized void resetAll() {
        lastUniqueId = 0;
        lastIds.clear();
    }

}
