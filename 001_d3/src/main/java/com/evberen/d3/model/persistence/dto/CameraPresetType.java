package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CameraPresetType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CameraPresetType", propOrder = { "name", "position", "horAngle", "verAngle", "rotCenter", "projection" } )
public class CameraPresetType
{

    // The required fields are not checked during unmarshalling and can still be null.
    @XmlElement( required = true )
    protected String name;
    @XmlElement( required = true )
    protected Point3DType position;
    // horAngle and verAngle default to 0.0 when missing.
    protected double horAngle;
    protected double verAngle;
    @XmlElement( required = true )
    protected Point3DType rotCenter;
    // Written as a plain string in the XML and mapped to a ProjectionEnum constant.
    @XmlElement( required = true )
    @XmlSchemaType( name = "string" )
    protected ProjectionEnum projection;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() { return name; }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName( String value ) { this.name = value; }

    /**
     * Gets the value of the position property.
     * 
     * @return possible object is {@link Point3DType }
     * 
     */
    public Point3DType getPosition() { return position; }

    /**
     * Sets the value of the position property.
     * 
     * @param value allowed object is {@link Point3DType }
     * 
     */
    public void setPosition( Point3DType value ) { this.position = value; }

    /**
     * Gets the value of the horAngle property.
     * 
     */
    public double getHorAngle() { return horAngle; }

    /**
     * Sets the value of the horAngle property.
     * 
     */
    public void setHorAngle( double value ) { this.horAngle = value; }

    /**
     * Gets the value of the verAngle property.
     * 
     */
    public double getVerAngle() { return verAngle; }

    /**
     * Sets the value of the verAngle property.
     * 
     */
    public void setVerAngle( double value ) { this.verAngle = value; }

    /**
     * Gets the value of the rotCenter property.
     * 
     * @return possible object is {@link Point3DType }
     * 
     */
    public Point3DType getRotCenter() { return rotCenter; }

    /**
     * Sets the value of the rotCenter property.
     * 
     * @param value allowed object is {@link Point3DType }
     * 
     */
    public void setRotCenter( Point3DType value ) { this.rotCenter = value; }

    /**
     * Gets the value of the projection property.
     * 
     * @return possible object is {@link ProjectionEnum }
     * 
     */
    public ProjectionEnum getProjection() { return projection; }

    /**
     * Sets the value of the projection property.
     * 
     * @param value allowed object is {@link ProjectionEnum }
     * 
     */
    public void setProjection( ProjectionEnum value ) { this.projection = value; }

}
