package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Both child elements are optional, so a processors block may carry either one, both or neither.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorsType", propOrder = {
    "elementalGroups",
    "sliceOptimisation"
})
public class ProcessorsType {

    // Null when the file has no elementalGroups element.
    protected ProcessorElementalGroupsType elementalGroups;
    // Null when the file has no sliceOptimisation element, so callers must check before reading
    // it.
    protected SliceOptimisationType sliceOptimisation;

    /**
     * Gets the value of the elementalGroups property.
     *
     * @return
     *     possible object is
     *     {@link ProcessorElementalGroupsType }
     *
     */
    public ProcessorElementalGroupsType getElementalGroups() {
        return elementalGroups;
    }

    /**
     * Sets the value of the elementalGroups property.
     *
     * @param value
     *     allowed object is
     *     {@link ProcessorElementalGroupsType }
     *
     */
    public void setElementalGroups(ProcessorElementalGroupsType value) {
        this.elementalGroups = value;
    }

    /**
     * Gets the value of the sliceOptimisation property.
     *
     * @return
     *     possible object is
     *     {@link SliceOptimisationType }
     *
     */
    public SliceOptimisationType getSliceOptimisation() {
        return sliceOptimisation;
    }

    /**
     * Sets the value of the sliceOptimisation property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceOptimisationType }
     *
     */
    public void setSliceOptimisation(SliceOptimisationType value) {
        this.sliceOptimisation = value;
    }

}
