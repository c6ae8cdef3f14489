package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ComplexDataGroupType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ComplexDataGroupType", propOrder = { "mapKey", "groupKey", "visible", "editable", "total", "complexData" } )
public class ComplexDataGroupType
{

    // The strings marked required are not enforced on unmarshal and may be null.
    @XmlElement( required = true )
    protected String mapKey;
    @XmlElement( required = true )
    protected String groupKey;
    // These three flags default to false when missing.
    protected boolean visible;
    protected boolean editable;
    protected boolean total;
    @XmlElement( required = true )
    protected String complexData;

    /**
     * Gets the value of the mapKey property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMapKey() { return mapKey; }

    /**
     * Sets the value of the mapKey property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMapKey( String value ) { this.mapKey = value; }

    /**
     * Gets the value of the groupKey property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getGroupKey() { return groupKey; }

    /**
     * Sets the value of the groupKey property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setGroupKey( String value ) { this.groupKey = value; }

    /**
     * Gets the value of the visible property.
     * 
     */
    public boolean isVisible() { return visible; }

    /**
     * Sets the value of the visible property.
     * 
     */
    public void setVisible( boolean value ) { this.visible = value; }

    /**
     * Gets the value of the editable property.
     * 
     */
    public boolean isEditable() { return editable; }

    /**
     * Sets the value of the editable property.
     * 
     */
    public void setEditable( boolean value ) { this.editable = value; }

    /**
     * Gets the value of the total property.
     * 
     */
    public boolean isTotal() { return total; }

    /**
     * Sets the value of the total property.
     * 
     */
    public void setTotal( boolean value ) { this.total = value; }

    /**
     * Gets the value of the complexData property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getComplexData() { return complexData; }

    /**
     * Sets the value of the complexData property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setComplexData( String value ) { this.complexData = value; }

}
