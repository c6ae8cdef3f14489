package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixed child list of a venue node; the element name decides which class each item is read as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VenueChildrenType", propOrder = { "groupOrFaceOrQuadFace" })
public class VenueChildrenType {

	// Item order in the list is kept on output. Adding an object of any class not listed here
	// fails at marshal time.
	@XmlElements({ @XmlElement(name = "group", type = GroupType.class),
			@XmlElement(name = "face", type = FaceType.class), @XmlElement(name = "quadFace", type = QuadFaceType.class),
			@XmlElement(name = "vertex", type = VertexType.class), @XmlElement(name = "hole", type = HoleType.class) })
	protected List<Object> groupOrFaceOrQuadFace;

	/**
	 * Gets the value of the groupOrFaceOrQuadFace property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the groupOrFaceOrQuadFace property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroupOrFaceOrQuadFace().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link HoleType }
	 * {@link FaceType } {@link VertexType } {@link QuadFaceType } {@link GroupType
	 * }
	 * 
	 * 
	 */
	public List<Object> getGroupOrFaceOrQuadFace() {
		// Lazily created so it never returns null; items must be cast by the caller.
		if (groupOrFaceOrQuadFace == null) {
			groupOrFaceOrQuadFace = new ArrayList<Object>();
		}
		return this.groupOrFaceOrQuadFace;
	}

}
