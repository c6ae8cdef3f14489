package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for CoverageMapsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CoverageMapsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="coverageMap" type="StringPairType" maxOccurs="unbounded"/&gt;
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
@XmlType( name = "CoverageMapsType", propOrder =
  { "coverageMap" } )
public class CoverageMapsType {

  // A coverageMap element that is absent or empty gives a null field, not an empty list, until the
  // getter is called.
  @XmlElement( required = true )
  protected List<String> coverageMap;

  /**
   * Gets the value of the coverageMap property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the coverageMap property. For
   * example, to add a new item, do as follows:
   *
   * <pre>
   * getCoverageMap().add( newItem );
   * </pre>
   *
   * Objects of the following type(s) are allowed in the list {@link String }
   *
   *
   */
  public List<String> getCoverageMap() {
    // This lazy creation means the getter never returns null, though calling it on an object read
    // from XML with no entries adds an empty list.
    if ( coverageMap == null ) {
      coverageMap = new ArrayList<String>();
    }
    return this.coverageMap;
  }

}
