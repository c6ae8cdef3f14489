/*
 * Pairs each of two signs with an integer multiplier, 1 or -1, and indexes them by that value in a
 * static map so that negate can find the opposite sign.
 */
package com.evberen.common.ui.components.positionmarker.model;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AngleSign {

    POSITIVE(1),
    NEGATIVE(-1);

    private static final Logger LOGGER = LoggerFactory.getLogger(AngleSign.class);

    private static final Map<Integer, AngleSign> angleSigns;
    static {
        angleSigns = new HashMap<Integer, AngleSign>();
        for (AngleSign angleSign : AngleSign.values()) {
            angleSigns.put(angleSign.value, angleSign);
        }
    }

    private Integer value;
    AngleSign(Integer value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Multiplies the value by -1 and looks it up, so POSITIVE gives NEGATIVE and back; a miss is
     * only logged and returns null.
     */
    public AngleSign negate() {
        int key = value * -1;
        AngleSign angleSign = angleSigns.get(key);
        if (angleSign == null) {
            LOGGER.warn("AngleSign with key {} not found! Existing keys={} map to values {}.", key, angleSigns.keySet(), angleSigns.values());
        }
        return angleSign;
    }
}
