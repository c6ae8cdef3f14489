/*
 * Castellated sub array layout that groups boxes into elements of three spanning two columns. One
 * column holds two stacked boxes and the other holds one, and the preset decides which column
 * does. The preset also decides which box is cardioid and how element counts convert to box
 * counts. calcRelBoxPosition feeds getSubGroupSizes, which yields per-column box counts.
 * getKernelItemsPerSub uses both to assign a kernel item to every box, and getGains and getDelays
 * read level and delay from those items.
 */
package com.evberen.d3.core.services.model.soundsystem.sub.layouts;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.base.SubArrayLayout;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CastellatedLayout extends SubArrayLayout<CastellatedPattern> {

    /**
     * Number of boxes per castellated element; the position, cardioid and count formulas below all
     * divide or multiply by it.
     */
    private static final int ELEMENT_SIZE = 3;

    /*************************************************************
     * <p>CREATORS</p>
     *************************************************************/
    @Override
    protected Pattern createNewModel(boolean cardioidCapable) {
        // The default model has two kernel items: the first carries the cardioid flag, and
        // getKernelItemsPerSub gives the second to the top box of each column.
        CastellatedPattern pattern = subPatternFactory.createCastellatedPattern();
        pattern.setPreset(PatternPreset.BOOKEND);
        pattern.setOrientation(SubOrientation.LANDSCAPE);
        pattern.setGap(0.0);

        KernelItem kernelItem = subPatternFactory.createKernelItem();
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
        return CastellatedPattern.class;
    }

    /*************************************************************
     * <p>LAYOUT CALCULATING AND HELPERS</p>
     *************************************************************/
    @Override
    protected Pair<Integer, Integer> calcRelBoxPosition(SpeakerSetup setup, int boxNo) {
        // get the current kernel item location in element
        final int element = boxNo / ELEMENT_SIZE;
        final int index = boxNo % ELEMENT_SIZE;

        // prepare the pattern positions
        int x = 0, y = 0;
        // BOOKEND and UNIFORM put indices 0 and 1 stacked in column 2e and index 2 alone in column
        // 2e+1. BUTTRESS puts index 0 alone in column 2e and stacks indices 1 and 2 in column
        // 2e+1. Either way the column never decreases as boxNo grows.
        switch(getModel(setup).getPreset()) {
        case BOOKEND:
        case UNIFORM:
            x = 2 * element + index / 2;
            y = index % 2;
            break;
        case BUTTRESS:
            x = 2 * element + (index + 1) / 2;
            y = index / 2;
            break;
        default:
        }
        return new Pair<Integer, Integer>(x, y);
    }

    @Override
    protected boolean isCardioid(SpeakerSetup setup, int boxNo) {

        boolean cardiod = false;
        // In every preset the cardioid box is the upper box of the stacked column: boxes 1, 4, 7
        // for BOOKEND and UNIFORM, or boxes 2, 5, 8 for BUTTRESS. Box 0 yields -1 % 3 = -1, so it
        // is never cardioid.
        switch(getModel(setup).getPreset()) {
        case BOOKEND:
            cardiod = ((boxNo - 1) % ELEMENT_SIZE) == 0;
            break;
        case UNIFORM:
            cardiod = ((boxNo - 1) % ELEMENT_SIZE) == 0;
            break;
        case BUTTRESS:
            cardiod = ((boxNo + 1) % ELEMENT_SIZE) == 0;
            break;
        default:
        }

        return cardiod;
    }

    @Override
    public int getBoxCount(SpeakerSetup setup, int elementCount) {
        // For two elements this gives 5 boxes for BOOKEND, 6 for UNIFORM and 7 for BUTTRESS; other
        // presets give 0.
        switch(getModel(setup).getPreset()) {
        case BOOKEND:
            return ELEMENT_SIZE * elementCount - 1;
        case UNIFORM:
            return ELEMENT_SIZE * elementCount;
        case BUTTRESS:
            return ELEMENT_SIZE * elementCount + 1;
        default:
            return 0;
        }
    }

    public int getElementCount(SpeakerSetup setup, int boxCount) {
        switch(getModel(setup).getPreset()) {
        case BOOKEND:
            // Inverts getBoxCount by rounding up; 5 or 6 boxes give (4 or 5) / 3 + 1 = 2 elements.
            return (boxCount - 1) / ELEMENT_SIZE + 1;
        case UNIFORM:
            return (boxCount - 1) / ELEMENT_SIZE + 1;
        case BUTTRESS:
            // For BUTTRESS, 7 boxes give 5 / 3 + 1 = 2 elements, matching getBoxCount for two
            // elements.
            return (boxCount - 2) / ELEMENT_SIZE + 1;
        default:
            return 0;
        }
    }

    /*************************************************************
     * <p>SUB ATTRIBUTES GETTERS</p>
     *************************************************************/
    @Override
    public double[] getGains(SpeakerSetup setup) {
        double[] result = getZeroPerSub(setup);
        // One item per box comes back, so each index of the array from getZeroPerSub is
        // overwritten with its box's item level.
        List<KernelItem> items = getKernelItemsPerSub(setup, result.length);

        for(int i = 0; i < result.length; i++) {
            result[i] = items.get(i).getLevel();
        }

        return result;
    }

    @Override
    public double[] getDelays(SpeakerSetup setup) {
        double[] result = getZeroPerSub(setup);
        List<KernelItem> items = getKernelItemsPerSub(setup, result.length);

        for(int i = 0; i < result.length; i++) {
            result[i] = items.get(i).getDelay();
        }

        return result;
    }

    /*************************************************************
     * <p>TOPOGRAPHY</p>
     *************************************************************/
    /**
     * <p>Array which contains size of each element in array</p>
     * @param setup current setup
     * @param boxCount current box count
     * @return array that contains box count per each castellated element
     */
    @Override
    public int[] getElementSizes(SpeakerSetup setup, int boxCount) {
        final int noElements = getElementCount(setup, boxCount);
        int[] elements = new int[noElements];
        int remBoxCount = boxCount;

        for(int i = 0; i < elements.length; i++) {
            // every element is 3 boxes width except the last one (depends on box count calculated by layout)
            if(i == elements.length-1) {
                // The last element absorbs whatever remains, so BOOKEND with 5 boxes yields [3, 2]
                // and BUTTRESS with 7 yields [3, 4].
                elements[i] = remBoxCount;
            } else {
                elements[i] = ELEMENT_SIZE;
            }

            remBoxCount -= ELEMENT_SIZE;
        }

        return elements;
    }

    @Override
    public int[] getSubGroupSizes(SpeakerSetup setup, int boxCount) {
        Map<Integer,Integer> subGroupSizes = new LinkedHashMap<>();

        for(int i=0; i<boxCount; i++) {
            Pair<Integer, Integer> posIndex = calcRelBoxPosition(setup, i);
            int colIndex = posIndex.getValue1();
            Integer colSize = subGroupSizes.get(colIndex);

            if(colSize == null) {
                colSize = 0;
            }
            subGroupSizes.put(colIndex, ++colSize);
        }

        // Values come out in insertion order, which is column order because x never decreases with
        // boxNo; BOOKEND with 5 boxes gives [2, 1, 2], and zero boxes give an empty array.
        return subGroupSizes.values().stream().mapToInt(v -> v).toArray();
    }

    @Override
    public int[] getSubGroupsHorBoxCount(SpeakerSetup setup, int boxCount) {
        int[] result = getSubGroupSizes(setup, boxCount);
        Arrays.fill(result, 1);
        return result;
    }

    private List<KernelItem> getKernelItemsPerSub(SpeakerSetup setup, int boxCount) {
        List<KernelItem> kernelItems = getModel(setup).getKernelItems();
        int[] columnSizes = getSubGroupSizes(setup, boxCount);
        List<KernelItem> result = new LinkedList<>();

        // for every box steered by sub get kernel pattern item
        for(int i=0; i<boxCount; i++) {
            // set position of current box inside pattern
            Pair<Integer, Integer> posIndex = calcRelBoxPosition(setup, i);
            int col = posIndex.getValue1();
            // Row 0 is the highest y in the box's column, so the top or only box of each column
            // gets kernel item 1 and any box below it gets item 0; BOOKEND with 5 boxes gives
            // items 0, 1, 1, 0, 1. The model needs at least two kernel items.
            int row = columnSizes[col] - 1 - posIndex.getValue2();

            KernelItem kernelItem;
            if(row == 0) {
                kernelItem = kernelItems.get(1);
            } else {
                kernelItem = kernelItems.get(0);
            }

            result.add(kernelItem);
        }

        return result;
    }
}
