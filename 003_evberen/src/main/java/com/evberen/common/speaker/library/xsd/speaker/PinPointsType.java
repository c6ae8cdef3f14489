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
 * Field access means JAXB applies the adapter on the position field itself, not on its getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PinPointsType", propOrder = {
    "pinPoint"
})
public class PinPointsType {

    // Required means at least one pinPoint in the schema. Nothing is checked at runtime unless
    // validation is switched on.
    @XmlElement(required = true)
    protected List<PinPoint> pinPoint;

    /**
     * Gets the value of the pinPoint property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pinPoint property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPinPoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link PinPointsType.PinPoint }
     * 
     * 
     */
    public List<PinPoint> getPinPoint() {
        // Creates the list lazily, so an empty or missing pinPoint element gives an empty list
        // rather than null.
        if (pinPoint == null) {
            pinPoint = new ArrayList<PinPoint>();
        }
        // This is the live list, and changes to it show up in the marshalled output.
        return this.pinPoint;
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
     *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="position" type="Vector3Type"/>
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
        "name",
        "position"
    })
    public static class PinPoint {

        // The name is a plain string. Uniqueness among pin points is not enforced here.
        @XmlElement(required = true)
        protected String name;
        // Vector3Adapter converts between the XML text form and Vector3Type in both directions. A
        // value the adapter cannot parse fails during unmarshalling.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type position;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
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

    }

}
