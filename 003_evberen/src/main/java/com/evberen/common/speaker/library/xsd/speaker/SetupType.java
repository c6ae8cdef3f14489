package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * propOrder fixes the element sequence when marshalling, whatever order the fields are declared
 * in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupType", propOrder = {
    "displayName",
    "internalName",
    "numBox",
    "deployments",
    "frames",
    "boxes"
})
public class SetupType {

    // displayName is for display. internalName is the key that other data refers to.
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String internalName;
    // numBox is a BigInteger, as xs:integer is unbounded. Nothing here ties it to the number of
    // entries in boxes.
    @XmlElement(required = true)
    protected BigInteger numBox;
    // Each of these child containers can be null after reading a document that leaves it out.
    @XmlElement(required = true)
    protected SetupDeploymentsType deployments;
    @XmlElement(required = true)
    protected SetupFramesType frames;
    @XmlElement(required = true)
    protected SetupBoxesType boxes;

    /**
     * Gets the value of the displayName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the internalName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Sets the value of the internalName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInternalName(String value) {
        this.internalName = value;
    }

    /**
     * Gets the value of the numBox property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNumBox() {
        // May return null. Callers must check before calling intValue or similar.
        return numBox;
    }

    /**
     * Sets the value of the numBox property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setNumBox(BigInteger value) {
        this.numBox = value;
    }

    /**
     * Gets the value of the deployments property.
     * 
     * @return
     *     possible object is
     *     {@link SetupDeploymentsType }
     *     
     */
    public SetupDeploymentsType getDeployments() {
        return deployments;
    }

    /**
     * Sets the value of the deployments property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetupDeploymentsType }
     *     
     */
    public void setDeployments(SetupDeploymentsType value) {
        this.deployments = value;
    }

    /**
     * Gets the value of the frames property.
     * 
     * @return
     *     possible object is
     *     {@link SetupFramesType }
     *     
     */
    public SetupFramesType getFrames() {
        return frames;
    }

    /**
     * Sets the value of the frames property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetupFramesType }
     *     
     */
    public void setFrames(SetupFramesType value) {
        this.frames = value;
    }

    /**
     * Gets the value of the boxes property.
     * 
     * @return
     *     possible object is
     *     {@link SetupBoxesType }
     *     
     */
    public SetupBoxesType getBoxes() {
        // May be null, so check it before calling getSetupBox.
        return boxes;
    }

    /**
     * Sets the value of the boxes property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetupBoxesType }
     *     
     */
    public void setBoxes(SetupBoxesType value) {
        this.boxes = value;
    }

}
