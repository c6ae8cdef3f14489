/*
 * Marks a broadside-rows sub array pattern; PatternType maps it to BROADSIDE_ROWS.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns;

import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

public class BroadsideRowsPattern extends SubArrayPattern {

    public BroadsideRowsPattern(long id) {
        super(id);
    }

}
