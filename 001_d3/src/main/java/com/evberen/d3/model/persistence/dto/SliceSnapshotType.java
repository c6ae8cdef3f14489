/*
 * Holds one saved slice snapshot for XML binding: a required name, optional description and kind,
 * several file paths, two list-valued maps and a group of setup values. Every field is an object
 * type, so any element other than name may be absent and read back as null. The twenty names in
 * propOrder must match the mapped fields exactly, because JAXB refuses to build its context when a
 * mapped field is missing from that list, and the list also sets the output element order.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceSnapshotType", propOrder = { "name", "description", "snapshotType", "sliceModelFilePath", "ampStackExportFilePath", "d3OptimExportFilePath",
		"sliceSnapshotFiltersFilePath", "sliceSnapshotFilePath", "optimSourceToFilterSetMap", "elemGroupMap", "setupPosition", "setupRotation", "setupDeployment", "setupFrame",
		"setupSplayPinIndices", "setupSplayRolloff", "setupInputConfig", "setupBoxTypes", "setupNumBoxes", "setupLibraryId" })
public class SliceSnapshotType {

	// Mandatory in the schema, but only enforced when a schema is attached to the unmarshaller.
	@XmlElement(required = true)
	protected String name;
	protected String description;
	// Null when the element is absent; when present it is written as the enum constant's text,
	// USER or AUTO_SAVED.
	@XmlSchemaType(name = "string")
	protected SliceSnapshotTypeEnum snapshotType;
	// The five paths are kept as plain strings; nothing here checks that they exist or resolves
	// them.
	protected String sliceModelFilePath;
	protected String ampStackExportFilePath;
	protected String d3OptimExportFilePath;
	protected String sliceSnapshotFiltersFilePath;
	protected String sliceSnapshotFilePath;
	// Stored as a string list and an integer list rather than as a Java map, so any pairing of
	// their entries is left to the code that reads them.
	protected StringListType optimSourceToFilterSetMap;
	protected IntegerListType elemGroupMap;
	// The setup values are stored as raw strings, so this class does no parsing or range checks on
	// them.
	protected String setupPosition;
	protected String setupRotation;
	protected String setupDeployment;
	protected String setupFrame;
	protected String setupSplayPinIndices;
	// Boxed Double, unlike the primitive doubles in the other types here, so an absent value stays
	// null instead of becoming 0.0.
	protected Double setupSplayRolloff;
	protected String setupInputConfig;
	// Two parallel lists, one of strings and one of integers; this class does not check that they
	// have the same length.
	protected StringListType setupBoxTypes;
	protected IntegerListType setupNumBoxes;
	protected String setupLibraryId;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public SliceSnapshotTypeEnum getSnapshotType() {
		return snapshotType;
	}

	public void setSnapshotType(SliceSnapshotTypeEnum value) {
		this.snapshotType = value;
	}

	public String getSliceModelFilePath() {
		return sliceModelFilePath;
	}

	public void setSliceModelFilePath(String value) {
		this.sliceModelFilePath = value;
	}

	public String getAmpStackExportFilePath() {
		return ampStackExportFilePath;
	}

	public void setAmpStackExportFilePath(String value) {
		this.ampStackExportFilePath = value;
	}

	public String getD3OptimExportFilePath() {
		return d3OptimExportFilePath;
	}

	public void setD3OptimExportFilePath(String value) {
		this.d3OptimExportFilePath = value;
	}

	public String getSliceSnapshotFiltersFilePath() {
		return sliceSnapshotFiltersFilePath;
	}

	public void setSliceSnapshotFiltersFilePath(String value) {
		this.sliceSnapshotFiltersFilePath = value;
	}

	public String getSliceSnapshotFilePath() {
		return sliceSnapshotFilePath;
	}

	public void setSliceSnapshotFilePath(String value) {
		this.sliceSnapshotFilePath = value;
	}

	public StringListType getOptimSourceToFilterSetMap() {
		return optimSourceToFilterSetMap;
	}

	public void setOptimSourceToFilterSetMap(StringListType value) {
		this.optimSourceToFilterSetMap = value;
	}

	public IntegerListType getElemGroupMap() {
		return elemGroupMap;
	}

	public void setElemGroupMap(IntegerListType value) {
		this.elemGroupMap = value;
	}

	public String getSetupPosition() {
		return setupPosition;
	}

	public void setSetupPosition(String value) {
		this.setupPosition = value;
	}

	public String getSetupRotation() {
		return setupRotation;
	}

	public void setSetupRotation(String value) {
		this.setupRotation = value;
	}

	public String getSetupDeployment() {
		return setupDeployment;
	}

	public void setSetupDeployment(String value) {
		this.setupDeployment = value;
	}

	public String getSetupFrame() {
		return setupFrame;
	}

	public void setSetupFrame(String value) {
		this.setupFrame = value;
	}

	public String getSetupSplayPinIndices() {
		return setupSplayPinIndices;
	}

	public void setSetupSplayPinIndices(String value) {
		this.setupSplayPinIndices = value;
	}

	public Double getSetupSplayRolloff() {
		return setupSplayRolloff;
	}

	public void setSetupSplayRolloff(Double value) {
		this.setupSplayRolloff = value;
	}

	public String getSetupInputConfig() {
		return setupInputConfig;
	}

	public void setSetupInputConfig(String value) {
		this.setupInputConfig = value;
	}

	public StringListType getSetupBoxTypes() {
		return setupBoxTypes;
	}

	public void setSetupBoxTypes(StringListType value) {
		this.setupBoxTypes = value;
	}

	public IntegerListType getSetupNumBoxes() {
		return setupNumBoxes;
	}

	public void setSetupNumBoxes(IntegerListType value) {
		this.setupNumBoxes = value;
	}

	public String getSetupLibraryId() {
		return setupLibraryId;
	}

	public void setSetupLibraryId(String value) {
		this.setupLibraryId = value;
	}

}
