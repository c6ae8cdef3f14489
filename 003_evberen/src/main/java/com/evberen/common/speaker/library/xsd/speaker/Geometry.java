package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.DoubleArrayAdapter;
import com.evberen.common.speaker.library.adapters.Int2ArrayAdapter;
import com.evberen.common.speaker.library.adapters.Int3ArrayAdapter;
import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;

/**
 *         <p>
 *         Java class for anonymous complex type.
 *         
 *         <p>
 *         The following schema fragment specifies the expected content contained within this class.
 *         
 *         <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="componentName" type="NameStringType"/&gt;
 *         &lt;element name="lineVert" type="VecDoubleSet"/&gt;
 *         &lt;element name="surfVert" type="VecDoubleSet"/&gt;
 *         &lt;element name="lineElem" type="VecIntSet"/&gt;
 *         &lt;element name="surfElem" type="VecIntSet"/&gt;
 *         &lt;element name="mass" type="{http://www.w3.org/2001/XMLSchema}decimal"/&gt;
 *         &lt;element name="centerOfMass" type="Vector3Type"/&gt;
 *         &lt;element name="datumPoints" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@SuppressWarnings( "javadoc" )
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder =
  { "componentName", "lineVert", "surfVert", "lineElem", "surfElem", "mass", "centerOfMass", "datumPoints" } )
@XmlRootElement( name = "Geometry" )
public class Geometry {

  @XmlElement( required = true )
  protected String componentName;
  // The vertex arrays are converted by DoubleArrayAdapter, so the layout of rows and columns in
  // the XML text is decided entirely by that adapter.
  @XmlElement( required = true )
  @XmlJavaTypeAdapter( DoubleArrayAdapter.class )
  protected double[][] lineVert;
  @XmlElement( required = true )
  @XmlJavaTypeAdapter( DoubleArrayAdapter.class )
  protected double[][] surfVert;
  // lineElem uses Int2ArrayAdapter and surfElem uses Int3ArrayAdapter, so line rows and surface
  // rows are handled as different widths; swapping the adapters would misparse the data.
  @XmlElement( required = true )
  @XmlJavaTypeAdapter( Int2ArrayAdapter.class )
  protected int[][] lineElem;
  @XmlElement( required = true )
  @XmlJavaTypeAdapter( Int3ArrayAdapter.class )
  protected int[][] surfElem;
  // Mass is a BigDecimal, so the decimal from the XML is kept exactly.
  @XmlElement( required = true )
  protected BigDecimal mass;
  @XmlElement( required = true )
  @XmlJavaTypeAdapter( Vector3Adapter.class )
  protected Vector3Type centerOfMass;
  // datumPoints is optional and has no getter or setter, so it is reachable only through JAXB
  // binding or from within this package.
  @XmlElement( required = false )
  protected String datumPoints;

  /**
   * Gets the value of the componentName property.
   *
   * @return possible object is {@link String }
   *
   */
  public String getComponentName() {
    return this.componentName;
  }

  /**
   * Sets the value of the componentName property.
   *
   * @param value allowed object is {@link String }
   *
   */
  public void setComponentName( final String value ) {
    this.componentName = value;
  }

  /**
   * Gets the value of the lineVert property.
   *
   * @return possible object is {@code double[][]}
   *
   */
  public double[][] getLineVert() {
    // The getter returns the stored array itself rather than a copy, so changes made by the caller
    // alter this object.
    return this.lineVert;
  }

  /**
   * Sets the value of the lineVert property.
   *
   * @param value allowed object is {@code double[][]}
   *
   */
  public void setLineVert( final double[][] value ) {
    // The setter keeps the array reference it is given, so the caller still shares that array
    // after the call.
    this.lineVert = value;
  }

  /**
   * Gets the value of the surfVert property.
   *
   * @return possible object is {@code double[][]}
   *
   */
  public double[][] getSurfVert() {
    return this.surfVert;
  }

  /**
   * Sets the value of the surfVert property.
   *
   * @param value allowed object is {@code double[][]}
   *
   */
  public void setSurfVert( final double[][] value ) {
    this.surfVert = value;
  }

  /**
   * Gets the value of the lineElem property.
   *
   * @return possible object is {@code int[][]}
   *
   */
  public int[][] getLineElem() {
    return this.lineElem;
  }

  /**
   * Sets the value of the lineElem property.
   *
   * @param value allowed object is {@code int[][]}
   *
   */
  public void setLineElem( final int[][] value ) {
    this.lineElem = value;
  }

  /**
   * Gets the value of the surfElem property.
   *
   * @return possible object is {@code int[][]}
   *
   */
  public int[][] getSurfElem() {
    return this.surfElem;
  }

  /**
   * Sets the value of the surfElem property.
   *
   * @param value allowed object is {@code int[][]}
   *
   */
  public void setSurfElem( final int[][] value ) {
    this.surfElem = value;
  }

  /**
   * Gets the value of the mass property.
   *
   * @return possible object is {@link BigDecimal }
   *
   */
  public BigDecimal getMass() {
    return this.mass;
  }

  /**
   * Sets the value of the mass property.
   *
   * @param value allowed object is {@link BigDecimal }
   *
   */
  public void setMass( final BigDecimal value ) {
    this.mass = value;
  }

  /**
   * Gets the value of the centerOfMass property.
   *
   * @return possible object is {@link Vector3Type }
   *
   */
  public Vector3Type getCenterOfMass() {
    return this.centerOfMass;
  }

  /**
   * Sets the value of the centerOfMass property.
   *
   * @param value allowed object is {@link Vector3Type }
   *
   */
  public void setCenterOfMass( final Vector3Type value ) {
    this.centerOfMass = value;
  }

}
