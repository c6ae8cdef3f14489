package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ComplexMatrixType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ComplexMatrixType", propOrder = { "rows", "cols", "real", "imag" } )
public class ComplexMatrixType
{

    // rows and cols default to 0 when missing.
    protected int rows;
    protected int cols;
    // real and imag are string-encoded matrices; their layout is handled elsewhere.
    @XmlElement( required = true )
    protected String real;
    @XmlElement( required = true )
    protected String imag;

    /**
     * Gets the value of the rows property.
     * 
     */
    public int getRows() { return rows; }

    /**
     * Sets the value of the rows property.
     * 
     */
    public void setRows( int value ) { this.rows = value; }

    /**
     * Gets the value of the cols property.
     * 
     */
    public int getCols() { return cols; }

    /**
     * Sets the value of the cols property.
     * 
     */
    public void setCols( int value ) { this.cols = value; }

    /**
     * Gets the value of the real property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getReal() { return real; }

    /**
     * Sets the value of the real property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setReal( String value ) { this.real = value; }

    /**
     * Gets the value of the imag property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getImag() { return imag; }

    /**
     * Sets the value of the imag property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setImag( String value ) { this.imag = value; }

}
