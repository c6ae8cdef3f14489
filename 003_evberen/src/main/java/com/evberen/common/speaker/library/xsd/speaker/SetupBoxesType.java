package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A setup box lists its data in the fixed propOrder sequence below, and that order is used when
 * marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupBoxesType", propOrder = {
    "setupBox"
})
public class SetupBoxesType {

    // Each entry describes one placed box. List order follows the order in the document.
    @XmlElement(required = true)
    protected List<SetupBoxesType.SetupBox> setupBox;

    /**
     * Gets the value of the setupBox property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the setupBox property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSetupBox().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SetupBoxesType.SetupBox }
     * 
     * 
     */
    public List<SetupBoxesType.SetupBox> getSetupBox() {
        // Creates the list lazily, so the getter never returns null.
        if (setupBox == null) {
            setupBox = new ArrayList<SetupBoxesType.SetupBox>();
        }
        // The returned list is the stored one, not a copy.
        return this.setupBox;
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
     *         &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="boxType" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="verticalOpeningAngle" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
     *         &lt;element name="position" type="Vector3Type"/>
     *         &lt;element name="rotation" type="Vector3Type"/>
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
        "boxType",
        "verticalOpeningAngle",
        "position",
        "rotation"
    })
    public static class SetupBox {

        // Both displayName and boxType are plain strings. Nothing here checks boxType against the
        // declared box types.
        @XmlElement(required = true)
        protected String displayName;
        @XmlElement(required = true)
        protected String boxType;
        // The value is a BigDecimal, as xs:decimal maps to it. This keeps the exact decimal text,
        // so 0.1 stays exactly 0.1.
        @XmlElement(required = true)
        protected BigDecimal verticalOpeningAngle;
        // Unlike PinPoint.position, these fields have no Vector3Adapter. They are mapped as
        // Vector3Type's own element structure.
        @XmlElement(required = true)
        protected Vector3Type position;
        // The rotation is stored as a plain Vector3Type. Its units and axis order are not defined
        // in this class.
        @XmlElement(required = true)
        protected Vector3Type rotation;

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
         * Gets the value of the boxType property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getBoxType() {
            return boxType;
        }

        /**
         * Sets the value of the boxType property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setBoxType(String value) {
            this.boxType = value;
        }

        /**
         * Gets the value of the verticalOpeningAngle property.
         * 
         * @return
         *     possible object is
         *     {@link BigDecimal }
         *     
         */
        public BigDecimal getVerticalOpeningAngle() {
            return verticalOpeningAngle;
        }

        /**
         * Sets the value of the verticalOpeningAngle property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *     
         */
        public void setVerticalOpeningAngle(BigDecimal value) {
            // Null is allowed here, but a null angle is omitted on output and that breaks the
            // required element.
            this.verticalOpeningAngle = value;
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

    }

}
