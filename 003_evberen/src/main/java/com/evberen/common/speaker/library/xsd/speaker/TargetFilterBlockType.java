package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for TargetFilterBlockType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TargetFilterBlockType", propOrder = {
    "targetFilterGroups"
})
public class TargetFilterBlockType {

    // The groups wrapper may be null when it was never set; unlike the inner list it is not
    // created on demand.
    @XmlElement(required = true)
    protected TargetFilterBlockType.TargetFilterGroups targetFilterGroups;

    /**
     * Gets the value of the targetFilterGroups property.
     * 
     * @return
     *     possible object is
     *     {@link TargetFilterBlockType.TargetFilterGroups }
     *     
     */
    public TargetFilterBlockType.TargetFilterGroups getTargetFilterGroups() {
        return targetFilterGroups;
    }

    /**
     * Sets the value of the targetFilterGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link TargetFilterBlockType.TargetFilterGroups }
     *     
     */
    public void setTargetFilterGroups(TargetFilterBlockType.TargetFilterGroups value) {
        this.targetFilterGroups = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "targetFilterGroup"
    })
    public static class TargetFilterGroups {

        // Created on first read by getTargetFilterGroup, so the field itself can be null on a
        // fresh object.
        @XmlElement(required = true)
        protected List<TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup> targetFilterGroup;

        /**
         * Gets the value of the targetFilterGroup property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the targetFilterGroup property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getTargetFilterGroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup }
         * 
         * 
         * @return
         *     The value of the targetFilterGroup property.
         */
        public List<TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup> getTargetFilterGroup() {
            // Lazy creation means callers always get a list back, which is empty when no groups
            // are present.
            if (targetFilterGroup == null) {
                targetFilterGroup = new ArrayList<TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup>();
            }
            // The live list is returned, so changes to it go straight into the marshalled output.
            return this.targetFilterGroup;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "internalName",
            "file"
        })
        public static class TargetFilterGroup {

            // internalName and file are free strings; nothing here checks that the file exists or
            // that names are unique.
            @XmlElement(required = true)
            protected String internalName;
            @XmlElement(required = true)
            protected String file;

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
             * Gets the value of the file property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getFile() {
                return file;
            }

            /**
             * Sets the value of the file property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setFile(String value) {
                this.file = value;
            }

        }

    }

}
