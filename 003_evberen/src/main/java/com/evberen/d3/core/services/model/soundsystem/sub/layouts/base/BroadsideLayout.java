/*
 * Broadside sub layout in which each element is one kernel of kernelSize stacked boxes, read from
 * the pattern that getModel keeps on the setup. Box totals, the split into sub groups, and each
 * box's cardioid flag, gain and delay all come from the kernel size and kernel items by division
 * and modulo.
 */
package com.evberen.d3.core.services.model.soundsystem.sub.layouts.base;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BroadsideLayout<T extends SubArrayPattern> extends SubArrayLayout<T>{

	@Override
	public int getBoxCount(SpeakerSetup setup, int elementCount){
		SubArrayPattern model = getModel(setup);
		int kernelSize = model.getKernelSize();
		// Four elements with a kernel of 3 give 12 boxes.
		return kernelSize * elementCount;
	}
	
	public int getSubGroupCount(SpeakerSetup setup, int boxCount){
		SubArrayPattern model = getModel(setup);
		
		int stackSize = model.getKernelSize();
		// Ceiling division: 7 boxes with a stack of 3 give 6 / 3 + 1 = 3 groups.
		return (boxCount - 1) / stackSize + 1;
	}
	
	@Override
	public int[] getSubGroupSizes(SpeakerSetup setup, int boxCount) {
		SubArrayPattern model = getModel(setup);
		
		int stackSize = model.getKernelSize();
		Map<Integer, Integer> subGroupSizes = new LinkedHashMap<Integer,Integer>();
		int groupIndex = 0;
		// Full stacks come first and any remainder forms the last group, so 7 boxes with a stack
		// of 3 yield [3, 3, 1]; the LinkedHashMap keeps that order for the returned array.
		while (boxCount > 0){
			if(boxCount / stackSize > 0){
				subGroupSizes.put(groupIndex++, stackSize);
				boxCount -= stackSize;
			}else if (boxCount > 0){
				subGroupSizes.put(groupIndex, boxCount);
				boxCount = 0;
			}
		}
		return subGroupSizes.values().stream().mapToInt(v->v).toArray();
	}
	
	@Override
	public int[] getElementSizes(SpeakerSetup setup, int boxCount) {
		SubArrayPattern model = getModel(setup);
		
		int kernelSize = model.getKernelSize();
		int subGroupCount = getSubGroupCount(setup, boxCount);
		int[] groups = new int[subGroupCount];
		int remBoxCount = boxCount;
		for (int i = 0; i < groups.length; i++) {
			// The last group takes what is left after the full kernels, the same [3, 3, 1] split
			// for 7 boxes and a kernel of 3.
			if (i == groups.length - 1){
				// last
				groups[i] = remBoxCount;
			}else{
				groups[i] = kernelSize;
			}
			// next calc
			remBoxCount -= kernelSize;
		}
		return groups;
	}

	@Override
	protected boolean isCardioid(SpeakerSetup setup, int boxNo) {
		SubArrayPattern model = getModel(setup);
		
		int kernelSize = model.getKernelSize();
		// Kernel items are read in reverse within each kernel: with a kernel of 3, box 0 uses item
		// 2 and box 4 uses item 1.
		int kernelItemIndex = kernelSize - 1 - (boxNo % kernelSize);
		KernelItem kernelItem = model.getKernelItems().get(kernelItemIndex);
		return kernelItem.isCardioid();
	}

	@Override
	public double[] getGains(SpeakerSetup setup) {
		double[] result = getZeroPerSub(setup);
		List<KernelItem> kernelItems = getModel(setup).getKernelItems();;
		int kernelItemsSize = kernelItems.size();
		for (int i = 0; i < result.length; i++) {
			// Items are taken in forward order here, box i using item i modulo the item count; the
			// array length is the number of speakers present.
			int kernelItemIndex = i % kernelItemsSize;
			result[i] = kernelItems.get(kernelItemIndex).getLevel(); 
		}
		return result;
	}
	
	@Override
	public double[] getDelays(SpeakerSetup setup) {
		double[] result = getZeroPerSub(setup);
		List<KernelItem> kernelItems = getModel(setup).getKernelItems();
		for (int i = 0; i < result.length; i++) {
			// Same forward cycling as getGains, reading each item's delay instead of its level.
			result[i] = kernelItems.get(i % kernelItems.size()).getDelay(); 
		}
		return result;
	}
	
}
