/*
 * Holds the editable state of one speaker setup in a sound-system project: placement, input
 * processing, optimisation results, slice snapshots, splay-solve state and a list of attached
 * devices and mechanical parts. Most setters store the value and then broadcast the old and new
 * values through propertyListeners. The setup also listens to itself. Placement and arrangement
 * events release the splay lock, mark the splay solve stale and clear the active snapshot. A DIRTY
 * status on the slice model's acoustic object also clears the active snapshot. Both reactions
 * pause while that slice model reports a recall in progress. Input gain, delay and inversion live
 * in filters of the input filter set, and their notifications are re-fired as this setup's own
 * properties.
 */
package com.evberen.d3.model.project.soundsystem;

import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.common.model.base.listeners.ContentChangeListener;
import com.evberen.common.model.base.notification.Notification;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.common.model.filters.linea.PhaseFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.forwarders.TreeTreeStructureEventsForwarder;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.LibraryEntity;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class SpeakerSetup extends AbstractEntity implements StructuralEntity, MutableEntity, NamedEntity, LibraryEntity {

	/**
	 * These names are the strings passed to invokePropertyChangedEvent. Listeners, including
	 * arrangementChangedListener below, match on them as plain strings, so renaming one silently
	 * detaches its reaction.
	 */
	public static final String TILT_PROPERTY = "tilt";
	public static final String TURN_PROPERTY = "turn";
	public static final String POSITION_PROPERTY = "position";
	public static final String DEPLOYMENT_PROPERTY = "deployment";
	public static final String LIFT_TYPE_PROPERTY = "liftType";
	public static final String REARRANGED_PROPERTY = "rearranged";
	public static final String BOX_COUNT_CHANGED_PROPERTY = "boxCountChanged";
	public static final String SPLAY_ROLLOFF_PROPERTY = "splayRolloff";
	public static final String SPLAY_SOLVE_STALE_PROPERTY = "splaySolveStale";
	public static final String SPLAY_LOCKED_PROPERTY = "splayLocked";
	public static final String PERSISTED_D4_SLICE_MODEL_PROPERTY = "persistedD4SliceModel";
	public static final String SOLVE_IN_PROGRESS_PROPERTY = "solveInProgress";

	public static final String INPUT_GAIN_PROPERTY = "inputGain";
	public static final String INPUT_DELAY_PROPERTY = "inputDelay";
	public static final String INPUT_INVERTED_PROPERTY = "inputInverted";
	public static final String LIBRARY_ID_PROPERTY = "libraryId";
	public static final String INPUT_FILTER_SET_PROPERTY = "inputFilterSet";

	/** Default splay rolloff value. */
	public static final double SPLAY_ROLLOFF_DEFAULT = 2.0;

	/**
	 * Only stored and broadcast under the name "initialised"; nothing else in this class reads it.
	 */
	private boolean initialised;

	@PersistValue
	private String name;
	/**
	 * Fixed at construction and has no setter, so a setup keeps its speaker type for its whole
	 * life.
	 */
	@PersistValue
	private final SpeakerType type;
	@PersistValue
	private String libraryId;
	/**
	 * Starts as an empty EnumSet. getSpeakerFlags returns this live set, so callers who modify it
	 * change the setup directly. hasSpeakerFlag dereferences it, so it must not be set to null.
	 */
	@PersistValue
	private EnumSet<SpeakerFlag> speakerFlags;

	/**
	 * Child audio devices and mechanical parts in insertion order, or at the index given to add.
	 * Individual calls are synchronized, and getConnectionList copies the list under its lock.
	 */
	private List<AbstractEntity> connectionList;
	/**
	 * The matrix and tfReady are updated independently. setTfMatrix leaves tfReady as it is, and
	 * invokeTfMatrixDirty clears tfReady without touching the matrix.
	 */
	private ComplexMatrix tfMatrix;
	private boolean tfReady;
	/** Nesting depth of composite property changes. */
	private int compositeChangeDepth;
	/** Property name stored for a deferred TF rebuild. */
	private String deferredTfRebuildProperty;
	/**
	 * This and the next three optimisation results are plain storage: their setters fire no events
	 * and keep the references they are given.
	 */
	private String optimFilterContainerXml; // serialized filter container XML
	private String[] optimSourceToFilterSetMap;
	private int[] elemGroupMap;
	private double[][] sliceEqFIR; // [source][coeff]
	private Deployment deployment;
	@PersistValue
	private String limitId;
	@PersistValue
	private Point position;
	@PersistValue
	private double tilt;

	@PersistValue
	private boolean snappedToNearestPickPoint;

	/**
	 * setLiftType maps null to this same default, so the field is never null.
	 */
	@PersistValue
	private LiftType liftType = LiftType.TWO_POINT;

	@PersistValue
	private double turn;

	/**
	 * Created lazily by getInputFilterSet. Whichever set is held here has inputFilterListener
	 * attached.
	 */
	private FilterSet inputFilterSet;

	@PersistValue
	private String matFile;
	@PersistValue
	private int matFileIndex;

	private double[] headroom;
	private boolean disabled;
	private boolean muted;

	private Point centerOfGravity;
	private transient Point trimHeight;
	/**
	 * Its recall flag gates both self-listeners and the tfReady reset in invokeTfMatrixDirty. When
	 * it is null, arrangement events leave the splay and snapshot state untouched.
	 */
	private D4SliceModel persistedD4SliceModel;
	private String curSliceFilePath;
	private String curSliceFiltersFilePath;

	/**
	 * Backed by an ArrayList created in the constructor and handed out only as a read-only view.
	 * Duplicates are not rejected.
	 */
	@PersistValue
	private List<SliceSnapshot> sliceSnapshots;

	@PersistValue
	private String activeSnapshotName;

	@PersistValue
	private double splayRolloff = SPLAY_ROLLOFF_DEFAULT;

	private boolean splaySolveStale = true;

	@PersistValue
	private boolean splayLocked = false;

	private boolean solveInProgress;
	private double meterLevel;

	/**
	 * Kept in a field because each evaluation of a method reference may produce a new object.
	 * Removal in attachInputFilterSet needs the same instance that was added.
	 */
	private final ContentChangeListener inputFilterListener = this::handleInputFilterChanged;
	/** When the acoustic model transitions to DIRTY, invalidate the
	 *  active snapshot.
	 *  Skipped during recall (isRecallInProgress) to avoid wiping
	 *  the activeSnapshotName that recall just set. */
	private final ChangeListener acousticDirtyListener = n -> {
		// Only a change of the "status" property to DIRTY counts. A move to any other status, or a
		// change to any other property, is ignored.
		if (n.isChanged("status")
				&& n.getNewValue() == ComputationStatus.DIRTY
				&& persistedD4SliceModel != null
				&& !persistedD4SliceModel.isRecallInProgress()) {
			invalidateActiveSnapshot();
		}
	};

	/** Invalidate the active snapshot, release the splay lock and mark
	 *  the splay solve stale when the array is moved or its tilt / turn /
	 *  deployment / arrangement / box count changes.
	 *  Skipped when there is no slice model or during recall
	 *  (isRecallInProgress). */
	private final PropertyChangedListener arrangementChangedListener = args -> {
		if (persistedD4SliceModel == null
				|| persistedD4SliceModel.isRecallInProgress()) return;
		// Matching is by property name. Setters that fire under other names, such as liftType,
		// splayRolloff or name, leave the splay and snapshot state alone.
		switch (args.getPropertyName()) {
		case POSITION_PROPERTY:
		case TURN_PROPERTY:
		case TILT_PROPERTY:
		case DEPLOYMENT_PROPERTY:
		case REARRANGED_PROPERTY:
		case BOX_COUNT_CHANGED_PROPERTY:
			// The three calls below fire their own events through the same listeners and re-enter
			// this lambda. Their property names fall outside the switch, so the recursion stops at
			// one level.
			freeSplayLock();
			setSplaySolveStale(true);
			invalidateActiveSnapshot();
			break;
		}
	};

	protected PropertyListeners propertyListeners;
	private TreeStructureListeners treeStructureListeners;
	private TreeTreeStructureEventsForwarder structureForwardingListener;

	/**
	 * The arrangement listener is registered here, so it is active from the very first setter
	 * call. name, position, deployment and the input filter set stay null until set.
	 */
	public SpeakerSetup(long id, String libraryId, SpeakerType type) {
		super(id);

		this.type = type;
		this.libraryId = libraryId;
		this.connectionList = Collections.synchronizedList(new LinkedList<>());
		this.speakerFlags = EnumSet.noneOf(SpeakerFlag.class);
		this.sliceSnapshots = new java.util.ArrayList<>();

		this.propertyListeners = new PropertyListeners(this);
		this.propertyListeners.addEntityChangedListener(arrangementChangedListener);
		this.treeStructureListeners = new TreeStructureListeners(this);
		// The forwarder is handed this setup's structure-listener collection, so structure events
		// from children reach this setup's listeners. The same forwarder instance is attached and
		// detached in processChildAddition and processChildRemoval.
		this.structureForwardingListener = new TreeTreeStructureEventsForwarder(this, treeStructureListeners.getStructureListeners());
	}

	public void setInitialised(boolean initialised) {
		boolean oldValue = this.initialised;
		this.initialised = initialised;
		propertyListeners.invokePropertyChangedEvent("initialised", oldValue, initialised);
	}

	public boolean isInitialised() {
		return initialised;
	}

	/**
	 * Changes no state. Both values are null, so the event works only as a signal under the name
	 * "refreshHeadroom".
	 */
	public void refreshHeadRoom() {
		propertyListeners.invokePropertyChangedEvent("refreshHeadroom", null, null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		propertyListeners.invokePropertyChangedEvent("name", oldValue, name);
	}

	public SpeakerType getType() {
		return type;
	}

	@Override
	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		String oldValue = this.libraryId;
		this.libraryId = libraryId;
		propertyListeners.invokePropertyChangedEvent(LIBRARY_ID_PROPERTY, oldValue, libraryId);
	}

	public EnumSet<SpeakerFlag> getSpeakerFlags() {
		return speakerFlags;
	}

	/**
	 * Replaces the set without firing an event, unlike most setters here.
	 */
	public void setSpeakerFlags(EnumSet<SpeakerFlag> speakerFlags) {
		this.speakerFlags = speakerFlags;
	}

	public boolean hasSpeakerFlag(SpeakerFlag speakerFlag) {
		return speakerFlags.contains(speakerFlag);
	}

	public Deployment getDeployment() {
		return deployment;
	}

	public void setDeployment(Deployment deployment) {
		Deployment oldValue = this.deployment;
		this.deployment = deployment;
		propertyListeners.invokePropertyChangedEvent(DEPLOYMENT_PROPERTY, oldValue, deployment);
	}

	public String getLimitId() {
		return limitId;
	}

	public void setLimitId(String limitId) {
		String oldValue = this.limitId;
		this.limitId = limitId;
		propertyListeners.invokePropertyChangedEvent("limitId", oldValue, limitId);
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		Point oldValue = this.position;
		this.position = position;
		propertyListeners.invokePropertyChangedEvent(POSITION_PROPERTY, oldValue, position);
	}

	public double getTilt() {
		return tilt;
	}

	public void setTilt(double tilt) {
		double oldValue = this.tilt;
		this.tilt = tilt;
		propertyListeners.invokePropertyChangedEvent(TILT_PROPERTY, oldValue, tilt);
	}

	public double getMeterLevel() {
		return meterLevel;
	}

	public void setMeterLevel(double meterLevel) {
		double oldValue = this.meterLevel;
		this.meterLevel = meterLevel;
		propertyListeners.invokePropertyChangedEvent("meterLevel", oldValue, meterLevel);
	}

	public boolean isSnappedToNearestPickPoint() {
		return snappedToNearestPickPoint;
	}

	public void setSnappedToNearestPickPoint(boolean snappedToNearestPickPoint) {
		boolean oldValue = this.snappedToNearestPickPoint;
		// Unlike most setters in this class, this one returns before firing when the value is
		// unchanged.
		if (oldValue == snappedToNearestPickPoint) return;
		this.snappedToNearestPickPoint = snappedToNearestPickPoint;
		propertyListeners.invokePropertyChangedEvent("snappedToNearestPickPoint", oldValue, snappedToNearestPickPoint);
	}

	public LiftType getLiftType() {
		return liftType;
	}

	public void setLiftType(LiftType liftType) {
		LiftType oldValue = this.liftType;
		// The event reports the stored value, not the argument. For example, setLiftType(null) on
		// a setup that is already TWO_POINT fires TWO_POINT to TWO_POINT.
		this.liftType = liftType == null ? LiftType.TWO_POINT : liftType;
		propertyListeners.invokePropertyChangedEvent(LIFT_TYPE_PROPERTY, oldValue, this.liftType);
	}

	public double getTurn() {
		return turn;
	}

	public void setTurn(double turn) {
		double oldValue = this.turn;
		this.turn = turn;
		propertyListeners.invokePropertyChangedEvent(TURN_PROPERTY, oldValue, turn);
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		boolean oldValue = this.disabled;
		this.disabled = disabled;
		propertyListeners.invokePropertyChangedEvent("disabled", oldValue, disabled);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		boolean oldValue = this.muted;
		this.muted = muted;
		propertyListeners.invokePropertyChangedEvent("muted", oldValue, muted);
	}

	public FilterSet getInputFilterSet() {
		// Lazy creation attaches the listener but fires no event. Every input gain, delay or
		// inversion accessor can therefore create the default set silently.
		if(inputFilterSet == null) {
			attachInputFilterSet(InputFilterSetFactory.create());
		}
		return inputFilterSet;
	}

	public void setInputFilterSet(FilterSet inputFilterSet) {
		// Setting null detaches the old set silently, and the next getter then builds a fresh
		// default set. A non-null set fires four events: the set itself, then the gain, delay and
		// inversion read from it with null old values. Those reads use the first GAIN, DELAY and
		// PHASE filters, so the set is expected to hold one of each.
		FilterSet oldValue = attachInputFilterSet(inputFilterSet);

		if (inputFilterSet != null) {
			propertyListeners.invokePropertyChangedEvent(INPUT_FILTER_SET_PROPERTY, oldValue, inputFilterSet);
			propertyListeners.invokePropertyChangedEvent(INPUT_GAIN_PROPERTY, null, getInputGain());
			propertyListeners.invokePropertyChangedEvent(INPUT_DELAY_PROPERTY, null, getInputDelay());
			propertyListeners.invokePropertyChangedEvent(INPUT_INVERTED_PROPERTY, null, isInputInverted());
		}
	}

	private FilterSet attachInputFilterSet(FilterSet inputFilterSet) {
		FilterSet oldValue = this.inputFilterSet;
		// Detaching first means a replaced set stops forwarding its filter changes to this setup.
		// The previous set is returned so callers can report it as the event's old value.
		if(oldValue != null) {
			oldValue.removeListener(inputFilterListener);
		}
		this.inputFilterSet = inputFilterSet;
		if(inputFilterSet != null) {
			inputFilterSet.addListener(inputFilterListener);
		}
		return oldValue;
	}

	private GainFilter getInputGainFilter() {
		// The cast assumes a filter found under LineaFilterType.GAIN is a GainFilter. The delay
		// and phase lookups below make the same assumption.
		return (GainFilter)getInputFilterSet().getFirstFilter(LineaFilterType.GAIN);
	}

	private DelayFilter getInputDelayFilter(){
		return (DelayFilter)getInputFilterSet().getFirstFilter(LineaFilterType.DELAY);
	}

	private PhaseFilter getInputPhaseFilter(){
		return (PhaseFilter)getInputFilterSet().getFirstFilter(LineaFilterType.PHASE);
	}

	public double getInputGain(){
		return getInputGainFilter().getGain();
	}

	public void setInputGain(double inputGain){
		// Fires no event here. The inputGain event arrives through handleInputFilterChanged when
		// the filter notifies its listeners. The same holds for delay and inversion.
		getInputGainFilter().setGain(inputGain);
	}

	public double getInputDelay(){
		return getInputDelayFilter().getTime();
	}

	public void setInputDelay(double inputDelay){
		getInputDelayFilter().setTime(inputDelay);
	}

	public boolean isInputInverted(){
		return getInputPhaseFilter().isInverted();
	}

	public void setInputInverted(boolean inputInverted){
		getInputPhaseFilter().setInverted(inputInverted);
	}

	private void handleInputFilterChanged(Notification notification) {
		Object notifier = notification.getNotifier();
		String property = notification.getPropertyName();

		// Objects.equals treats two nulls as equal, so notifications that report no actual change,
		// including null to null, are dropped.
		if(Objects.equals(notification.getOldValue(), notification.getNewValue())) {
			return;
		}

		// The notifier is compared by identity with the first filter of each type. For example, a
		// GAIN-parameter change from -3 to 0 on that gain filter is re-fired as inputGain from -3
		// to 0. The same change on a second gain filter falls through to the inputFilterSet
		// branch.
		if(notifier == getInputGainFilter() && LineaFilterParameter.GAIN.getModelProperty().equals(property)) {
			propertyListeners.invokePropertyChangedEvent(INPUT_GAIN_PROPERTY, notification.getOldValue(), notification.getNewValue());
		} else if(notifier == getInputDelayFilter() && LineaFilterParameter.TIME.getModelProperty().equals(property)) {
			propertyListeners.invokePropertyChangedEvent(INPUT_DELAY_PROPERTY, notification.getOldValue(), notification.getNewValue());
		} else if(notifier == getInputPhaseFilter() && LineaFilterParameter.INVERTED.getModelProperty().equals(property)) {
			propertyListeners.invokePropertyChangedEvent(INPUT_INVERTED_PROPERTY, notification.getOldValue(), notification.getNewValue());
		} else {
			// Any other filter or parameter change is re-fired as inputFilterSet, with the
			// notification's raw old and new values.
			propertyListeners.invokePropertyChangedEvent(INPUT_FILTER_SET_PROPERTY, notification.getOldValue(), notification.getNewValue());
		}
	}

	public ComplexMatrix getTfMatrix() {
		return tfMatrix;
	}

	public void setTfMatrix(ComplexMatrix tfMatrix) {
		ComplexMatrix oldMatrix = this.tfMatrix;
		this.tfMatrix = tfMatrix;
		// Fires even when the same matrix is set again, and leaves tfReady untouched.
		propertyListeners.invokePropertyChangedEvent("tfMatrix", oldMatrix, tfMatrix);
	}

	/** Serialized filter container XML from the last TF optimisation. */
	public String getOptimFilterContainerXml() {
		return optimFilterContainerXml;
	}

	public void setOptimFilterContainerXml(String xml) {
		this.optimFilterContainerXml = xml;
	}

	/** Source→filter set mapping from the last TF optimisation. */
	public String[] getOptimSourceToFilterSetMap() { return optimSourceToFilterSetMap; }
	public void setOptimSourceToFilterSetMap(String[] map) { this.optimSourceToFilterSetMap = map; }

	/** Element group mapping from the last TF optimisation. */
	public int[] getElemGroupMap() { return elemGroupMap; }
	public void setElemGroupMap(int[] map) { this.elemGroupMap = map; }

	/** Slice EQ filters as raw FIR [source][coeff]. */
	public double[][] getSliceEqFIR() { return sliceEqFIR; }
	public void setSliceEqFIR(double[][] fir) { this.sliceEqFIR = fir; }

	public double[] getHeadroom() {
		return headroom;
	}

	public void setHeadroom(double[] headroom) {
		double[] oldValue = this.headroom;
		this.headroom = headroom;
		propertyListeners.invokePropertyChangedEvent("headroom", oldValue, headroom);
	}

	public Point getCenterOfGravity() {
		return centerOfGravity;
	}

	public void setCenterOfGravity(Point centerOfGravity) {
		Point oldValue = this.centerOfGravity;
		this.centerOfGravity = centerOfGravity;
		propertyListeners.invokePropertyChangedEvent("centerOfGravity", oldValue, centerOfGravity);
	}

	public Point getTrimHeight() {
		return trimHeight;
	}

	public void setTrimHeight(Point trimHeight) {
		Point oldValue = this.trimHeight;
		this.trimHeight = trimHeight;
		propertyListeners.invokePropertyChangedEvent("trimHeight", oldValue, trimHeight);
	}

	public D4SliceModel getPersistedD4SliceModel() {
		return this.persistedD4SliceModel;
	}

	public void setPersistedD4SliceModel(D4SliceModel persistedD4SliceModel) {
		// The listener moves from the old model's acoustic object to the new one. A model without
		// an acoustic object gets no listener, so its DIRTY transitions do not clear the active
		// snapshot.
		if (this.persistedD4SliceModel != null
				&& this.persistedD4SliceModel.getAcoustic2D() != null) {
			this.persistedD4SliceModel.getAcoustic2D()
					.removeListener(acousticDirtyListener);
		}
		D4SliceModel oldValue = this.persistedD4SliceModel;
		this.persistedD4SliceModel = persistedD4SliceModel;
		if (persistedD4SliceModel != null
				&& persistedD4SliceModel.getAcoustic2D() != null) {
			persistedD4SliceModel.getAcoustic2D()
					.addListener(acousticDirtyListener);
		}
		// Fired last, after the listener swap, so handlers already see the new model wired up.
		propertyListeners.invokePropertyChangedEvent(PERSISTED_D4_SLICE_MODEL_PROPERTY, oldValue, persistedD4SliceModel);
	}

	public String getCurSliceFilePath() {
		return this.curSliceFilePath;
	}

	public void setCurSliceFilePath(String curSliceFilePath) {
		this.curSliceFilePath = curSliceFilePath;
	}

	public String getCurSliceFiltersFilePath() {
		return this.curSliceFiltersFilePath;
	}

	public void setCurSliceFiltersFilePath(String curSliceFiltersFilePath) {
		this.curSliceFiltersFilePath = curSliceFiltersFilePath;
	}

	/* ========== Slice snapshot collection ========== */

	public void addSliceSnapshot(SliceSnapshot snapshot) {
		// The event carries only the added snapshot as its new value, not the index or the list.
		sliceSnapshots.add(snapshot);
		propertyListeners.invokePropertyChangedEvent("sliceSnapshots", null, snapshot);
	}

	/** Add at a specific index. */
	public void addSliceSnapshot(int index, SliceSnapshot snapshot) {
		sliceSnapshots.add(index, snapshot);
		propertyListeners.invokePropertyChangedEvent("sliceSnapshots", null, snapshot);
	}

	public void removeSliceSnapshot(SliceSnapshot snapshot) {
		// ArrayList.remove drops the first equal element only. The event fires even when the
		// snapshot was not in the list.
		sliceSnapshots.remove(snapshot);
		propertyListeners.invokePropertyChangedEvent("sliceSnapshots", snapshot, null);
	}

	public void moveSliceSnapshot(SliceSnapshot snapshot, int toIndex) {
		int fromIndex = sliceSnapshots.indexOf(snapshot);
		// toIndex is the final position after the move, and it is checked against the size before
		// removal. For example, moving A in [A,B,C] to 2 removes it to give [B,C], then inserts it
		// to give [B,C,A].
		if (fromIndex < 0 || fromIndex == toIndex || toIndex < 0 || toIndex >= sliceSnapshots.size()) return;
		sliceSnapshots.remove(fromIndex);
		sliceSnapshots.add(toIndex, snapshot);
		// Old and new values are the same snapshot, so listeners must not filter this event on a
		// value difference.
		propertyListeners.invokePropertyChangedEvent("sliceSnapshots", snapshot, snapshot);
	}

	public List<SliceSnapshot> getSliceSnapshots() {
		// A read-only view, not a copy, so it reflects later additions, removals and moves.
		return java.util.Collections.unmodifiableList(sliceSnapshots);
	}

	public String getActiveSnapshotName() {
		return activeSnapshotName;
	}

	public void setActiveSnapshotName(String activeSnapshotName) {
		String oldValue = this.activeSnapshotName;
		this.activeSnapshotName = activeSnapshotName;
		// Fires even when the name is unchanged.
		propertyListeners.invokePropertyChangedEvent("activeSnapshotName", oldValue, activeSnapshotName);
	}

	/** Clears the active snapshot name, if one is set. */
	private void invalidateActiveSnapshot() {
		// The guard avoids firing a null-to-null event every time the arrangement changes after
		// the snapshot has already been cleared.
		if (activeSnapshotName != null) {
			setActiveSnapshotName(null);
		}
	}

	/** Releases the splay lock, if it is set. */
	private void freeSplayLock() {
		// The guard avoids a false-to-false splayLocked event when the lock is already free.
		if (splayLocked) {
			setSplayLocked(false);
		}
	}

	/* ========== Per-speaker splay optimisation state ========== */

	public double getSplayRolloff() {
		return splayRolloff;
	}

	public void setSplayRolloff(double splayRolloff) {
		double oldValue = this.splayRolloff;
		this.splayRolloff = splayRolloff;
		propertyListeners.invokePropertyChangedEvent(SPLAY_ROLLOFF_PROPERTY, oldValue, splayRolloff);
	}

	public boolean isSplaySolveStale() {
		return splaySolveStale;
	}

	public void setSplaySolveStale(boolean splaySolveStale) {
		boolean oldValue = this.splaySolveStale;
		// Fires on every call, including the repeated true-to-true calls made by the arrangement
		// listener.
		this.splaySolveStale = splaySolveStale;
		propertyListeners.invokePropertyChangedEvent(SPLAY_SOLVE_STALE_PROPERTY, oldValue, splaySolveStale);
	}

	public boolean isSplayLocked() {
		return splayLocked;
	}

	public void setSplayLocked(boolean splayLocked) {
		boolean oldValue = this.splayLocked;
		this.splayLocked = splayLocked;
		propertyListeners.invokePropertyChangedEvent(SPLAY_LOCKED_PROPERTY, oldValue, splayLocked);
	}

	public boolean isSolveInProgress() {
		return solveInProgress;
	}

	public void setSolveInProgress(boolean solveInProgress) {
		boolean oldValue = this.solveInProgress;
		this.solveInProgress = solveInProgress;
		propertyListeners.invokePropertyChangedEvent(SOLVE_IN_PROGRESS_PROPERTY, oldValue, solveInProgress);
	}

	public String getMatFile() {
		return matFile;
	}

	public void setMatFile(String matFile) {
		String oldValue = this.matFile;
		this.matFile = matFile;
		propertyListeners.invokePropertyChangedEvent("matFile", oldValue, matFile);
	}

	public int getMatFileIndex() {
		return matFileIndex;
	}

	public void setMatFileIndex(int matFileIndex) {
		int oldValue = this.matFileIndex;
		this.matFileIndex = matFileIndex;
		propertyListeners.invokePropertyChangedEvent("matFileIndex", oldValue, matFileIndex);
	}

	/** Returns {@code true} while a composite change is in progress. */
	public boolean isCompositeChangeInProgress() {
		// Begin and end calls are expected to pair. For example, begin, begin, end returns false,
		// the next end returns true, and an extra end stays at zero and returns true again.
		return compositeChangeDepth > 0;
	}

	/** Enter composite mode, increasing the nesting depth. */
	public void beginCompositeChange() {
		compositeChangeDepth++;
	}

	/** Exit composite mode. Returns {@code true} when the depth
	 *  is 0 afterwards, i.e. no composite change remains open. */
	public boolean endCompositeChange() {
		if (compositeChangeDepth > 0) {
			compositeChangeDepth--;
		}
		return compositeChangeDepth == 0;
	}

	/** The property name stashed for the deferred TF rebuild. */
	public String getDeferredTfRebuildProperty() {
		return deferredTfRebuildProperty;
	}

	public void setDeferredTfRebuildProperty(String property) {
		// Plain storage with no event; nothing in this class reads the value.
		this.deferredTfRebuildProperty = property;
	}

	/** Returns {@code true} when a transfer function matrix is available. */
	public boolean isTFReady() {
		return tfReady;
	}

	/** Sets the TF-ready flag and notifies listeners when the
	 *  state actually changes. */
	public void setTFReady(boolean tfReady) {
		// The early return means listeners see tfReady events only on real transitions.
		if (this.tfReady == tfReady) return;
		boolean oldValue = this.tfReady;
		this.tfReady = tfReady;
		propertyListeners.invokePropertyChangedEvent("tfReady", oldValue, tfReady);
	}

	public List<AbstractEntity> getConnectionList() {
		// Copying a synchronized list iterates it, so the copy runs under the list's own lock. The
		// returned copy does not track later additions or removals.
		synchronized (connectionList) {
			return new LinkedList<AbstractEntity>(connectionList);
		}
	}

	/**
	 * Children must be audio devices or mechanical parts. With an index, List.add throws for an
	 * index outside 0..size before any listener is attached or event fired.
	 */
	public void add(AbstractAudioDevice entity) {
		connectionList.add(entity);
		processChildAddition(entity);
	}

	public void add(AbstractAudioDevice entity, int indexPosition) {
		connectionList.add(indexPosition, entity);
		processChildAddition(entity);
	}

	public void add(AbstractMechanicalPart entity) {
		connectionList.add(entity);
		processChildAddition(entity);
	}

	public void add(AbstractMechanicalPart entity, int indexPosition) {
		connectionList.add(indexPosition, entity);
		processChildAddition(entity);
	}

	private void processChildAddition(AbstractEntity entity) {
		// The forwarder is attached before the child-added event fires, so handlers of that event
		// already receive the child's own structure events.
		if(entity instanceof StructuralEntity) {
			((StructuralEntity)entity).addStructureListener(structureForwardingListener);
		}
		treeStructureListeners.invokeChildAddedEvent(entity);
	}

	public void remove(AbstractAudioDevice entity) {
		// List.remove drops the first equal entry. The child-removed event fires even if the
		// entity was not present.
		connectionList.remove(entity);
		processChildRemoval(entity);
	}

	public void remove(AbstractMechanicalPart entity) {
		connectionList.remove(entity);
		processChildRemoval(entity);
	}

	private void processChildRemoval(AbstractEntity entity) {
		if(entity instanceof StructuralEntity) {
			((StructuralEntity)entity).removeStructureListener(structureForwardingListener);
		}
		treeStructureListeners.invokeChildRemovedEvent(entity);
	}

	@Override
	public void addStructureListener(TreeStructureChangedListener l) {
		treeStructureListeners.addStructureListener(l);
	}

	@Override
	public void removeStructureListener(TreeStructureChangedListener l) {
		treeStructureListeners.removeStructureListener(l);
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener l) {
		propertyListeners.addEntityChangedListener(l);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener l) {
		propertyListeners.removeEntityChangedListener(l);
	}

	public void invokeTfMatrixDirty() {
		// During a recall tfReady is kept as it is, but the tfMatrixDirty event below still fires
		// on every call.
		if (persistedD4SliceModel == null || !persistedD4SliceModel.isRecallInProgress()) {
			setTFReady(false);
		}
		propertyListeners.invokePropertyChangedEvent("tfMatrixDirty", false, true);
	}

	public void invokeRearranged() {
		// Besides notifying outside listeners, this event hits arrangementChangedListener. It
		// frees the splay lock, marks the solve stale and clears the active snapshot unless a
		// recall is running.
		propertyListeners.invokePropertyChangedEvent(REARRANGED_PROPERTY, false, true);
	}

	public void invokeSoloed(boolean soloed) {
		// The old value is always false, so the event reports only the given flag.
		propertyListeners.invokePropertyChangedEvent("soloed", false, soloed);
	}

	public void invokeUnsoloed(boolean soloed) {
		propertyListeners.invokePropertyChangedEvent("unsoloed", false, soloed);
	}

	/**
	 * Fires a {@link #BOX_COUNT_CHANGED_PROPERTY} event.
	 */
	public void invokeBoxCountChanged(boolean added) {
		// The flag is passed as the new value. Whichever way it is set, the arrangement listener
		// resets the splay and snapshot state.
		propertyListeners.invokePropertyChangedEvent(BOX_COUNT_CHANGED_PROPERTY, false, added);
	}
}
