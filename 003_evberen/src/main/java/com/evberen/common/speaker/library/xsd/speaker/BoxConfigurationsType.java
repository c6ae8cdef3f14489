package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every configuration a box can take, each with its geometry, deployments and pivot points.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxConfigurationsType", propOrder = {
    "boxConfiguration"
})
public class BoxConfigurationsType {

    @XmlElement(required = true)
    protected List<BoxConfiguration> boxConfiguration;

    /**
     * Gets the value of the boxConfiguration property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the boxConfiguration property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getBoxConfiguration().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link BoxConfigurationsType.BoxConfiguration }
     *
     *
     * @return
     *     The value of the boxConfiguration property.
     */
    public List<BoxConfiguration> getBoxConfiguration() {
        // The live list is made on demand, so it is never null for callers, even after
        // unmarshalling an empty element.
        if (boxConfiguration == null) {
            boxConfiguration = new ArrayList<>();
        }
        return this.boxConfiguration;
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
     *         &lt;element ref="{}internalName"/>
     *         &lt;element ref="{}geometryFile"/>
     *         &lt;element ref="{}deployments"/>
     *         &lt;element ref="{}thisPivot"/>
     *         &lt;element ref="{}nextPivot"/>
     *         &lt;element ref="{}accPivots" minOccurs="0"/>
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
        "internalName",
        "geometryFile",
        "deployments",
        "thisPivot",
        "nextPivot",
        "accPivots"
    })
    public static class BoxConfiguration {

        @XmlElement(required = true)
        protected String internalName;
        @XmlElement(required = true)
        protected String geometryFile;
        @XmlElement(required = true)
        protected FrameDeploymentsType deployments;
        // thisPivot and nextPivot both go through Vector3Adapter, so their XML text form is set by
        // that adapter.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type thisPivot;
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type nextPivot;
        // accPivots is the one optional member (minOccurs 0), so it stays null when absent;
        // getAccPivots then returns null, not an empty AccPivotsType.
        protected AccPivotsType accPivots;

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
         * Gets the value of the geometryFile property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getGeometryFile() {
            return geometryFile;
        }

        /**
         * Sets the value of the geometryFile property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setGeometryFile(String value) {
            this.geometryFile = value;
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

        /**
         * Gets the value of the thisPivot property.
         *
         * @return
         *     possible object is
         *     {@link Vector3Type }
         *
         */
        public Vector3Type getThisPivot() {
            return thisPivot;
        }

        /**
         * Sets the value of the thisPivot property.
         *
         * @param value
         *     allowed object is
         *     {@link Vector3Type }
         *
         */
        public void setThisPivot(Vector3Type value) {
            this.thisPivot = value;
        }

        /**
         * Gets the value of the nextPivot property.
         *
         * @return
         *     possible object is
         *     {@link Vector3Type }
         *
         */
        public Vector3Type getNextPivot() {
            return nextPivot;
        }

        /**
         * Sets the value of the nextPivot property.
         *
         * @param value
         *     allowed object is
         *     {@link Vector3Type }
         *
         */
        public void setNextPivot(Vector3Type value) {
            this.nextPivot = value;
        }

        /**
         * Gets the value of the accPivots property.
         *
         * @return
         *     possible object is
         *     {@link AccPivotsType }
         *
         */
        public AccPivotsType getAccPivots() {
            return accPivots;
        }

        /**
         * Sets the value of the accPivots property.
         *
         * @param value
         *     allowed object is
         *     {@link AccPivotsType }
         *
         */
        public void setAccPivots(AccPivotsType value) {
            this.accPivots = value;
        }

    }

}
