package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for DeployBlockType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployBlockType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="deployments">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="deployment" type="DeploymentType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployBlockType", propOrder = { "deployments" })
public class DeployBlockType {

  // The field stays null if the wrapper element is missing, so getDeployments() can return null
  // even though the element is required.
  @XmlElement(required = true)
  protected DeployBlockType.Deployments deployments;

  /**
   * Gets the value of the deployments property.
   * 
   * @return possible object is {@link DeployBlockType.Deployments }
   * 
   */
  public DeployBlockType.Deployments getDeployments() {
    return deployments;
  }

  /**
   * Sets the value of the deployments property.
   * 
   * @param value allowed object is {@link DeployBlockType.Deployments }
   * 
   */
  public void setDeployments(DeployBlockType.Deployments value) {
    this.deployments = value;
  }

  /**
   * <p>
   * Java class for anonymous complex type.
   * 
   * <p>
   * The following schema fragment specifies the expected content contained within this class.
   * 
   * <pre>
   * &lt;complexType>
   *   &lt;complexContent>
   *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
   *       &lt;sequence>
   *         &lt;element name="deployment" type="DeploymentType" maxOccurs="unbounded"/>
   *       &lt;/sequence>
   *     &lt;/restriction>
   *   &lt;/complexContent>
   * &lt;/complexType>
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "deployment" })
  public static class Deployments {

    // No setter exists, so the list can only be changed through the live reference from
    // getDeployment().
    @XmlElement(required = true)
    protected List<DeploymentType> deployment;

    /**
     * Gets the value of the deployment property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the deployment property. For
     * example, to add a new item, do as follows:
     * 
     * <pre>
     * getDeployment().add(newItem);
     * </pre>
     * 
     * Objects of the following type(s) are allowed in the list {@link DeploymentType }
     * 
     * 
     */
    public List<DeploymentType> getDeployment() {
      // Creating the list on first access means the getter never returns null, so callers can add
      // to it straight away.
      if (deployment == null) {
        deployment = new ArrayList<DeploymentType>();
      }
      return this.deployment;
    }

  }

}
