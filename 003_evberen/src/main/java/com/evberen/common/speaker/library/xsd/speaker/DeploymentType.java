package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

/**
 * <p>
 * Java class for DeploymentType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeploymentType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="internalName" type="InternalNameStringType"/&gt;
 *         &lt;element name="displayName" type="DisplayNameStringType"/&gt;
 *         &lt;element name="orientation" type="OrientationEnum"/&gt;
 *         &lt;element name="support" type="SupportEnum"/&gt;
 *         &lt;element name="defaultAim" type="{http://www.w3.org/2001/XMLSchema}decimal"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentType", propOrder = { "internalName", "displayName", "orientation", "support", "defaultAim" })
public class DeploymentType {
  // The five fields map to elements in the exact propOrder sequence, so reordering the fields does
  // not change the XML order, but editing propOrder does.
  @XmlElement(required = true)
  protected String internalName;
  @XmlElement(required = true)
  protected String displayName;
  // The enum is written as its XmlEnumValue string, and reading a value that no constant matches
  // gives null here rather than an exception.
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected OrientationEnum orientation;
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected SupportEnum support;
  // BigDecimal keeps the decimal exactly as written in the XML, so values such as 0.1 suffer no
  // binary rounding.
  @XmlElement(required = true)
  protected BigDecimal defaultAim;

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
   * Gets the value of the orientation property.
   * 
   * @return possible object is {@link OrientationEnum }
   * 
   */
  public OrientationEnum getOrientation() {
      return orientation;
  }

  /**
   * Sets the value of the orientation property.
   * 
   * @param value allowed object is {@link OrientationEnum }
   * 
   */
  public void setOrientation(OrientationEnum value) {
      this.orientation = value;
  }

  /**
   * Gets the value of the support property.
   * 
   * @return possible object is {@link SupportEnum }
   * 
   */
  public SupportEnum getSupport() {
      return support;
  }

  /**
   * Sets the value of the support property.
   * 
   * @param value allowed object is {@link SupportEnum }
   * 
   */
  public void setSupport(SupportEnum value) {
      this.support = value;
  }

  /**
   * Gets the value of the defaultAim property.
   * 
   * @return possible object is {@link BigDecimal }
   * 
   */
  public BigDecimal getDefaultAim() {
      return defaultAim;
  }

  /**
   * Sets the value of the defaultAim property.
   * 
   * @param value allowed object is {@link BigDecimal }
   * 
   */
  public void setDefaultAim(BigDecimal value) {
      this.defaultAim = value;
  }
}
