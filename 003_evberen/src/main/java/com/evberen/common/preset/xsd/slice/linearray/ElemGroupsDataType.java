/*
 * Wraps the box resolution of the elemental grouping processor. It has a single element that is
 * null when absent.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Data of the elemental grouping: how many cabinets make one group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElemGroupsDataType", propOrder = { "boxResolution" })
public class ElemGroupsDataType {

    // Nested element holding numBoxes. It stays null when the document leaves out boxResolution.
    protected BoxResolutionType boxResolution;

    public BoxResolutionType getBoxResolution() {
        return boxResolution;
    }

    public void setBoxResolution(BoxResolutionType value) {
        this.boxResolution = value;
    }

}
