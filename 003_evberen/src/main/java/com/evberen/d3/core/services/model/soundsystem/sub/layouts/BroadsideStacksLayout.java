/*
 * Broadside-stacks variant of the sub array layout. Its default pattern is three kernel items in
 * landscape orientation with a uniform preset and a 0.5 gap. Boxes fill vertical stacks whose
 * height is the pattern's kernel size, so consecutive box numbers climb one stack before moving to
 * the next column. Each sub group is a single stack and so reports one box horizontally.
 */
package com.evberen.d3.core.services.model.soundsystem.sub.layouts;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.base.BroadsideLayout;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;

import java.util.Arrays;

/**
 * <p>Broadside Stacks sub array layout service concrete implementation</p> 
 */
public class BroadsideStacksLayout extends BroadsideLayout<BroadsideStacksPattern> {

    /*************************************************************
     * <p>CREATORS</p>
     *************************************************************/
    @Override
    protected Pattern createNewModel(boolean cardioidCapable) {
        BroadsideStacksPattern pattern = subPatternFactory.createBroadsideStacksPattern();
        pattern.setOrientation(SubOrientation.LANDSCAPE);
        pattern.setPreset(PatternPreset.UNIFORM);
        pattern.setGap(0.5);

        // Only the middle default kernel item carries the cardioid flag, and only when the caller
        // reports cardioid capability.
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
        return BroadsideStacksPattern.class;
    }

    /*************************************************************
     * <p>LAYOUT CALCULATING</p>
     *************************************************************/
    @Override
    protected Pair<Integer, Integer> calcRelBoxPosition(SpeakerSetup setup, int boxNo) {
        BroadsideStacksPattern model = getModel(setup);
        final int stackSize = model.getKernelSize();
        // Integer division picks the column and the remainder picks the height; with a kernel size
        // of 3, box 7 lands at (2, 1). A kernel size of zero throws ArithmeticException.
        final int stackIndex = boxNo / stackSize;
        final int boxIndex = boxNo % stackSize;
        final int x = stackIndex;
        final int y = boxIndex;
        return new Pair<Integer, Integer>(x, y);
    }

    @Override
    public int[] getSubGroupsHorBoxCount(SpeakerSetup setup, int boxCount) {
        int[] result = getSubGroupSizes(setup, boxCount);
        // The array's length still comes from getSubGroupSizes, so there is one entry per group,
        // each overwritten with 1 because a stack is one box wide.
        Arrays.fill(result, 1);
        return result;
    }
}
