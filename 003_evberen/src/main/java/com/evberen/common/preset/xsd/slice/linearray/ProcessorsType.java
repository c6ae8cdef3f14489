package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The processing steps the slice optimisation runs on the array: elemental grouping, then the
 * slice EQ optimisation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorsType", propOrder = { "elemGroups", "sliceOptim" })
public class ProcessorsType {

    // propOrder writes elemGroups before sliceOptim, in the order the steps run. Either element
    // may be absent and then reads as null.
    protected ElemGroupsType elemGroups;
    protected SliceOptimType sliceOptim;

    public ElemGroupsType getElemGroups() {
        return elemGroups;
    }

    public void setElemGroups(ElemGroupsType value) {
        this.elemGroups = value;
    }

    public SliceOptimType getSliceOptim() {
        return sliceOptim;
    }

    public void setSliceOptim(SliceOptimType value) {
        this.sliceOptim = value;
    }

}
