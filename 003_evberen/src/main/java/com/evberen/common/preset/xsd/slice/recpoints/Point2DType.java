package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * A point of the slice plane written as its text "x z" (metres).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Point2DType")
public class Point2DType {

    /**
     * The text itself is the element content, with no child elements or attributes. It is not
     * parsed here.
     */
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
