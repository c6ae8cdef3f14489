package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ConnectorType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ConnectorType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="upper" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="lower" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="angles" type="AnglesType"/&gt;
 *         &lt;element name="stackAngles" type="AnglesType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectorType", propOrder = { "upper", "lower", "angles", "stackAngles" })
public class ConnectorType {

  // Marshalling and validation rely on this field being set, because the element is required and
  // propOrder writes it first in the sequence.
  @XmlElement(required = true)
  protected String upper;
  @XmlElement(required = true)
  protected String lower;
  // This field is required, whereas stackAngles below has no required flag, so a null stackAngles
  // is normal and callers must handle it.
  @XmlElement(required = true)
  protected AnglesType angles;
  // This field may be null when the document omits the element, and marshalling then leaves the
  // element out altogether.
  protected AnglesType stackAngles;

  /**
   * Gets the value of the upper property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getUpper() {
    return upper;
  }

  /**
   * Sets the value of the upper property.
   * 
   * @param value allowed object is {@link String }
   * 
   */
  public void setUpper(String value) {
    this.upper = value;
  }

  /**
   * Gets the value of the lower property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLower() {
    return lower;
  }

  /**
   * Sets the value of the lower property.
   * 
   * @param value allowed object is {@link String }
   * 
   */
  public void setLower(String value) {
    this.lower = value;
  }

  /**
   * Gets the value of the angles property.
   * 
   * @return possible object is {@link AnglesType }
   * 
   */
  public AnglesType getAngles() {
    return angles;
  }

  /**
   * Sets the value of the angles property.
   * 
   * @param value allowed object is {@link AnglesType }
   * 
   */
  public void setAngles(AnglesType value) {
    this.angles = value;
  }

  /**
   * Gets the value of the stackAngles property.
   * 
   * @return possible object is {@link AnglesType }
   * 
   */
  public AnglesType getStackAngles() {
    return stackAngles;
  }

  /**
   * Sets the value of the stackAngles property.
   * 
   * @param value allowed object is {@link AnglesType }
   * 
   */
  public void setStackAngles(AnglesType value) {
    this.stackAngles = value;
  }

}
