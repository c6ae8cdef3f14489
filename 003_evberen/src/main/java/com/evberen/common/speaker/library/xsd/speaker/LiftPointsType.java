package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for LiftPointsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LiftPointsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="front" type="Vector3Type"/&gt;
 *         &lt;element name="rear" type="Vector3Type"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LiftPointsType", propOrder = { "front", "rear" })
public class LiftPointsType {

    // Both lift points are required and are converted by Vector3Adapter, so the XML text format of
    // each point is set by that adapter.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(Vector3Adapter.class)
    protected Vector3Type front;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(Vector3Adapter.class)
    protected Vector3Type rear;

    /**
     * Gets the value of the front property.
     * 
     * @return possible object is {@link Vector3Type }
     * 
     */
    public Vector3Type getFront() {
        return front;
    }

    /**
     * Sets the value of the front property.
     * 
     * @param value allowed object is {@link Vector3Type }
     * 
     */
    public void setFront(Vector3Type value) {
        this.front = value;
    }

    /**
     * Gets the value of the rear property.
     * 
     * @return possible object is {@link Vector3Type }
     * 
     */
    public Vector3Type getRear() {
        return rear;
    }

    /**
     * Sets the value of the rear property.
     * 
     * @param value allowed object is {@link Vector3Type }
     * 
     */
    public void setRear(Vector3Type value) {
        this.rear = value;
    }

}
