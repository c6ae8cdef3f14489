/*
 * Pairs the type name of the elemental grouping processor with its data. Type is written before
 * data, as propOrder sets.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The elemental grouping processor: its type name and its data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElemGroupsType", propOrder = { "type", "data" })
public class ElemGroupsType {

    // Kept as free text and not checked against any list here. It is null when the element is
    // absent.
    protected String type;
    // This is null when the data element is absent, so callers check it before reading the box
    // resolution.
    protected ElemGroupsDataType data;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public ElemGroupsDataType getData() {
        return data;
    }

    public void setData(ElemGroupsDataType value) {
        this.data = value;
    }

}
