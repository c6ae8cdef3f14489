package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds references by internal name to deployments defined elsewhere.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupDeploymentsType", propOrder = {
    "deploymentRef"
})
public class SetupDeploymentsType {

    // Entries are only names. Resolving them to deployment objects happens outside this class.
    @XmlElement(required = true)
    protected List<SetupDeploymentsType.DeploymentRef> deploymentRef;

    /**
     * Gets the value of the deploymentRef property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the deploymentRef property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDeploymentRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SetupDeploymentsType.DeploymentRef }
     * 
     * 
     */
    public List<SetupDeploymentsType.DeploymentRef> getDeploymentRef() {
        // Creates the list lazily, so callers always get a usable list.
        if (deploymentRef == null) {
            deploymentRef = new ArrayList<SetupDeploymentsType.DeploymentRef>();
        }
        // This is the live list, so changes to it are marshalled.
        return this.deploymentRef;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="internalName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "internalName"
    })
    public static class DeploymentRef {

        // Should match a deployment's internal name. Matching is a plain string comparison and
        // nothing here checks that the target exists.
        @XmlElement(required = true)
        protected String internalName;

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

    }

}
