package com.evberen.d3.model.services.utils;

import com.evberen.common.model.factory.AbstractModelFactory;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;

/**
 * Factory for sub-array patterns. The patterns get member injection after construction; kernel
 * items do not.
 */
public class SubArrayPatternFactory extends AbstractModelFactory {

    /**
     * Create castellated arrangement within a sub-array
     * @return CastellatedPattern
     */
    public CastellatedPattern createCastellatedPattern() {
        CastellatedPattern pattern = new CastellatedPattern(getNextUniqueId());
        // Injection runs before the pattern is returned, so the pattern's injected fields are
        // already filled when the caller first uses it.
        injector.injectMembers(pattern);
        return pattern;
    }

    /**
     * Create broadside stacks arrangement within a sub-array
     * @return BroadsideStacksPattern
     */
    public BroadsideStacksPattern createBroadsideStacksPattern() {
        BroadsideStacksPattern pattern = new BroadsideStacksPattern(getNextUniqueId());
        injector.injectMembers(pattern);
        return pattern;
    }

    /**
     * Create broadside rows arrangement within a sub-array
     * @return BroadsideRowsPattern
     */
    public BroadsideRowsPattern createBroadsideRowsPattern() {
        BroadsideRowsPattern pattern = new BroadsideRowsPattern(getNextUniqueId());
        injector.injectMembers(pattern);
        return pattern;
    }

    /**
     * Create kernel item
     * @return KernelItem
     */
    public KernelItem createKernelItem() {
        return new KernelItem(getNextUniqueId());
    }
}
