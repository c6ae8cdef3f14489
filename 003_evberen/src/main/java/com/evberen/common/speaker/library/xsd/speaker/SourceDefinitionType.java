package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Maps an internal name to a file string. The file is not opened or checked in this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceDefinitionType", propOrder = {
    "internalName",
    "file"
})
public class SourceDefinitionType {

    // Other types refer to this entry by its internal name, using a plain string comparison.
    @XmlElement(required = true)
    protected String internalName;
    // The file is stored as text exactly as written in the XML. No path resolution happens here.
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
