package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for FrameType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FrameType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="displayName" type="DisplayNameStringType"/&gt;
 *         &lt;element name="internalName" type="InternalNameStringType"/&gt;
 *         &lt;element name="geometryFile" type="FileNameStringType"/&gt;
 *         &lt;element name="type" type="FrameTypeEnum"/&gt;
 *         &lt;element name="thisPivot" type="Vector3Type"/&gt;
 *         &lt;element name="nextPivot" type="Vector3Type"/&gt;
 *         &lt;element name="deployments" type="FrameDeploymentsType" minOccurs="0"/&gt;
 *         &lt;element name="pinPoints" type="PinPointsType" minOccurs="0"/&gt;
 *         &lt;element name="liftPoints" type="LiftPointsType" minOccurs="0"/&gt;
 *         &lt;element name="boxLimits" type="LimitTypePairs" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrameType", propOrder = { "displayName", "internalName", "geometryFile", "type", "thisPivot", "nextPivot", "deployments", "pinPoints", "liftPoints", "boxLimits" })
public class FrameType {

    // propOrder writes displayName before internalName, which is the reverse of DeploymentType, so
    // the order must follow this type's own sequence.
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String internalName;
    @XmlElement(required = true)
    protected String geometryFile;
    // The frame type is written as its enum value string, and an unknown string read from XML
    // leaves this field null.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected FrameTypeEnum type;
    // Both pivots pass through Vector3Adapter, so their text form in the XML is set by that
    // adapter rather than by Vector3Type's own fields.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(Vector3Adapter.class)
    protected Vector3Type thisPivot;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(Vector3Adapter.class)
    protected Vector3Type nextPivot;
    // The four fields from here on are optional and are null when absent, so every caller must
    // check them before use.
    protected FrameDeploymentsType deployments;
    protected PinPointsType pinPoints;
    protected LiftPointsType liftPoints;
    // This field is of type BoxLimitsType but is bound to the boxLimits element, whose schema type
    // appears above as LimitTypePairs.
    protected BoxLimitsType boxLimits;


    /**
     * Gets the value of the displayName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the internalName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Sets the value of the internalName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setInternalName(String value) {
        this.internalName = value;
    }

    /**
     * Gets the value of the geometryFile property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getGeometryFile() {
        return geometryFile;
    }

    /**
     * Sets the value of the geometryFile property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setGeometryFile(String value) {
        this.geometryFile = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link FrameTypeEnum }
     * 
     */
    public FrameTypeEnum getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link FrameTypeEnum }
     * 
     */
    public void setType(FrameTypeEnum value) {
        this.type = value;
    }

    /**
     * Gets the value of the thisPivot property.
     * 
     * @return possible object is {@link Vector3Type }
     * 
     */
    public Vector3Type getThisPivot() {
        return thisPivot;
    }

    /**
     * Sets the value of the thisPivot property.
     * 
     * @param value allowed object is {@link Vector3Type }
     * 
     */
    public void setThisPivot(Vector3Type value) {
        this.thisPivot = value;
    }

    /**
     * Gets the value of the nextPivot property.
     * 
     * @return possible object is {@link Vector3Type }
     * 
     */
    public Vector3Type getNextPivot() {
        return nextPivot;
    }

    /**
     * Sets the value of the nextPivot property.
     * 
     * @param value allowed object is {@link Vector3Type }
     * 
     */
    public void setNextPivot(Vector3Type value) {
        this.nextPivot = value;
    }

    /**
     * Gets the value of the deployments property.
     * 
     * @return possible object is {@link FrameDeploymentsType }
     * 
     */
    public FrameDeploymentsType getDeployments() {
        return deployments;
    }

    /**
     * Sets the value of the deployments property.
     * 
     * @param value allowed object is {@link FrameDeploymentsType }
     * 
     */
    public void setDeployments(FrameDeploymentsType value) {
        this.deployments = value;
    }

    /**
     * Gets the value of the pinPoints property.
     * 
     * @return possible object is {@link PinPointsType }
     * 
     */
    public PinPointsType getPinPoints() {
        return pinPoints;
    }

    /**
     * Sets the value of the pinPoints property.
     * 
     * @param value allowed object is {@link PinPointsType }
     * 
     */
    public void setPinPoints(PinPointsType value) {
        this.pinPoints = value;
    }

    /**
     * Gets the value of the liftPoints property.
     * 
     * @return possible object is {@link LiftPointsType }
     * 
     */
    public LiftPointsType getLiftPoints() {
        return liftPoints;
    }

    /**
     * Sets the value of the liftPoints property.
     * 
     * @param value allowed object is {@link LiftPointsType }
     * 
     */
    public void setLiftPoints(LiftPointsType value) {
        this.liftPoints = value;
    }

    /**
     * Gets the value of the boxLimits property.
     * 
     * @return possible object is {@link BoxLimitsType }
     * 
     */
    public BoxLimitsType getBoxLimits() {
        return boxLimits;
    }

    /**
     * Sets the value of the boxLimits property.
     * 
     * @param value allowed object is {@link BoxLimitsType }
     * 
     */
    public void setBoxLimits(BoxLimitsType value) {
        this.boxLimits = value;
    }

}
