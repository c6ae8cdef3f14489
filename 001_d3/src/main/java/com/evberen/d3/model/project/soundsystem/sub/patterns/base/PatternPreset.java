package com.evberen.d3.model.project.soundsystem.sub.patterns.base;

/**
 * Preset that shapes the level and delay kernel of a sub array pattern.
 */
public enum PatternPreset {
    /**
     * Reordering these constants changes their ordinal() values and their compareTo order.
     */
    BOOKEND,
    BUTTRESS,
    UNIFORM
}
