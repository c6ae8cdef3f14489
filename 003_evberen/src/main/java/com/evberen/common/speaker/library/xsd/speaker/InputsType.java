package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for InputsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="InputsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="input" maxOccurs="unbounded"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                   &lt;element name="links" type="LinksType"/&gt;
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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputsType", propOrder = { "input" })
public class InputsType {

  // Each Input pairs a display name with its links, and each element of this list maps to one
  // input element in document order.
  @XmlElement(required = true)
  protected List<InputsType.Input> input;

  /**
   * Gets the value of the input property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the input property. For example, to
   * add a new item, do as follows:
   * 
   * <pre>
   * getInput().add(newItem);
   * </pre>
   * 
   * Objects of the following type(s) are allowed in the list {@link InputsType.Input }
   * 
   * 
   */
  public List<InputsType.Input> getInput() {
    // The getter never returns null, and it creates the list on first call so that callers can add
    // items without any setter.
    if (input == null) {
      input = new ArrayList<InputsType.Input>();
    }
    return this.input;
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
   *         &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
   *         &lt;element name="links" type="LinksType"/&gt;
   *       &lt;/sequence&gt;
   *     &lt;/restriction&gt;
   *   &lt;/complexContent&gt;
   * &lt;/complexType&gt;
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "displayName", "links" })
  public static class Input {

    @XmlElement(required = true)
    protected String displayName;
    // links is required but is left null if the element is missing, so callers should check it.
    @XmlElement(required = true)
    protected LinksType links;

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
     * Gets the value of the links property.
     * 
     * @return possible object is {@link LinksType }
     * 
     */
    public LinksType getLinks() {
      return links;
    }

    /**
     * Sets the value of the links property.
     * 
     * @param value allowed object is {@link LinksType }
     * 
     */
    public void setLinks(LinksType value) {
      this.links = value;
    }

  }

}
