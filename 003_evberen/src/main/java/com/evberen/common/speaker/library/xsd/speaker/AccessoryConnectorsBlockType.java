package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Each connector joins an accessory to a box by name, so the name strings here must match names
 * declared elsewhere in the library; nothing in this class enforces that.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessoryConnectorsBlockType", propOrder = {
    "connector"
})
public class AccessoryConnectorsBlockType {

    @XmlElement(required = true)
    protected List<Connector> connector;

    /**
     * Gets the value of the connector property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the connector property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getConnector().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AccessoryConnectorsBlockType.Connector }
     *
     *
     * @return
     *     The value of the connector property.
     */
    public List<Connector> getConnector() {
        // Returns the live list, created on first use, so an empty block reads as an empty list
        // instead of null.
        if (connector == null) {
            connector = new ArrayList<>();
        }
        return this.connector;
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
     *         &lt;element ref="{}displayName"/>
     *         &lt;element ref="{}internalName"/>
     *         &lt;element ref="{}boxName"/>
     *         &lt;element ref="{}boxConfigName"/>
     *         &lt;element ref="{}accessoryName"/>
     *         &lt;element ref="{}accessoryType"/>
     *         &lt;element ref="{}boxAccPivotName"/>
     *         &lt;element ref="{}accessoryBoxPoint"/>
     *         &lt;element ref="{}angles"/>
     *         &lt;element ref="{}deployments"/>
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
        "displayName",
        "internalName",
        "boxName",
        "boxConfigName",
        "accessoryName",
        "accessoryType",
        "boxAccPivotName",
        "accessoryBoxPoint",
        "angles",
        "deployments"
    })
    public static class Connector {

        // Every one of the ten members is marked required and they must appear in the listed
        // order; marking them required does not make JAXB reject missing values when reading.
        @XmlElement(required = true)
        protected String displayName;
        @XmlElement(required = true)
        protected String internalName;
        @XmlElement(required = true)
        protected String boxName;
        @XmlElement(required = true)
        protected String boxConfigName;
        @XmlElement(required = true)
        protected String accessoryName;
        @XmlElement(required = true)
        protected String accessoryType;
        // Holds a pivot name as text, matched by string to an AccPivot name; a misspelling fails
        // only wherever the lookup happens.
        @XmlElement(required = true)
        protected String boxAccPivotName;
        @XmlElement(required = true)
        protected String accessoryBoxPoint;
        @XmlElement(required = true)
        protected AccessoryAnglesType angles;
        // The deployment type is shared with box configurations, so a change to
        // FrameDeploymentsType affects both.
        @XmlElement(required = true)
        protected FrameDeploymentsType deployments;

        /**
         * Gets the value of the displayName property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Sets the value of the displayName property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setDisplayName(String value) {
            this.displayName = value;
        }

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

        /**
         * Gets the value of the boxName property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getBoxName() {
            return boxName;
        }

        /**
         * Sets the value of the boxName property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setBoxName(String value) {
            this.boxName = value;
        }

        /**
         * Gets the value of the boxConfigName property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getBoxConfigName() {
            return boxConfigName;
        }

        /**
         * Sets the value of the boxConfigName property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setBoxConfigName(String value) {
            this.boxConfigName = value;
        }

        /**
         * Gets the value of the accessoryName property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getAccessoryName() {
            return accessoryName;
        }

        /**
         * Sets the value of the accessoryName property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setAccessoryName(String value) {
            this.accessoryName = value;
        }

        /**
         * Gets the value of the accessoryType property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getAccessoryType() {
            return accessoryType;
        }

        /**
         * Sets the value of the accessoryType property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setAccessoryType(String value) {
            this.accessoryType = value;
        }

        /**
         * Gets the value of the boxAccPivotName property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getBoxAccPivotName() {
            return boxAccPivotName;
        }

        /**
         * Sets the value of the boxAccPivotName property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setBoxAccPivotName(String value) {
            this.boxAccPivotName = value;
        }

        /**
         * Gets the value of the accessoryBoxPoint property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getAccessoryBoxPoint() {
            return accessoryBoxPoint;
        }

        /**
         * Sets the value of the accessoryBoxPoint property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setAccessoryBoxPoint(String value) {
            this.accessoryBoxPoint = value;
        }

        /**
         * Gets the value of the angles property.
         *
         * @return
         *     possible object is
         *     {@link AccessoryAnglesType }
         *
         */
        public AccessoryAnglesType getAngles() {
            return angles;
        }

        /**
         * Sets the value of the angles property.
         *
         * @param value
         *     allowed object is
         *     {@link AccessoryAnglesType }
         *
         */
        public void setAngles(AccessoryAnglesType value) {
            this.angles = value;
        }

        /**
         * Gets the value of the deployments property.
         *
         * @return
         *     possible object is
         *     {@link FrameDeploymentsType }
         *
         */
        public FrameDeploymentsType getDeployments() {
            return deployments;
        }

        /**
         * Sets the value of the deployments property.
         *
         * @param value
         *     allowed object is
         *     {@link FrameDeploymentsType }
         *
         */
        public void setDeployments(FrameDeploymentsType value) {
            this.deployments = value;
        }

    }

}
