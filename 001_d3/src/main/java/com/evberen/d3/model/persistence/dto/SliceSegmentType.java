/*
 * Holds one slice segment for XML binding: a name, two required vertex markers bounding it, a
 * coverage zone, an audience height mode with a custom height, and optional sections. Field access
 * means JAXB reads and writes the fields directly, so the getters and setters only serve Java
 * callers, and propOrder fixes the order of the child elements in the XML.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceSegmentType", propOrder = { "name", "start", "end", "zone", "audienceHeightType", "customAudienceHeight", "sections" })
public class SliceSegmentType {

	protected String name;
	// Declared mandatory in the generated schema; JAXB does not reject a missing element when
	// reading unless schema validation is turned on, so this field can still be null.
	@XmlElement(required = true)
	protected SliceVertexMarkerType start;
	@XmlElement(required = true)
	protected SliceVertexMarkerType end;
	// The enum is written as its constant's string text.
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected CoverageZoneEnum zone;
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected AudienceHeightTypeEnum audienceHeightType;
	// Primitive, so a missing element leaves 0.0 and the value is always written on output,
	// whatever audienceHeightType says.
	protected double customAudienceHeight;
	protected SegmentSectionsType sections;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public SliceVertexMarkerType getStart() {
		return start;
	}

	public void setStart(SliceVertexMarkerType value) {
		this.start = value;
	}

	public SliceVertexMarkerType getEnd() {
		return end;
	}

	public void setEnd(SliceVertexMarkerType value) {
		this.end = value;
	}

	public CoverageZoneEnum getZone() {
		return zone;
	}

	public void setZone(CoverageZoneEnum value) {
		this.zone = value;
	}

	public AudienceHeightTypeEnum getAudienceHeightType() {
		return audienceHeightType;
	}

	public void setAudienceHeightType(AudienceHeightTypeEnum value) {
		this.audienceHeightType = value;
	}

	public double getCustomAudienceHeight() {
		return customAudienceHeight;
	}

	public void setCustomAudienceHeight(double value) {
		this.customAudienceHeight = value;
	}

	public SegmentSectionsType getSections() {
		return sections;
	}

	public void setSections(SegmentSectionsType value) {
		this.sections = value;
	}

}
