package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB binding for one speaker entry, filled by field access, so fields rather than getters are
 * read and written. The propOrder list fixes the element order on output and must name every bound
 * field exactly once, otherwise the context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerSetupType", propOrder = { "id", "name", "type", "libraryId", "speakerFlags", "limitId",
		"deploymentId", "position", "tilt", "turn", "snappedToNearestPickPoint", "liftType", "inputGain", "inputDelay",
		"inputInverted", "inputFilterSet", "matFile", "matFileIndex", "inputConfigId", "sliceModel", "d4SliceModel",
		"sliceModelFilePath", "curSliceFilePath", "curSliceFiltersFilePath", "cabinets", "connectibles", "subArrays",
		"tfMatrix",
		"pattern",
		"beamWidth",
		"beamDirection",
		"symmetrical",
		"shading",
		"lpfFreq",
		"beamDirty",
		"selectedPreset",
		"sliceSnapshots",
		"activeSnapshotName",
		"splayRolloff",
		"splayLocked"
})
public class SpeakerSetupType {

	// A primitive id is written even when never set, so an unset id is stored as 0 and is
	// indistinguishable from a real id of 0 when read back.
	protected long id;
	// Marked required in the schema, but nothing here enforces it; a null name is simply omitted
	// on marshal.
	@XmlElement(required = true)
	protected String name;
	// Stored as the enum constant name, so renaming a constant in SpeakerTypeEnum breaks reading
	// of existing documents.
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected SpeakerTypeEnum type;
	@XmlElement(required = true)
	protected String libraryId;
	@XmlElement(required = true)
	protected SpeakerFlagsType speakerFlags;
	// Optional reference strings; null means the element was absent and nothing is written for it.
	protected String limitId;
	protected String deploymentId;
	@XmlElement(required = true)
	protected Point3DType position;
	// Primitive angles default to 0.0 when the element is missing, so an absent value reads back
	// as zero rather than unknown.
	protected double tilt;
	protected double turn;
	// Defaults to false when absent, so older documents without this element load as not snapped.
	protected boolean snappedToNearestPickPoint;
	protected String liftType;
	// Primitive doubles: absent input gain and delay both read as 0.0.
	protected double inputGain;
	protected double inputDelay;
	protected boolean inputInverted;
	protected InputFilterSetType inputFilterSet;
	protected String matFile;
	// Defaults to 0 when absent, which is also a valid-looking index, so presence cannot be told
	// from the value.
	protected int matFileIndex;
	protected String inputConfigId;
	// Either slice model may be present; both are nullable and nothing here enforces that only one
	// is set.
	protected SliceModelType sliceModel;
	protected D4SliceModelType d4SliceModel;
	// File path strings are stored as given; nothing here checks they exist or resolves them.
	protected String sliceModelFilePath;
	protected String curSliceFilePath;
	protected String curSliceFiltersFilePath;
	// Nested container elements stay null when absent; callers must null-check before reading
	// their lists.
	protected CabinetsType cabinets;
	protected ConnectiblesType connectibles;
	protected SubArraysType subArrays;
	// Placed after subArrays in propOrder, so its element is expected in that position in the
	// document.
	protected ComplexMatrixType tfMatrix;

	// Nullable; null means no pattern element was present.
	protected SubArrayPatternType pattern;

	// Optional elements; null when absent from the document
	protected Double beamWidth;
	// Boxed types keep absent apart from zero or false, unlike the primitive fields above.
	protected Double beamDirection;
	protected Boolean symmetrical;
	protected Double shading;
	protected Double lpfFreq;
	protected Boolean beamDirty;

	// Null when no preset element was present.
	protected String selectedPreset;
	protected SliceSnapshotsType sliceSnapshots;
	protected String activeSnapshotName;

	// Boxed, so a missing value reads as null and callers must handle that before unboxing.
	protected Double splayRolloff;
	protected Boolean splayLocked;

	/**
	 * Gets the value of the id property.
	 * 
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 */
	public void setId(long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link SpeakerTypeEnum }
	 * 
	 */
	public SpeakerTypeEnum getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value allowed object is {@link SpeakerTypeEnum }
	 * 
	 */
	public void setType(SpeakerTypeEnum value) {
		this.type = value;
	}

	/**
	 * Gets the value of the libraryId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLibraryId() {
		return libraryId;
	}

	/**
	 * Sets the value of the libraryId property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setLibraryId(String value) {
		this.libraryId = value;
	}

	/**
	 * Gets the value of the speakerFlags property.
	 * 
	 * @return possible object is {@link SpeakerFlagsType }
	 * 
	 */
	public SpeakerFlagsType getSpeakerFlags() {
		return speakerFlags;
	}

	/**
	 * Sets the value of the speakerFlags property.
	 * 
	 * @param value allowed object is {@link SpeakerFlagsType }
	 * 
	 */
	public void setSpeakerFlags(SpeakerFlagsType value) {
		this.speakerFlags = value;
	}

	/**
	 * Gets the value of the limitId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLimitId() {
		return limitId;
	}

	/**
	 * Sets the value of the limitId property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setLimitId(String value) {
		this.limitId = value;
	}

	/**
	 * Gets the value of the deploymentId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDeploymentId() {
		return deploymentId;
	}

	/**
	 * Sets the value of the deploymentId property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDeploymentId(String value) {
		this.deploymentId = value;
	}

	/**
	 * Gets the value of the position property.
	 * 
	 * @return possible object is {@link Point3DType }
	 * 
	 */
	public Point3DType getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 * 
	 * @param value allowed object is {@link Point3DType }
	 * 
	 */
	public void setPosition(Point3DType value) {
		this.position = value;
	}

	/**
	 * Gets the value of the tilt property.
	 * 
	 */
	public double getTilt() {
		return tilt;
	}

	/**
	 * Sets the value of the tilt property.
	 * 
	 */
	public void setTilt(double value) {
		this.tilt = value;
	}

	/**
	 * Gets the value of the turn property.
	 * 
	 */
	public double getTurn() {
		return turn;
	}

	/**
	 * Sets the value of the turn property.
	 * 
	 */
	public void setTurn(double value) {
		this.turn = value;
	}

	/**
	 * Gets the value of the snappedToNearestPickPoint property.
	 * 
	 */
	public boolean isSnappedToNearestPickPoint() {
		return snappedToNearestPickPoint;
	}

	/**
	 * Sets the value of the snappedToNearestPickPoint property.
	 * 
	 */
	public void setSnappedToNearestPickPoint(boolean value) {
		this.snappedToNearestPickPoint = value;
	}

	/**
	 * Gets the value of the liftType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLiftType() {
		return liftType;
	}

	/**
	 * Sets the value of the liftType property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setLiftType(String value) {
		this.liftType = value;
	}

	/**
	 * Gets the value of the inputGain property.
	 * 
	 */
	public double getInputGain() {
		return inputGain;
	}

	/**
	 * Sets the value of the inputGain property.
	 * 
	 */
	public void setInputGain(double value) {
		this.inputGain = value;
	}

	/**
	 * Gets the value of the inputDelay property.
	 * 
	 */
	public double getInputDelay() {
		return inputDelay;
	}

	/**
	 * Sets the value of the inputDelay property.
	 * 
	 */
	public void setInputDelay(double value) {
		this.inputDelay = value;
	}

	/**
	 * Gets the value of the inputInverted property.
	 * 
	 */
	public boolean isInputInverted() {
		return inputInverted;
	}

	/**
	 * Sets the value of the inputInverted property.
	 * 
	 */
	public void setInputInverted(boolean value) {
		this.inputInverted = value;
	}

	/**
	 * Gets the value of the inputFilterSet property.
	 * 
	 * @return possible object is {@link InputFilterSetType }
	 * 
	 */
	public InputFilterSetType getInputFilterSet() {
		return inputFilterSet;
	}

	/**
	 * Sets the value of the inputFilterSet property.
	 * 
	 * @param value allowed object is {@link InputFilterSetType }
	 * 
	 */
	public void setInputFilterSet(InputFilterSetType value) {
		this.inputFilterSet = value;
	}

	/**
	 * Gets the value of the matFile property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMatFile() {
		return matFile;
	}

	/**
	 * Sets the value of the matFile property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setMatFile(String value) {
		this.matFile = value;
	}

	/**
	 * Gets the value of the matFileIndex property.
	 * 
	 */
	public int getMatFileIndex() {
		return matFileIndex;
	}

	/**
	 * Sets the value of the matFileIndex property.
	 * 
	 */
	public void setMatFileIndex(int value) {
		this.matFileIndex = value;
	}

	/**
	 * Gets the value of the inputConfigId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInputConfigId() {
		return inputConfigId;
	}

	/**
	 * Sets the value of the inputConfigId property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setInputConfigId(String value) {
		this.inputConfigId = value;
	}

	/**
	 * Gets the value of the sliceModel property.
	 * 
	 * @return possible object is {@link SliceModelType }
	 * 
	 */
	public SliceModelType getSliceModel() {
		return sliceModel;
	}

	/**
	 * Sets the value of the sliceModel property.
	 * 
	 * @param value allowed object is {@link SliceModelType }
	 * 
	 */
	public void setSliceModel(SliceModelType value) {
		this.sliceModel = value;
	}

	/**
	 * Gets the value of the d4SliceModel property.
	 * 
	 * @return possible object is {@link D4SliceModelType }
	 * 
	 */
	public D4SliceModelType getD4SliceModel() {
		return d4SliceModel;
	}

	/**
	 * Sets the value of the d4SliceModel property.
	 * 
	 * @param value allowed object is {@link D4SliceModelType }
	 * 
	 */
	public void setD4SliceModel(D4SliceModelType value) {
		this.d4SliceModel = value;
	}

	/**
	 * Gets the value of the sliceModelFilePath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSliceModelFilePath() {
		return sliceModelFilePath;
	}

	/**
	 * Sets the value of the sliceModelFilePath property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setSliceModelFilePath(String value) {
		this.sliceModelFilePath = value;
	}

	/**
	 * Gets the value of the curSliceFilePath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCurSliceFilePath() {
		return curSliceFilePath;
	}

	/**
	 * Sets the value of the curSliceFilePath property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCurSliceFilePath(String value) {
		this.curSliceFilePath = value;
	}

	/**
	 * Gets the value of the curSliceFiltersFilePath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCurSliceFiltersFilePath() {
		return curSliceFiltersFilePath;
	}

	/**
	 * Sets the value of the curSliceFiltersFilePath property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCurSliceFiltersFilePath(String value) {
		this.curSliceFiltersFilePath = value;
	}

	/**
	 * Gets the value of the cabinets property.
	 * 
	 * @return possible object is {@link CabinetsType }
	 * 
	 */
	public CabinetsType getCabinets() {
		return cabinets;
	}

	/**
	 * Sets the value of the cabinets property.
	 * 
	 * @param value allowed object is {@link CabinetsType }
	 * 
	 */
	public void setCabinets(CabinetsType value) {
		this.cabinets = value;
	}

	/**
	 * Gets the value of the connectibles property.
	 * 
	 * @return possible object is {@link ConnectiblesType }
	 * 
	 */
	public ConnectiblesType getConnectibles() {
		return connectibles;
	}

	/**
	 * Sets the value of the connectibles property.
	 * 
	 * @param value allowed object is {@link ConnectiblesType }
	 * 
	 */
	public void setConnectibles(ConnectiblesType value) {
		this.connectibles = value;
	}

	/**
	 * Gets the value of the subArrays property.
	 * 
	 * @return possible object is {@link SubArraysType }
	 * 
	 */
	public SubArraysType getSubArrays() {
		return subArrays;
	}

	/**
	 * Gets the value of the tfMatrix property.
	 *
	 * @return possible object is {@link ComplexMatrixType }
	 *
	 */

	public ComplexMatrixType getTfMatrix() {
		return tfMatrix;
	}

	/**
	 * Sets the value of the tfMatrix property.
	 *
	 * @param value allowed object is {@link ComplexMatrixType }
	 *
	 */

	public void setTfMatrix(ComplexMatrixType value) {
		this.tfMatrix = value;
	}

	/**
	 * Sets the value of the subArrays property.
	 * 
	 * @param value allowed object is {@link SubArraysType }
	 * 
	 */
	public void setSubArrays(SubArraysType value) {
		this.subArrays = value;
	}

	/**
	 * Gets the value of the pattern property.
	 * 
	 * @return possible object is {@link SubArrayPatternType }
	 * 
	 */
	public SubArrayPatternType getPattern() {
		return pattern;
	}

	/**
	 * Sets the value of the pattern property.
	 * 
	 * @param value allowed object is {@link SubArrayPatternType }
	 * 
	 */
	public void setPattern(SubArrayPatternType value) {
		this.pattern = value;
	}

	/**
	 * Gets the value of the beamWidth property.
	 * 
	 * @return possible object is {@link Double }
	 * 
	 */
	public Double getBeamWidth() {
		return beamWidth;
	}

	/**
	 * Sets the value of the beamWidth property.
	 * 
	 * @param value allowed object is {@link Double }
	 * 
	 */
	public void setBeamWidth(Double value) {
		this.beamWidth = value;
	}

	/**
	 * Gets the value of the beamDirection property.
	 * 
	 * @return possible object is {@link Double }
	 * 
	 */
	public Double getBeamDirection() {
		return beamDirection;
	}

	/**
	 * Sets the value of the beamDirection property.
	 * 
	 * @param value allowed object is {@link Double }
	 * 
	 */
	public void setBeamDirection(Double value) {
		this.beamDirection = value;
	}

	/**
	 * Gets the value of the symmetrical property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isSymmetrical() {
		return symmetrical;
	}

	/**
	 * Sets the value of the symmetrical property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setSymmetrical(Boolean value) {
		this.symmetrical = value;
	}

	/**
	 * Gets the value of the shading property.
	 * 
	 * @return possible object is {@link Double }
	 * 
	 */
	public Double getShading() {
		return shading;
	}

	/**
	 * Sets the value of the shading property.
	 * 
	 * @param value allowed object is {@link Double }
	 * 
	 */
	public void setShading(Double value) {
		this.shading = value;
	}

	/**
	 * Gets the value of the lpfFreq property.
	 * 
	 * @return possible object is {@link Double }
	 * 
	 */
	public Double getLpfFreq() {
		return lpfFreq;
	}

	/**
	 * Sets the value of the lpfFreq property.
	 * 
	 * @param value allowed object is {@link Double }
	 * 
	 */
	public void setLpfFreq(Double value) {
		this.lpfFreq = value;
	}

	/**
	 * Gets the value of the beamDirty property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isBeamDirty() {
		return beamDirty;
	}

	/**
	 * Sets the value of the beamDirty property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 */
	public void setBeamDirty(Boolean value) {
		this.beamDirty = value;
	}

	/**
	 * Gets the value of the selectedPreset property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getSelectedPreset() {
		return selectedPreset;
	}

	/**
	 * Sets the value of the selectedPreset property.
	 * 
	 * @param value allowed object is {@link String }
	 */
	public void setSelectedPreset(String value) {
		this.selectedPreset = value;
	}

	/**
	 * Gets the value of the sliceSnapshots property.
	 * 
	 * @return possible object is {@link SliceSnapshotsType }
	 */
	public SliceSnapshotsType getSliceSnapshots() {
		return sliceSnapshots;
	}

	/**
	 * Sets the value of the sliceSnapshots property.
	 * 
	 * @param value allowed object is {@link SliceSnapshotsType }
	 */
	public void setSliceSnapshots(SliceSnapshotsType value) {
		this.sliceSnapshots = value;
	}

	/**
	 * Gets the value of the activeSnapshotName property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getActiveSnapshotName() {
		return activeSnapshotName;
	}

	/**
	 * Sets the value of the activeSnapshotName property.
	 * 
	 * @param value allowed object is {@link String }
	 */
	public void setActiveSnapshotName(String value) {
		this.activeSnapshotName = value;
	}

	/**
	 * Gets the value of the splayRolloff property.
	 * 
	 * @return possible object is {@link Double }
	 */
	public Double getSplayRolloff() {
		return splayRolloff;
	}

	/**
	 * Sets the value of the splayRolloff property.
	 * 
	 * @param value allowed object is {@link Double }
	 */
	public void setSplayRolloff(Double value) {
		this.splayRolloff = value;
	}

	/**
	 * Gets the value of the splayLocked property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isSplayLocked() {
		return splayLocked;
	}

	/**
	 * Sets the value of the splayLocked property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 */
	public void setSplayLocked(Boolean value) {
		this.splayLocked = value;
	}

}
