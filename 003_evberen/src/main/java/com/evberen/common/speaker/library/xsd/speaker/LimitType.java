package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for LimitType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LimitType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="internalName" type="InternalNameStringType"/&gt;
 *         &lt;element name="deploymentMode" type="InternalNameStringType"/&gt;
 *         &lt;element name="boxTypes"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="boxType" maxOccurs="unbounded"&gt;
 *                     &lt;complexType&gt;
 *                       &lt;complexContent&gt;
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                           &lt;sequence&gt;
 *                             &lt;element name="internalName" type="InternalNameStringType"/&gt;
 *                             &lt;element name="maxNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
 *                             &lt;element name="defNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
 *                           &lt;/sequence&gt;
 *                         &lt;/restriction&gt;
 *                       &lt;/complexContent&gt;
 *                     &lt;/complexType&gt;
 *                   &lt;/element&gt;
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
@XmlType(name = "LimitType", propOrder = { "internalName", "deploymentMode", "boxTypes" })
public class LimitType {

    // internalName names this limit, while deploymentMode, which shares the same schema string
    // type, refers to a deployment by name; the code here does not check that link.
    @XmlElement(required = true)
    protected String internalName;
    @XmlElement(required = true)
    protected String deploymentMode;
    // boxTypes is required and its wrapper holds one entry for each box type, each with its own
    // counts.
    @XmlElement(required = true)
    protected LimitType.BoxTypes boxTypes;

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
     * Gets the value of the deploymentMode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDeploymentMode() {
        return deploymentMode;
    }

    /**
     * Sets the value of the deploymentMode property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDeploymentMode(String value) {
        this.deploymentMode = value;
    }

    /**
     * Gets the value of the boxTypes property.
     * 
     * @return possible object is {@link LimitType.BoxTypes }
     * 
     */
    public LimitType.BoxTypes getBoxTypes() {
        return boxTypes;
    }

    /**
     * Sets the value of the boxTypes property.
     * 
     * @param value allowed object is {@link LimitType.BoxTypes }
     * 
     */
    public void setBoxTypes(LimitType.BoxTypes value) {
        this.boxTypes = value;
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
     *         &lt;element name="boxType" maxOccurs="unbounded"&gt;
     *           &lt;complexType&gt;
     *             &lt;complexContent&gt;
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *                 &lt;sequence&gt;
     *                   &lt;element name="internalName" type="InternalNameStringType"/&gt;
     *                   &lt;element name="maxNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
     *                   &lt;element name="defNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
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
    @XmlType(name = "", propOrder = { "boxType" })
    public static class BoxTypes {

        // Each BoxType entry sets the counts for one box type within this limit.
        @XmlElement(required = true)
        protected List<LimitType.BoxTypes.BoxType> boxType;

        /**
         * Gets the value of the boxType property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the boxType property. For
         * example, to add a new item, do as follows:
         * 
         * <pre>
         * getBoxType().add(newItem);
         * </pre>
         * 
         * Objects of the following type(s) are allowed in the list {@link LimitType.BoxTypes.BoxType }
         * 
         * 
         */
        public List<LimitType.BoxTypes.BoxType> getBoxType() {
            // The list is created lazily, so the getter never returns null and changes made
            // through the returned list stay in this object.
            if (boxType == null) {
                boxType = new ArrayList<LimitType.BoxTypes.BoxType>();
            }
            return this.boxType;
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
         *         &lt;element name="maxNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
         *         &lt;element name="defNumber" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger"/&gt;
         *       &lt;/sequence&gt;
         *     &lt;/restriction&gt;
         *   &lt;/complexContent&gt;
         * &lt;/complexType&gt;
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "internalName", "maxNumber", "defNumber" })
        public static class BoxType {

            @XmlElement(required = true)
            protected String internalName;
            // The schema types maxNumber and defNumber as nonNegativeInteger, but a BigInteger
            // accepts negative values, and nothing here checks that defNumber is no greater than
            // maxNumber.
            @XmlElement(required = true)
            protected BigInteger maxNumber;
            // Null is possible here if the element is missing; BigInteger cannot overflow, so
            // converting with intValue() may silently truncate large values.
            @XmlElement(required = true)
            protected BigInteger defNumber;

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
             * Gets the value of the maxNumber property.
             * 
             * @return possible object is {@link BigInteger }
             * 
             */
            public BigInteger getMaxNumber() {
                return maxNumber;
            }

            /**
             * Sets the value of the maxNumber property.
             * 
             * @param value allowed object is {@link BigInteger }
             * 
             */
            public void setMaxNumber(BigInteger value) {
                this.maxNumber = value;
            }

            /**
             * Gets the value of the defNumber property.
             * 
             * @return possible object is {@link BigInteger }
             * 
             */
            public BigInteger getDefNumber() {
                return defNumber;
            }

            /**
             * Sets the value of the defNumber property.
             * 
             * @param value allowed object is {@link BigInteger }
             * 
             */
            public void setDefNumber(BigInteger value) {
                this.defNumber = value;
            }

        }

    }

}
