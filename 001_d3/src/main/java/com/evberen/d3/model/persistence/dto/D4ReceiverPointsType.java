/*
 * Wraps the repeated receiverPoint elements of a slice model in one list.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4ReceiverPointsType", propOrder = {
    "receiverPoint"
})
public class D4ReceiverPointsType {

    @XmlElement(name = "receiverPoint")
    protected List<D4ReceiverPointType> receiverPoint;
    public List<D4ReceiverPointType> getReceiverPoint() {
        // Created on first access, so the getter never returns null; with no setter, callers add
        // to this live list, and an empty list marshals as no elements.
        if (receiverPoint == null) {
            receiverPoint = new ArrayList<D4ReceiverPointType>();
        }
        return this.receiverPoint;
    }

}
