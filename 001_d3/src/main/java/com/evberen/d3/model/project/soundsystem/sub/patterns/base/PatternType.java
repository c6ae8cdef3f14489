/*
 * Names each sub array pattern type with a display label and its allowed presets, and maps a
 * pattern object back to its type by class.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns.base;

import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;

public enum PatternType {
    BROADSIDE_STACKS("Broadside Stacks", new PatternPreset[]{PatternPreset.UNIFORM}),
    BROADSIDE_ROWS("Broadside Rows", new PatternPreset[]{PatternPreset.UNIFORM}),
    /**
     * Only the castellated type offers more than one preset: bookend, buttress and uniform.
     */
    CASTELLATED("Castellated", new PatternPreset[]{PatternPreset.BOOKEND, PatternPreset.BUTTRESS, PatternPreset.UNIFORM});

    private String name;
    private PatternPreset[] presets;

    PatternType(String name, PatternPreset[] presets) {
        this.name = name;
        this.presets = presets;
    }

    public String getName() {
        return name;
    }

    public PatternPreset[] getPresets() {
        // Returns the stored array itself, so writes to it change this constant's presets for
        // every caller.
        return presets;
    }

    public static PatternType getPatternType(Pattern pattern) {
        if (pattern instanceof CastellatedPattern) {
            return CASTELLATED;
        }
        else if (pattern instanceof BroadsideStacksPattern) {
            return BROADSIDE_STACKS;
        }
        else if (pattern instanceof BroadsideRowsPattern) {
            return BROADSIDE_ROWS;
        }
        // Any other Pattern implementation, or null, gives null. For example, a new
        // BroadsideRowsPattern(1) gives BROADSIDE_ROWS, which toString shows as Broadside Rows.
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
