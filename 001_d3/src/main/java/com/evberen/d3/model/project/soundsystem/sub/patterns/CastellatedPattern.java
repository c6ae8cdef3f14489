/*
 * Marks a castellated sub array pattern; PatternType maps it to CASTELLATED.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns;

import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

public class CastellatedPattern extends SubArrayPattern {

    public CastellatedPattern(long id) {
        super(id);
    }

}
