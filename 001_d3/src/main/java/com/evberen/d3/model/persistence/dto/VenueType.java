package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VenueType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="VenueType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="airTemperature" type="{http://www.w3.org/2001/XMLSchema}double"/&gt;
 *         &lt;element name="airHumidity" type="{http://www.w3.org/2001/XMLSchema}double"/&gt;
 *         &lt;element name="shell" type="{http://evberen.com/d3/project}VenueShellType"/&gt;
 *         &lt;element name="layers" type="{http://evberen.com/d3/project}LayersType"/&gt;
 *         &lt;element name="coverage" type="{http://evberen.com/d3/project}CoverageType"/&gt;
 *         &lt;element name="microphones" type="{http://evberen.com/d3/project}MicrophonesType" minOccurs="0"/&gt;
 *         &lt;element name="cameraPresets" type="{http://evberen.com/d3/project}CameraPresetsType" minOccurs="0"/&gt;
 *         &lt;element name="soundSystem" type="{http://evberen.com/d3/project}SoundSystemType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VenueType", propOrder = {"airTemperature", "airHumidity", "shell", "layers", "coverage", "microphones", "cameraPresets", "soundSystem"})
public class VenueType {

	// Primitive doubles are always written, so an unset temperature is saved as 0.0, never
	// omitted.
	protected double airTemperature;
	protected double airHumidity;
	// Required elements are emitted even when null; a null shell yields an empty or nil element
	// rather than being skipped.
	@XmlElement(required = true)
	protected VenueShellType shell;
	@XmlElement(required = true)
	protected LayersType layers;
	@XmlElement(required = true)
	protected CoverageType coverage;
	// Microphones and camera presets are optional in the schema; null here means the element is
	// left out of the file.
	protected MicrophonesType microphones;
	protected CameraPresetsType cameraPresets;
	// The field order above must match propOrder, which fixes the XML sequence the schema expects.
	@XmlElement(required = true)
	protected SoundSystemType soundSystem;

	/**
	 * Gets the value of the airTemperature property.
	 *
	 */
	public double getAirTemperature() {
		// No unit or range is enforced here; the value is stored and written exactly as set.
		return airTemperature;
	}

	/**
	 * Sets the value of the airTemperature property.
	 *
	 */
	public void setAirTemperature(double value) {
		this.airTemperature = value;
	}

	/**
	 * Gets the value of the airHumidity property.
	 *
	 */
	public double getAirHumidity() {
		return airHumidity;
	}

	/**
	 * Sets the value of the airHumidity property.
	 *
	 */
	public void setAirHumidity(double value) {
		this.airHumidity = value;
	}

	/**
	 * Gets the value of the shell property.
	 *
	 * @return possible object is {@link VenueShellType }
	 */
	public VenueShellType getShell() {
		return shell;
	}

	/**
	 * Sets the value of the shell property.
	 *
	 * @param value allowed object is {@link VenueShellType }
	 */
        public void setShell(VenueShellType value) {
		// Setters accept null without checks, even for required properties.
		this.shell = value;
	}

	/**
	 * Gets the value of the layers property.
	 *
	 * @return possible object is {@link LayersType }
	 */
	public LayersType getLayers() {
		return layers;
	}

	/**
	 * Sets the value of the layers property.
	 *
	 * @param value allowed object is {@link LayersType }
	 */
        public void setLayers(LayersType value) {
		this.layers = value;
	}

	/**
	 * Gets the value of the coverage property.
	 *
	 * @return possible object is {@link CoverageType }
	 */
	public CoverageType getCoverage() {
		return coverage;
	}

	/**
	 * Sets the value of the coverage property.
	 *
	 * @param value allowed object is {@link CoverageType }
	 */
        public void setCoverage(CoverageType value) {
		this.coverage = value;
	}

	/**
	 * Gets the value of the microphones property.
	 *
	 * @return possible object is {@link MicrophonesType }
	 */
	public MicrophonesType getMicrophones() {
		return microphones;
	}

	/**
	 * Sets the value of the microphones property.
	 *
	 * @param value allowed object is {@link MicrophonesType }
	 */
        public void setMicrophones(MicrophonesType value) {
		this.microphones = value;
	}

	/**
	 * Gets the value of the cameraPresets property.
	 *
	 * @return possible object is {@link CameraPresetsType }
	 */
	public CameraPresetsType getCameraPresets() {
		return cameraPresets;
	}

	/**
	 * Sets the value of the cameraPresets property.
	 *
	 * @param value allowed object is {@link CameraPresetsType }
	 */
        public void setCameraPresets(CameraPresetsType value) {
		this.cameraPresets = value;
	}

	/**
	 * Gets the value of the soundSystem property.
	 *
	 * @return possible object is {@link SoundSystemType }
	 */
	public SoundSystemType getSoundSystem() {
		return soundSystem;
	}

	/**
	 * Sets the value of the soundSystem property.
	 *
	 * @param value allowed object is {@link SoundSystemType }
	 */
        public void setSoundSystem(SoundSystemType value) {
		this.soundSystem = value;
	}
}
