package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a repeated receiverPoint element, which may occur zero or more times.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverPointsType", propOrder = {
    "receiverPoint"
})
public class ReceiverPointsType {

    // Stays null until it is first read through getReceiverPoint.
    protected List<ReceiverPointType> receiverPoint;

    /**
     * Gets the value of the receiverPoint property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverPoint property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverPoint().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ReceiverPointType }
     *
     *
     */
    public List<ReceiverPointType> getReceiverPoint() {
        // Creating the list lazily means callers never see null, and the first call on an empty
        // object returns a new empty list.
        if (receiverPoint == null) {
            receiverPoint = new ArrayList<>();
        }
        return this.receiverPoint;
    }

}
