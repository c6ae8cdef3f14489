/*
 * Broadside-rows variant of the sub array layout. Its default pattern is three kernel items in
 * portrait orientation with a uniform preset and a 0.5 gap. Every box sits in a single row, one
 * column per box, so each sub group's horizontal box count equals the group's size as given by
 * getSubGroupSizes.
 */
package com.evberen.d3.core.services.model.soundsystem.sub.layouts;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.base.BroadsideLayout;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;

/**
 * <p>Broadside Rows sub array layout service concrete implementation</p> 
 */
public class BroadsideRowsLayout extends BroadsideLayout<BroadsideRowsPattern> {

    /*************************************************************
     * <p>CREATORS</p>
     *************************************************************/
    @Override
    protected Pattern createNewModel(boolean cardioidCapable) {
        BroadsideRowsPattern pattern = subPatternFactory.createBroadsideRowsPattern();
        pattern.setOrientation(SubOrientation.PORTRAIT);
        pattern.setPreset(PatternPreset.UNIFORM);
        pattern.setGap(0.5);

        // Of the three default kernel items, only the middle one takes the cardioid flag, and only
        // when the caller reports cardioid capability.
        KernelItem kernelItem = subPatternFactory.createKernelItem();
        pattern.addKernelItem(kernelItem);
        kernelItem = subPatternFactory.createKernelItem();
        kernelItem.setCardioid(cardioidCapable);
        pattern.addKernelItem(kernelItem);
        kernelItem = subPatternFactory.createKernelItem();
        pattern.addKernelItem(kernelItem);

        return pattern;
    }

    /*************************************************************
     * <p>GETTERS</p>
     *************************************************************/
    @Override
    protected Class<? extends Pattern> getPatternClass() {
        return BroadsideRowsPattern.class;
    }

    /*************************************************************
     * <p>LAYOUT CALCULATING</p>
     *************************************************************/
    @Override
    protected Pair<Integer, Integer> calcRelBoxPosition(SpeakerSetup setup, int boxNo) {
        // Box n maps straight to column n of row 0; for example, box 4 lands at (4, 0).
        final int x = boxNo;
        final int y = 0;
        return new Pair<Integer, Integer>(x, y);
    }

    @Override
    public int[] getSubGroupsHorBoxCount(SpeakerSetup setup, int boxCount) {
        // Since a row places every box of a group side by side, the group size is reused unchanged
        // as the horizontal count.
        return getSubGroupSizes(setup, boxCount);
    }
}
