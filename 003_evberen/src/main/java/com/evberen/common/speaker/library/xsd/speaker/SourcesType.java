package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SourcesType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourcesType", propOrder = {
    "source"
})
public class SourcesType {

    // The list is left null until first read, so an instance that was never filled holds no list
    // at all; reach it through getSource rather than the field.
    @XmlElement(required = true)
    protected List<SourcesType.Source> source;

    /**
     * Gets the value of the source property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the source property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSource().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SourcesType.Source }
     * 
     * 
     * @return
     *     The value of the source property.
     */
    public List<SourcesType.Source> getSource() {
        // Lazy creation means getSource never returns null; an empty list stands for no sources,
        // and a caller can add to it directly.
        if (source == null) {
            source = new ArrayList<SourcesType.Source>();
        }
        // The live list is returned, not a copy, so any change a caller makes is seen by JAXB when
        // the object is marshalled.
        return this.source;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "displayName",
        "internalName",
        "balloonName",
        "position",
        "rotation",
        "dfn",
        "maxRmsVolts",
        "bandIdx",
        "elemIdx",
        "subElemIdx",
        "nominalImpedance",
        "nominalCoverage",
        "ratedBandwidth"
    })
    public static class Source {

        // Every Source element is required by the schema, but the setters accept null; validation
        // happens only when a schema check is run, not here.
        @XmlElement(required = true)
        protected String displayName;
        @XmlElement(required = true)
        protected String internalName;
        @XmlElement(required = true)
        protected String balloonName;
        // Position and rotation pass through Vector3Adapter on the way to and from XML, so the
        // text form in the document is whatever that adapter reads and writes.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type position;
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type rotation;
        @XmlElement(required = true)
        protected String dfn;
        // BigDecimal keeps the exact decimal text from the XML, so values round-trip with no
        // binary floating point rounding.
        @XmlElement(required = true)
        protected BigDecimal maxRmsVolts;
        // The three indices are BigInteger, so values wider than a long can be held; callers
        // turning them into int must handle overflow.
        @XmlElement(required = true)
        protected BigInteger bandIdx;
        @XmlElement(required = true)
        protected BigInteger elemIdx;
        @XmlElement(required = true)
        protected BigInteger subElemIdx;
        @XmlElement(required = true)
        protected BigDecimal nominalImpedance;
        // Coverage and bandwidth are kept as free strings; nothing here parses or checks their
        // format.
        @XmlElement(required = true)
        protected String nominalCoverage;
        @XmlElement(required = true)
        protected String ratedBandwidth;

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
         * Gets the value of the balloonName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getBalloonName() {
            return balloonName;
        }

        /**
         * Sets the value of the balloonName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setBalloonName(String value) {
            this.balloonName = value;
        }

        /**
         * Gets the value of the position property.
         * 
         * @return
         *     possible object is
         *     {@link Vector3Type }
         *     
         */
        public Vector3Type getPosition() {
            return position;
        }

        /**
         * Sets the value of the position property.
         * 
         * @param value
         *     allowed object is
         *     {@link Vector3Type }
         *     
         */
        public void setPosition(Vector3Type value) {
            this.position = value;
        }

        /**
         * Gets the value of the rotation property.
         * 
         * @return
         *     possible object is
         *     {@link Vector3Type }
         *     
         */
        public Vector3Type getRotation() {
            return rotation;
        }

        /**
         * Sets the value of the rotation property.
         * 
         * @param value
         *     allowed object is
         *     {@link Vector3Type }
         *     
         */
        public void setRotation(Vector3Type value) {
            this.rotation = value;
        }

        /**
         * Gets the value of the dfn property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDfn() {
            return dfn;
        }

        /**
         * Sets the value of the dfn property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDfn(String value) {
            this.dfn = value;
        }

        /**
         * Gets the value of the maxRmsVolts property.
         * 
         * @return
         *     possible object is
         *     {@link BigDecimal }
         *     
         */
        public BigDecimal getMaxRmsVolts() {
            return maxRmsVolts;
        }

        /**
         * Sets the value of the maxRmsVolts property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *     
         */
        public void setMaxRmsVolts(BigDecimal value) {
            this.maxRmsVolts = value;
        }

        /**
         * Gets the value of the bandIdx property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getBandIdx() {
            return bandIdx;
        }

        /**
         * Sets the value of the bandIdx property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setBandIdx(BigInteger value) {
            this.bandIdx = value;
        }

        /**
         * Gets the value of the elemIdx property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getElemIdx() {
            return elemIdx;
        }

        /**
         * Sets the value of the elemIdx property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setElemIdx(BigInteger value) {
            this.elemIdx = value;
        }

        /**
         * Gets the value of the subElemIdx property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getSubElemIdx() {
            return subElemIdx;
        }

        /**
         * Sets the value of the subElemIdx property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setSubElemIdx(BigInteger value) {
            this.subElemIdx = value;
        }

        /**
         * Gets the value of the nominalImpedance property.
         * 
         * @return
         *     possible object is
         *     {@link BigDecimal }
         *     
         */
        public BigDecimal getNominalImpedance() {
            return nominalImpedance;
        }

        /**
         * Sets the value of the nominalImpedance property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *     
         */
        public void setNominalImpedance(BigDecimal value) {
            this.nominalImpedance = value;
        }

        /**
         * Gets the value of the nominalCoverage property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNominalCoverage() {
            return nominalCoverage;
        }

        /**
         * Sets the value of the nominalCoverage property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNominalCoverage(String value) {
            this.nominalCoverage = value;
        }

        /**
         * Gets the value of the ratedBandwidth property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getRatedBandwidth() {
            return ratedBandwidth;
        }

        /**
         * Sets the value of the ratedBandwidth property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRatedBandwidth(String value) {
            this.ratedBandwidth = value;
        }

    }

}
