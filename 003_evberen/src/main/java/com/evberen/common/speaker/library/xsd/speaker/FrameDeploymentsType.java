package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for FrameDeploymentsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FrameDeploymentsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="deployment" maxOccurs="unbounded"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="internalName" type="InternalNameStringType"/&gt;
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
@XmlType(name = "FrameDeploymentsType", propOrder = { "deployment" })
public class FrameDeploymentsType {

  // Each entry holds only an internalName, which presumably names a DeploymentType entry in the
  // deploy block; the code here does not check that link.
  @XmlElement(required = true)
  protected List<FrameDeploymentsType.Deployment> deployment;

  /**
   * Gets the value of the deployment property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the deployment property. For
   * example, to add a new item, do as follows:
   * 
   * <pre>
   * getDeployment().add(newItem);
   * </pre>
   * 
   * Objects of the following type(s) are allowed in the list {@link FrameDeploymentsType.Deployment }
   * 
   * 
   */
  public List<FrameDeploymentsType.Deployment> getDeployment() {
    // This getter never returns null, but calling it fills the null field with an empty list that
    // later marshals as no deployment elements.
    if (deployment == null) {
      deployment = new ArrayList<FrameDeploymentsType.Deployment>();
    }
    return this.deployment;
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
   *         &lt;element name="internalName" type="InternalNameStringType"/&gt;
   *       &lt;/sequence&gt;
   *     &lt;/restriction&gt;
   *   &lt;/complexContent&gt;
   * &lt;/complexType&gt;
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "internalName" })
  public static class Deployment {

    // This is the only field in the type and it is required, so an entry without it does not match
    // the schema.
    @XmlElement(required = true)
    protected String internalName;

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

  }

}
