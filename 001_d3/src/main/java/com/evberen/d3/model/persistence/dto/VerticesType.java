package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for VerticesType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="VerticesType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="vertex" type="{http://evberen.com/d3/project}VertexType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerticesType", propOrder = {"vertex"})
public class VerticesType {

	// Stays null until first read, so an untouched instance marshals with no vertex elements
	// although the schema needs at least one.
	protected List<VertexType> vertex;

	/**
	 * Gets the value of the vertex property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the vertex property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getVertex().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link VertexType }
	 */
	public List<VertexType> getVertex() {
		// Lazy creation means callers never get null and always share this one list; there is no
		// setter to replace it.
		if (vertex == null) {
			vertex = new ArrayList<>();
		}
		return this.vertex;
	}

}
