package com.evberen.d3.model.project.venue.slice;

import com.evberen.common.model.base.NamedMAObject;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SliceSnapshot extends NamedMAObject {

	public static final String PROPERTY_AMPSTACK_FILEPATH = "ampStackExportFilePath";

	public enum SliceSnapshotType {
		AUTO_SAVED,
		USER
	}

	/**
	 * Fixed at construction. getUserSnapshotCopy is how a USER snapshot is made from an existing
	 * one.
	 */
	private final SliceSnapshotType type;

	private transient D4SliceModel transientD4SliceModel;

	private transient Acoustic2DModel transientAcoustic2D;

	private transient double[][] sliceEqFIR;

	@PersistValue
	private String ampStackExportFilePath;

	@PersistValue
	private String d3OptimExportFilePath;

	@PersistValue
	private String sliceSnapshotFiltersFilePath;

	@PersistValue
	private String sliceSnapshotFilePath;

	/**
	 * Optimiser-source to filter set map.
	 *
	 * Is a list of the filter-sets for each optimiser source. Optimiser sources are
	 * only counted for: XOver1, XOver2, XOver3, XOver4, Main. The index in the list
	 * is equal to the optimiser-source's group number so the original mapping can be
	 * retrieved.
	 *
	 */
	@PersistValue  
	private List<String> optimSourceToFilterSetMap;

	/**
	 * Element-to-OptimGroup numbers map.
	 *
	 * Maps element IDs to group numbers (integers). Element IDs are the array
	 * indices (0, 1, 2, etc), and the integer values they contains are the group
	 * numbers.
	 */
	@PersistValue 
	private List<Integer> elemGroupMap;

	// Device selections
	@PersistValue
	private String setupPosition;

	@PersistValue
	private String setupRotation;

	@PersistValue
	private String setupDeployment;

	@PersistValue
	private String setupFrame;

	@PersistValue
	private String setupSplayPinIndices;
	private Double setupSplayRolloff;

	@PersistValue
	private String setupInputConfig;  

	// Box selections
	@PersistValue
	private List<String> setupBoxTypes = new ArrayList<>();

	@PersistValue
	private List<Integer> setupNumBoxes = new ArrayList<>();

	@PersistValue
	private String setupLibraryId;

	/** Data is deep copied. */
	@PersistValue
	private D4EqOptimiserModel d4EqOptimiser;

	/** Captured input filters snapshot. Always deep-copied. */
	@PersistValue
	private FilterSet inputFilterSet;

	@PersistValue private String description;

	public SliceSnapshot(SliceSnapshotType type, String name) {
		// Both map lists start empty and their setters reject null, so copyDataFrom can always
		// clear and refill them.
		this.optimSourceToFilterSetMap = new ArrayList<>();
		this.elemGroupMap = new ArrayList<>();
		this.type = type;
		setName(name);
	}

	/**
	 * The slice model path argument is not stored. d3LineArray must be non-null, and both filter
	 * and snapshot file paths stay null.
	 */
	public SliceSnapshot(SliceSnapshotType type, String name, D3LineArray d3LineArray,
			String ignoredSliceModelFilePath, String ampStackExportFilePath, String d3OptimExportFilePath) {
		this(type, name);
		this.ampStackExportFilePath = ampStackExportFilePath;
		this.d3OptimExportFilePath = d3OptimExportFilePath;
		this.setupPosition = d3LineArray.getPosition();
		this.setupRotation = d3LineArray.getRotation();
		this.setupDeployment = d3LineArray.getDeploymentName();
		this.setupFrame = d3LineArray.getFrameName();
		this.setupSplayPinIndices = d3LineArray.getSplayPinIndices();
		this.setupInputConfig = d3LineArray.getIInputConfig();
		// Copies the elements into this snapshot's own lists, so later changes to the line array's
		// lists are not reflected here.
		this.setupBoxTypes.addAll(d3LineArray.getBoxTypeNames());
		this.setupNumBoxes.addAll(d3LineArray.getNumBoxes());
	}

	/**
	 * Takes the given name and the USER type; every data field is copied as in copyDataFrom.
	 */
	public SliceSnapshot getUserSnapshotCopy(String snapshotName) {
		final SliceSnapshot userSnapshot = new SliceSnapshot(SliceSnapshotType.USER, snapshotName);
		userSnapshot.copyDataFrom(this);
		return userSnapshot;
	}

	/** Copies all data fields from {@code other} into this snapshot. */
	public void copyDataFrom(SliceSnapshot other) {
		this.ampStackExportFilePath = other.ampStackExportFilePath;
		this.d3OptimExportFilePath = other.d3OptimExportFilePath;
		this.sliceSnapshotFiltersFilePath = other.sliceSnapshotFiltersFilePath;
		this.sliceSnapshotFilePath = other.sliceSnapshotFilePath;
		this.optimSourceToFilterSetMap.clear();
		this.optimSourceToFilterSetMap.addAll(other.optimSourceToFilterSetMap);
		this.elemGroupMap.clear();
		this.elemGroupMap.addAll(other.elemGroupMap);
		this.setupPosition = other.setupPosition;
		this.setupRotation = other.setupRotation;
		this.setupDeployment = other.setupDeployment;
		this.setupFrame = other.setupFrame;
		this.setupSplayPinIndices = other.setupSplayPinIndices;
		this.setupSplayRolloff = other.setupSplayRolloff;
		this.setupInputConfig = other.setupInputConfig;
		this.setupBoxTypes.clear();
		this.setupBoxTypes.addAll(other.setupBoxTypes);
		this.setupNumBoxes.clear();
		this.setupNumBoxes.addAll(other.setupNumBoxes);
		this.setupLibraryId = other.setupLibraryId;
		// A null model stays null rather than being copied.
		this.d4EqOptimiser = other.d4EqOptimiser != null ? new D4EqOptimiserModel(other.d4EqOptimiser) : null;
		this.transientD4SliceModel = other.transientD4SliceModel != null
				? new D4SliceModel(other.transientD4SliceModel) : null;
		this.transientAcoustic2D = other.transientAcoustic2D != null
				? new Acoustic2DModel(other.transientAcoustic2D) : null;
		this.inputFilterSet = InputFilterSetFactory.copyOf(other.inputFilterSet);

		// Rows are cloned, so the copy does not share FIR data with other.
		this.sliceEqFIR = deepCopy(other.sliceEqFIR);
		this.description = other.description;
	}

	public SliceSnapshotType getType() {
		return type;
	}

	public void setAmpStackExportFilePath(String ampStackExportFilePath) {
		this.ampStackExportFilePath = ampStackExportFilePath;
	}

	public String getAmpStackExportFilePath() {
		return this.ampStackExportFilePath;
	}

	public String getSetupPosition() {
		return setupPosition;
	}

	public void setSetupPosition(String setupPosition) {
		this.setupPosition = setupPosition;
	}

	public String getSetupRotation() {
		return setupRotation;
	}

	public void setSetupRotation(String setupRotation) {
		this.setupRotation = setupRotation;
	}

	public String getSetupDeployment() {
		return setupDeployment;
	}

	public void setSetupDeployment(String setupDeployment) {
		this.setupDeployment = setupDeployment;
	}

	public String getSetupFrame() {
		return setupFrame;
	}

	public void setSetupFrame(String setupFrame) {
		this.setupFrame = setupFrame;
	}

	public String getSetupSplayPinIndices() {
		return setupSplayPinIndices;
	}

	public void setSetupSplayPinIndices(String setupSplayPinIndices) {
		this.setupSplayPinIndices = setupSplayPinIndices;
	}

	public Double getSetupSplayRolloff() {
		return setupSplayRolloff;
	}

	public void setSetupSplayRolloff(Double setupSplayRolloff) {
		this.setupSplayRolloff = setupSplayRolloff;
	}

	public String getSetupInputConfig() {
		return setupInputConfig;
	}

	public void setSetupInputConfig(String setupInputConfig) {
		this.setupInputConfig = setupInputConfig;
	}

	/**
	 * Getters return the live lists, so edits through them change the snapshot.
	 */
	public List<String> getSetupBoxTypes() {
		return setupBoxTypes;
	}

	/**
	 * Adopts the caller's list by reference. It must be non-null, because copyDataFrom clears and
	 * refills it.
	 */
	public void setSetupBoxTypes(List<String> setupBoxTypes) {
		this.setupBoxTypes = setupBoxTypes;
	}

	public List<Integer> getSetupNumBoxes() {
		return setupNumBoxes;
	}

	public void setSetupNumBoxes(List<Integer> setupNumBoxes) {
		this.setupNumBoxes = setupNumBoxes;
	}

	public String getSetupLibraryId() {
		return this.setupLibraryId;
	}

	public void setSetupLibraryId(String setupLibraryId) {
		this.setupLibraryId = setupLibraryId;
	}

	public String getD3OptimExportFilePath() {
		return d3OptimExportFilePath;
	}

	public void setD3OptimExportFilePath(String d3OptimExportFilePath) {
		this.d3OptimExportFilePath = d3OptimExportFilePath;
	}

	public String getSliceSnapshotFiltersFilePath() {
		return sliceSnapshotFiltersFilePath;
	}

	public void setSliceSnapshotFiltersFilePath(String sliceSnapshotFiltersFilePath) {
		this.sliceSnapshotFiltersFilePath = sliceSnapshotFiltersFilePath;
	}

	public String getSliceSnapshotFilePath() {
		return sliceSnapshotFilePath;
	}

	public void setSliceSnapshotFilePath(String sliceSnapshotFilePath) {
		this.sliceSnapshotFilePath = sliceSnapshotFilePath;
	}

	/**
	 * Optimiser-source to filter set map.
	 *
	 * Is a list of the filter-sets for each optimiser source. Optimiser sources are
	 * only counted for: XOver1, XOver2, XOver3, XOver4, Main. The index in the list
	 * is equal to the optimiser-source's group number so the original mapping can be
	 * retrieved.
	 *
	 */
	public List<String> getOptimSourceToFilterSetMap() {
		return this.optimSourceToFilterSetMap;
	}

	/**
	 * Optimiser-source to filter set map.
	 *
	 * Is a list of the filter-sets for each optimiser source. Optimiser sources are
	 * only counted for: XOver1, XOver2, XOver3, XOver4, Main. The index in the list
	 * is equal to the optimiser-source's group number so the original mapping can be
	 * retrieved.
	 *
	 */
	public void setOptimSourceToFilterSetMap(List<String> optimSourceToFilterSetMap) {
		// Null is rejected to keep the non-null invariant that copyDataFrom relies on.
		this.optimSourceToFilterSetMap = Objects.requireNonNull(optimSourceToFilterSetMap, "optimSourceToFilterSetMap");
	}

	/**
	 * Element-to-OptimGroup numbers map.
	 *
	 * Maps element IDs to group numbers (integers). Element IDs are the array
	 * indices (0, 1, 2, etc), and the integer values they contains are the group
	 * numbers.
	 */
	public List<Integer> getElemGroupMap() {
		return this.elemGroupMap;
	}

	/**
	 * Element-to-OptimGroup numbers map.
	 *
	 * Maps element IDs to group numbers (integers). Element IDs are the array
	 * indices (0, 1, 2, etc), and the integer values they contains are the group
	 * numbers.
	 */
	public void setElemGroupMap(List<Integer> elemGroupMap) {
		this.elemGroupMap = Objects.requireNonNull(elemGroupMap, "elemGroupMap");
	}

	/** Returns the captured EQ optimiser model (may be {@code null} if not saved). */
	public D4EqOptimiserModel getD4EqOptimiser() {
		return d4EqOptimiser;
	}
	
	/** Set the EQ optimiser model (a deep copy should be supplied by caller). */
	public void setD4EqOptimiser(D4EqOptimiserModel eq) {
		// Stored as given, with no copy made here.
		this.d4EqOptimiser = eq;
	}
	
	public FilterSet getInputFilterSet() {
		return this.inputFilterSet;
	}

	public void setInputFilterSet(FilterSet inputFilterSet) {
		// Copied on the way in, so later edits to the caller's filter set do not reach the
		// snapshot.
		this.inputFilterSet = InputFilterSetFactory.copyOf(inputFilterSet);
	}

	/** Returns optional description text associated with the snapshot (may be {@code null}). */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public D4SliceModel getTransientD4SliceModel() {
		return transientD4SliceModel;
	}

	public void setTransientD4SliceModel(D4SliceModel model) {
		// Stored by reference. Only copyDataFrom makes a copy.
		this.transientD4SliceModel = model;
	}

	public Acoustic2DModel getTransientAcoustic2D() {
		return transientAcoustic2D;
	}

	public void setTransientAcoustic2D(Acoustic2DModel acoustic) {
		this.transientAcoustic2D = acoustic;
	}

	public double[][] getSliceEqFIR() {
		return sliceEqFIR;
	}

	public void setSliceEqFIR(double[][] sliceEqFIR) {
		// Stored and returned by reference, so callers share the array until copyDataFrom copies
		// it.
		this.sliceEqFIR = sliceEqFIR;
	}

	/**
	 * Null input gives null, and null rows stay null. A 2x3 array yields a new outer array holding
	 * two cloned rows of three doubles, none shared with the input.
	 */
	private static double[][] deepCopy(double[][] arr) {
		if (arr == null) return null;
		int rows = arr.length;
		double[][] copy = new double[rows][];
		for (int i = 0; i < rows; ++i) {
			copy[i] = arr[i] != null ? arr[i].clone() : null;
		}
		return copy;
	}
}
