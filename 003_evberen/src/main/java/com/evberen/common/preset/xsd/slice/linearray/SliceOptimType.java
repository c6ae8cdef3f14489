/*
 * Pairs a processor type name with its SliceOptimDataType settings inside ProcessorsType. Type is
 * written before data.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The slice EQ optimisation processor: its type name and its settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceOptimType", propOrder = { "type", "data" })
public class SliceOptimType {

    // Kept as free text and not checked against any list here. It is null when the element is
    // absent.
    protected String type;
    // This is null when the data element is absent, so callers check it before reading any
    // setting.
    protected SliceOptimDataType data;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public SliceOptimDataType getData() {
        return data;
    }

    public void setData(SliceOptimDataType value) {
        this.data = value;
    }

}
