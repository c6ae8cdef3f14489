package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MultiFrameConnectibleType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MultiFrameConnectibleType">
 *   &lt;complexContent>
 *     &lt;extension base="d3:ConnectibleType">
 *       &lt;sequence>
 *         &lt;element name="frame" type="d3:ConnectibleType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiFrameConnectibleType", propOrder = {
    "frame"
})
public class MultiFrameConnectibleType
    extends ConnectibleType
{

    // frame is optional (minOccurs=0), so it may be null after unmarshal, and a null frame is
    // simply not written.
    protected ConnectibleType frame;

    /**
     * Gets the value of the frame property.
     * 
     * @return
     *     possible object is
     *     {@link ConnectibleType }
     *     
     */
    public ConnectibleType getFrame() {
        return frame;
    }

    /**
     * Sets the value of the frame property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConnectibleType }
     *     
     */
    public void setFrame(ConnectibleType value) {
        // The reference is stored, not copied, and nothing stops a cycle such as setting a frame
        // to this object itself, which marshalling cannot handle.
        this.frame = value;
    }

}
