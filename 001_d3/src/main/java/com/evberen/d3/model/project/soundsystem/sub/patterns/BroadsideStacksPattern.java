/*
 * Marks a broadside-stacks sub array pattern; PatternType maps it to BROADSIDE_STACKS.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns;

import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

public class BroadsideStacksPattern extends SubArrayPattern {

    public BroadsideStacksPattern(long id) {
        super(id);
    }

}
