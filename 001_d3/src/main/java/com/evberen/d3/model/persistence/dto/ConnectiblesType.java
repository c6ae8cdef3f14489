package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for ConnectiblesType complex type.
 * <p>
 * Holds any number of single-frame, multi-frame, loudspeaker, array, cluster and sub-group elements.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ConnectiblesType", propOrder = { "singleFrameOrMultiFrameOrLoudspeaker" } )
public class ConnectiblesType
{

    // XmlSeeAlso on ConnectibleType lets JAXB bind these subclasses.
    @XmlElementRefs( {
        // Each element name is matched by name and namespace, so a name that is not listed here is
        // not read into this list. The list keeps the elements in the order they appear, mixing
        // the different kinds together; use each JAXBElement's name to tell the kind.
        @XmlElementRef( name = "single-frame", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false ),
        @XmlElementRef( name = "multi-frame", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false ),
        @XmlElementRef( name = "loudspeaker", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false ),
        @XmlElementRef( name = "array", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false ),
        @XmlElementRef( name = "cluster", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false ),
        @XmlElementRef( name = "sub-group", namespace = "http://evberen.com/d3/project", type = JAXBElement.class, required = false )
    } )
    protected List<JAXBElement<? extends ConnectibleType>> singleFrameOrMultiFrameOrLoudspeaker;

    /**
     * Gets the value of the singleFrameOrMultiFrameOrLoudspeaker property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list
     * will
     * be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the singleFrameOrMultiFrameOrLoudspeaker property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSingleFrameOrMultiFrameOrLoudspeaker().add( newItem );
     * </pre>
     * 
     * <p>
     * Objects of type {@link JAXBElement } wrapping a {@link ConnectibleType } or a subclass of it are allowed in the list.
     * 
     * 
     */
    public List<JAXBElement<? extends ConnectibleType>> getSingleFrameOrMultiFrameOrLoudspeaker()
    {
        // Created lazily, so the getter never returns null.
        if ( singleFrameOrMultiFrameOrLoudspeaker == null )
        {
            singleFrameOrMultiFrameOrLoudspeaker = new ArrayList<JAXBElement<? extends ConnectibleType>>();
        }
        return this.singleFrameOrMultiFrameOrLoudspeaker;
    }

}
