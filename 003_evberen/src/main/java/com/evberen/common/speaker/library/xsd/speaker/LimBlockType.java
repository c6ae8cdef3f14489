package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for LimBlockType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LimBlockType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="limits"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="limit" type="LimitType" maxOccurs="unbounded"/&gt;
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
@XmlType(name = "LimBlockType", propOrder = { "limits" })
public class LimBlockType {

  // getLimits() may return null when the limits wrapper element is absent, so callers must check
  // it before calling getLimit().
  @XmlElement(required = true)
  protected LimBlockType.Limits limits;

  /**
   * Gets the value of the limits property.
   * 
   * @return possible object is {@link LimBlockType.Limits }
   * 
   */
  public LimBlockType.Limits getLimits() {
    return limits;
  }

  /**
   * Sets the value of the limits property.
   * 
   * @param value allowed object is {@link LimBlockType.Limits }
   * 
   */
  public void setLimits(LimBlockType.Limits value) {
    this.limits = value;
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
   *         &lt;element name="limit" type="LimitType" maxOccurs="unbounded"/&gt;
   *       &lt;/sequence&gt;
   *     &lt;/restriction&gt;
   *   &lt;/complexContent&gt;
   * &lt;/complexType&gt;
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "limit" })
  public static class Limits {

    // Each LimitType entry in this list is written as a limit element inside the limits wrapper,
    // in list order.
    @XmlElement(required = true)
    protected List<LimitType> limit;

    /**
     * Gets the value of the limit property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the limit property. For example, to
     * add a new item, do as follows:
     * 
     * <pre>
     * getLimit().add(newItem);
     * </pre>
     * 
     * Objects of the following type(s) are allowed in the list {@link LimitType }
     * 
     *
     */
    public List<LimitType> getLimit() {
      // This getter never returns null, and the list it returns is the one stored in this object.
      if (limit == null) {
        limit = new ArrayList<LimitType>();
      }
      return this.limit;
    }

  }

}
