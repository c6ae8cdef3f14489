package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for InputConfigurationsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="InputConfigurationsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="inputConfiguration" maxOccurs="unbounded"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="speakerType" type="SpeakerTypeEnum" minOccurs="0"/&gt;
 *                   &lt;element name="displayName" type="DisplayNameStringType"/&gt;
 *                   &lt;element name="internalName" type="InternalNameStringType"/&gt;
 *                   &lt;element name="boxConfiguration" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *                   &lt;element name="presetDfn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *                   &lt;element name="inputs" type="InputsType"/&gt;
 *                   &lt;element name="orientation" type="OrientationEnum" minOccurs="0"/&gt;
 *                   &lt;element name="cardioid" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *                   &lt;element name="transformer" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputConfigurationsType", propOrder = { "inputConfiguration" })
public class InputConfigurationsType {

  // Each InputConfiguration in this list describes one selectable configuration, and an empty list
  // marshals to nothing even though the schema requires at least one.
  @XmlElement(required = true)
  protected List<InputConfigurationsType.InputConfiguration> inputConfiguration;

  /**
   * Gets the value of the inputConfiguration property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the inputConfiguration
   * property. For example, to add a new item, do as follows:
   * 
   * <pre>
   * getInputConfiguration().add(newItem);
   * </pre>
   * 
   * Objects of the following type(s) are allowed in the list {@link InputConfigurationsType.InputConfiguration }
   * 
   * 
   */
  public List<InputConfigurationsType.InputConfiguration> getInputConfiguration() {
    // This lazy creation guarantees a non-null list but also sets the field as a side effect of
    // reading it.
    if (inputConfiguration == null) {
      inputConfiguration = new ArrayList<InputConfigurationsType.InputConfiguration>();
    }
    return this.inputConfiguration;
  }

  /**
   * <p>
   * Java class for anonymous complex type.
   * 
   * <p>
   * The following schema fragment specifies the expected content contained within this class.
   * 
   * <pre>
   * &lt;complexType&gt;
   *   &lt;complexContent&gt;
   *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
   *       &lt;sequence&gt;
   *         &lt;element name="speakerType" type="SpeakerTypeEnum" minOccurs="0"/&gt;
   *         &lt;element name="displayName" type="DisplayNameStringType"/&gt;
   *         &lt;element name="internalName" type="InternalNameStringType"/&gt;
   *         &lt;element name="boxConfiguration" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
   *         &lt;element name="presetDfn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
   *         &lt;element name="inputs" type="InputsType"/&gt;
   *         &lt;element name="orientation" type="OrientationEnum" minOccurs="0"/&gt;
   *         &lt;element name="cardioid" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
   *         &lt;element name="transformer" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
   *       &lt;/sequence&gt;
   *     &lt;/restriction&gt;
   *   &lt;/complexContent&gt;
   * &lt;/complexType&gt;
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "speakerType", "displayName", "internalName", "boxConfiguration", "presetDfn", "inputs", "orientation", "cardioid", "transformer" })
  public static class InputConfiguration {

    // speakerType is optional, so it is null when the element is absent; an unknown enum string
    // read from XML also gives null.
    @XmlSchemaType(name = "string")
    protected SpeakerTypeEnum speakerType;
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String internalName;
    // boxConfiguration and presetDfn are optional plain strings that are null when absent, and
    // nothing here checks their content.
    protected String boxConfiguration;
    protected String presetDfn;
    @XmlElement(required = true)
    protected InputsType inputs;
    // In this type orientation is a plain String, not the OrientationEnum used in DeploymentType,
    // so any value is accepted without checking.
    protected String orientation;
    // cardioid and transformer are Boolean objects, so they can be null when absent; unboxing the
    // results of isCardioid() or isTransformer() without a null check throws a
    // NullPointerException.
    protected Boolean cardioid;
    protected Boolean transformer;

    /**
     * Gets the value of the speakerType property.
     * 
     * @return possible object is {@link SpeakerTypeEnum }
     * 
     */
    public SpeakerTypeEnum getSpeakerType() {
      return speakerType;
    }

    /**
     * Sets the value of the speakerType property.
     * 
     * @param value allowed object is {@link SpeakerTypeEnum }
     * 
     */
    public void setSpeakerType(SpeakerTypeEnum value) {
      this.speakerType = value;
    }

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
     * Gets the value of the boxConfiguration property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getBoxConfiguration() {
      return boxConfiguration;
    }

    /**
     * Sets the value of the boxConfiguration property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setBoxConfiguration(String value) {
      this.boxConfiguration = value;
    }

    /**
     * Gets the value of the presetDfn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPresetDfn() {
      return presetDfn;
    }

    /**
     * Sets the value of the presetDfn property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPresetDfn(String value) {
      this.presetDfn = value;
    }

    /**
     * Gets the value of the inputs property.
     * 
     * @return possible object is {@link InputsType }
     * 
     */
    public InputsType getInputs() {
      return inputs;
    }

    /**
     * Sets the value of the inputs property.
     * 
     * @param value allowed object is {@link InputsType }
     * 
     */
    public void setInputs(InputsType value) {
      this.inputs = value;
    }

    /**
     * Gets the value of the orientation property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOrientation() {
      return orientation;
    }

    /**
     * Sets the value of the orientation property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setOrientation(String value) {
      this.orientation = value;
    }

    /**
     * Gets the value of the cardioid property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isCardioid() {
      // Because the getter returns Boolean rather than boolean, a missing element can be told
      // apart from an explicit false.
      return cardioid;
    }

    /**
     * Sets the value of the cardioid property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setCardioid(Boolean value) {
      this.cardioid = value;
    }

    /**
     * Gets the value of the transformer property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isTransformer() {
      return transformer;
    }

    /**
     * Sets the value of the transformer property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setTransformer(Boolean value) {
      this.transformer = value;
    }

    /**
     * Returns the display name.
     * 
     * @return the display name
     */
    @Override
    public String toString() {
      // The display name is returned unchanged, so toString() returns null when displayName is
      // unset.
      return getDisplayName();
    }
  }

}
