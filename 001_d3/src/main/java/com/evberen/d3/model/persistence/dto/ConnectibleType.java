package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Used for D3
 * <p>
 * Java class for ConnectibleType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ConnectibleType", propOrder = { "libraryId", "inputConfigId" } )
@XmlSeeAlso( { ArrayConnectibleType.class, MultiFrameConnectibleType.class, ClusterConnectibleType.class, SubGroupConnectibleType.class } )
public class ConnectibleType
{

    // libraryId is required by the schema, but this is not enforced on unmarshal.
    @XmlElement( required = true )
    protected String libraryId;
    protected String inputConfigId;

    /**
     * Gets the value of the libraryId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLibraryId() { return libraryId; }

    /**
     * Sets the value of the libraryId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setLibraryId( String value ) { this.libraryId = value; }

    /**
     * Gets the value of the inputConfigId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInputConfigId() { return inputConfigId; }

    /**
     * Sets the value of the inputConfigId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setInputConfigId( String value ) { this.inputConfigId = value; }

}
