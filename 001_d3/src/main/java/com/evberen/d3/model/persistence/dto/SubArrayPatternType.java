package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Binding for a sub-array layout pattern; enum fields are stored as their constant names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubArrayPatternType", propOrder = { "patternType", "preset", "gap", "orientation", "kernelItems" })
public class SubArrayPatternType {

	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected SubArrayPatternTypeEnum patternType;
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected PatternPresetEnum preset;
	// Primitive, so an absent gap reads as 0.0 and is always written on output.
	protected double gap;
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected SubOrientationEnum orientation;
	// Required in the schema but not checked here; may be null after unmarshalling an incomplete
	// document.
	@XmlElement(required = true)
	protected KernelItemsType kernelItems;

	/**
	 * Gets the value of the patternType property.
	 * 
	 * @return possible object is {@link SubArrayPatternTypeEnum }
	 * 
	 */
	public SubArrayPatternTypeEnum getPatternType() {
		return patternType;
	}

	/**
	 * Sets the value of the patternType property.
	 * 
	 * @param value allowed object is {@link SubArrayPatternTypeEnum }
	 * 
	 */
	public void setPatternType(SubArrayPatternTypeEnum value) {
		this.patternType = value;
	}

	/**
	 * Gets the value of the preset property.
	 * 
	 * @return possible object is {@link PatternPresetEnum }
	 * 
	 */
	public PatternPresetEnum getPreset() {
		return preset;
	}

	/**
	 * Sets the value of the preset property.
	 * 
	 * @param value allowed object is {@link PatternPresetEnum }
	 * 
	 */
	public void setPreset(PatternPresetEnum value) {
		this.preset = value;
	}

	/**
	 * Gets the value of the gap property.
	 * 
	 */
	public double getGap() {
		return gap;
	}

	/**
	 * Sets the value of the gap property.
	 * 
	 */
	public void setGap(double value) {
		this.gap = value;
	}

	/**
	 * Gets the value of the orientation property.
	 * 
	 * @return possible object is {@link SubOrientationEnum }
	 * 
	 */
	public SubOrientationEnum getOrientation() {
		return orientation;
	}

	/**
	 * Sets the value of the orientation property.
	 * 
	 * @param value allowed object is {@link SubOrientationEnum }
	 * 
	 */
	public void setOrientation(SubOrientationEnum value) {
		this.orientation = value;
	}

	/**
	 * Gets the value of the kernelItems property.
	 * 
	 * @return possible object is {@link KernelItemsType }
	 * 
	 */
	public KernelItemsType getKernelItems() {
		return kernelItems;
	}

	/**
	 * Sets the value of the kernelItems property.
	 * 
	 * @param value allowed object is {@link KernelItemsType }
	 * 
	 */
	public void setKernelItems(KernelItemsType value) {
		this.kernelItems = value;
	}

}
