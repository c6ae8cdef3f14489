/*
 * Holds one slice's design state as observable properties for D4 acoustic work. Most setters
 * follow one pattern: keep the old value, store the new one, then call notifySet with the matching
 * PROP_ constant so listeners get both values. List properties are copied on set and handed out as
 * read-only views. The copy constructor rebuilds mutable sub-models through their own copy
 * constructors but shares Position2D values and list elements by reference. turnAngle and the flag
 * fields change without any notification, and the transient fields are left out of both Java
 * serialization and the copy constructor.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.NamedMAObject;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-slice data model for D4 acoustic design.
 *
 * <p>Stores the data for a single slice: geometry definitions, user-drawn section,
 * bounding box, receiver section and points, optimiser configuration, and reference
 * position settings.
 */
public class D4SliceModel extends NamedMAObject {

    /**
     * Each constant is the property name passed to notifySet, so a listener can tell which field
     * changed; each string matches the name of its field.
     */
    public static final String PROP_SECTION_PLANE = "sectionPlane";
    public static final String PROP_BOUNDING_BOX = "boundingBox";
    public static final String PROP_SOURCE_POSITION = "sourcePosition";
    public static final String PROP_SLICE_ORIGIN = "sliceOrigin";
    public static final String PROP_INITIAL_USER_VERTEX = "initialUserVertex";
    public static final String PROP_SLICE_SECTION = "sliceSection";
    public static final String PROP_ARRAY_GEOMETRY_2D = "arrayGeometry2D";
    public static final String PROP_AIMING_LINES = "aimingLines";
    public static final String PROP_USER_SECTION = "userSection";
    public static final String PROP_RECEIVER_SECTION = "receiverSection";
    public static final String PROP_RECEIVER_POINTS = "receiverPoints";
    public static final String PROP_START_COVERAGE_EXTENT_POSITION = "startCoverageExtentPosition";
    public static final String PROP_STOP_COVERAGE_EXTENT_POSITION = "stopCoverageExtentPosition";
    public static final String PROP_REFERENCE_POSITION = "referencePosition";
    public static final String PROP_EQ_OPTIMISER = "eqOptimiser";
    public static final String PROP_ACOUSTIC_2D = "acoustic2D";
    public static final String PROP_TRIM_HEIGHT_POSITION = "trimHeightPosition";

    /** The plane defining this section's cutting plane. */
    private SectionPlane sectionPlane;

    /** Axis-aligned bounding box of the projectable area. */
    private BoundingBox boundingBox;

    /** Source position. */
    private Position2D sourcePosition;

    /** Slice-local origin. */
    private Position2D sliceOrigin;

    /** First user-drawn vertex. */
    private Position2D initialUserVertex;

    /** Line segments forming the slice section outline. */
    private List<LineSegment2D> sliceSection;

    /** 2D projection of the array geometry onto this slice's plane. */
    private ArrayGeometry2D arrayGeometry2D;

    /** Aiming lines from each cabinet to its target point. */
    private List<AimingLine> aimingLines;

    /** User-drawn section. */
    private UserSection userSection;

    /** Coverage extent region for receiver point placement. */
    private ReceiverSection receiverSection;

    /** Drawn receiver points; may be {@code null}. */
    private List<D4ReceiverPoint> receiverPoints;

    /** Start coverage extent position. */
    private Position2D startCoverageExtentPosition;

    /** Stop coverage extent position. */
    private Position2D stopCoverageExtentPosition;

    /** Reference position for normalization. */
    private ReferencePosition referencePosition;

    /** Configuration for the EQ optimiser. */
    private D4EqOptimiserModel eqOptimiser;

    /** Acoustic 2D data for this slice. */
    private Acoustic2DModel acoustic2D;

    /** Position defining the trim height. */
    private transient Position2D trimHeightPosition;

    /** Transient flag: set while state is being recalled. */
    private transient boolean recallInProgress;

    /** Snap new vertices to existing venue geometry. */
    private transient boolean snapToVenue = true;

    /** Snap to existing line segments. */
    private transient boolean snapToLines = false;

    /** Turn angle in degrees for this slice. */
    private double turnAngle;

    /** Creates an empty slice model with default sub-models. */
    public D4SliceModel() {
        // Only these six fields start non-null; sectionPlane, every Position2D field, userSection,
        // receiverSection, receiverPoints and referencePosition stay null until a setter assigns
        // them, so callers must null-check them.
        this.boundingBox = new BoundingBox();
        this.sliceSection = new ArrayList<>();
        this.arrayGeometry2D = new ArrayGeometry2D();
        this.aimingLines = new ArrayList<>();
        this.eqOptimiser = new D4EqOptimiserModel();
        this.acoustic2D = new Acoustic2DModel();
    }

    /**
     * Creates an empty slice model with the given name.
     *
     * @param name the slice name
     */
    public D4SliceModel(String name) {
        // this() runs first so every default sub-model already exists when the name is applied.
        this();
        setName(name);
    }

    /**
     * Copy constructor; creates a deep copy of the given slice model.
     *
     * @param original the slice model to copy
     */
    public D4SliceModel(D4SliceModel original) {
        // this() builds default sub-models that the lines below mostly replace; it still matters
        // because it gives the transient snap flags their field defaults.
        this();
        setName(original.getName());
        // Nullable sub-models are copied only when present, so a null on the original stays null
        // on the copy instead of causing a NullPointerException in a copy constructor.
        if (original.sectionPlane != null) {
            this.sectionPlane = new SectionPlane(original.sectionPlane);
        }
        // No null guard here: the original's bounding box must be non-null, because the
        // BoundingBox copy constructor reads its fields directly.
        this.boundingBox = new BoundingBox(original.boundingBox);
        // Position2D values are shared by reference, not copied, so the copy and the original
        // point at the same position objects.
        this.sourcePosition = original.sourcePosition;
        this.sliceOrigin = original.sliceOrigin;
        this.initialUserVertex = original.initialUserVertex;
        // A new list keeps later setSliceSection calls separate, while the LineSegment2D elements,
        // final classes with final fields, are shared.
        this.sliceSection = new ArrayList<>(original.sliceSection);
        this.arrayGeometry2D = new ArrayGeometry2D(original.arrayGeometry2D);
        // Same treatment as the slice section: a new list holding the same immutable AimingLine
        // instances.
        this.aimingLines = new ArrayList<>(original.aimingLines);
        if (original.userSection != null) {
            this.userSection = new UserSection(original.userSection);
        }
        if (original.receiverSection != null) {
            this.receiverSection = new ReceiverSection(original.receiverSection);
        }
        // The null-versus-empty distinction is kept. Each point is copied, so editing a point in
        // the copy fires no events on the original's listeners and does not change its
        // coordinates.
        if (original.receiverPoints != null) {
            this.receiverPoints = new ArrayList<>();
            for (D4ReceiverPoint rp : original.receiverPoints) {
                this.receiverPoints.add(new D4ReceiverPoint(rp));
            }
        }
        // Like the other Position2D fields, both coverage extent positions are shared rather than
        // copied.
        this.startCoverageExtentPosition = original.startCoverageExtentPosition;
        this.stopCoverageExtentPosition = original.stopCoverageExtentPosition;
        if (original.referencePosition != null) {
            this.referencePosition = new ReferencePosition(original.referencePosition);
        }
        // The EQ optimiser and acoustic model are copied without a null check, so both must be
        // non-null on the original.
        this.eqOptimiser = new D4EqOptimiserModel(original.eqOptimiser);
        this.acoustic2D = new Acoustic2DModel(original.acoustic2D);
        // turnAngle is the last copied value; trimHeightPosition, recallInProgress and both snap
        // flags are not copied, so the copy starts with null, false, true and false.
        this.turnAngle = original.turnAngle;
    }

    // ==================== Section Plane ====================

    public SectionPlane getSectionPlane() {
        return sectionPlane;
    }

    /**
     * The old value is read before the field is overwritten so notifySet receives both; every
     * notifying setter below repeats this order.
     */
    public void setSectionPlane(SectionPlane sectionPlane) {
        SectionPlane old = this.sectionPlane;
        this.sectionPlane = sectionPlane;
        notifySet(PROP_SECTION_PLANE, old, sectionPlane);
    }

    // ==================== Bounding Box ====================

    public BoundingBox getBoundingBox() {
        // Returns the live object, so edits through its setters notify the BoundingBox's own
        // listeners with minX/maxX/minZ/maxZ, not this slice with PROP_BOUNDING_BOX.
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        BoundingBox old = this.boundingBox;
        this.boundingBox = boundingBox;
        notifySet(PROP_BOUNDING_BOX, old, boundingBox);
    }

    // ==================== Source Position ====================

    public Position2D getSourcePosition() {
        return sourcePosition;
    }

    public void setSourcePosition(Position2D sourcePosition) {
        Position2D old = this.sourcePosition;
        this.sourcePosition = sourcePosition;
        notifySet(PROP_SOURCE_POSITION, old, sourcePosition);
    }

    // ==================== Slice Origin ====================

    public Position2D getSliceOrigin() {
        return sliceOrigin;
    }

    public void setSliceOrigin(Position2D sliceOrigin) {
        Position2D old = this.sliceOrigin;
        this.sliceOrigin = sliceOrigin;
        notifySet(PROP_SLICE_ORIGIN, old, sliceOrigin);
    }

    // ==================== Initial User Vertex ====================

    public Position2D getInitialUserVertex() {
        return initialUserVertex;
    }

    public void setInitialUserVertex(Position2D initialUserVertex) {
        Position2D old = this.initialUserVertex;
        this.initialUserVertex = initialUserVertex;
        notifySet(PROP_INITIAL_USER_VERTEX, old, initialUserVertex);
    }

    // ==================== Slice Section ====================

    public List<LineSegment2D> getSliceSection() {
        // The view wraps the list current at call time; since setSliceSection swaps in a new list,
        // a view taken earlier keeps showing the old segments.
        return Collections.unmodifiableList(sliceSection);
    }

    public void setSliceSection(List<LineSegment2D> sliceSection) {
        List<LineSegment2D> old = this.sliceSection;
        // The argument is copied, so later changes to the caller's list do not leak in; a null
        // argument throws from the ArrayList constructor. The event carries the old list and the
        // stored copy.
        this.sliceSection = new ArrayList<>(sliceSection);
        notifySet(PROP_SLICE_SECTION, old, this.sliceSection);
    }

    // ==================== Array Geometry 2D ====================

    public ArrayGeometry2D getArrayGeometry2D() {
        return arrayGeometry2D;
    }

    public void setArrayGeometry2D(ArrayGeometry2D arrayGeometry2D) {
        ArrayGeometry2D old = this.arrayGeometry2D;
        this.arrayGeometry2D = arrayGeometry2D;
        notifySet(PROP_ARRAY_GEOMETRY_2D, old, arrayGeometry2D);
    }

    // ==================== Aiming Lines ====================

    public List<AimingLine> getAimingLines() {
        // As with the slice section, this view stays tied to the list present when it was taken.
        return Collections.unmodifiableList(aimingLines);
    }

    public void setAimingLines(List<AimingLine> aimingLines) {
        List<AimingLine> old = this.aimingLines;
        // Same copy rule as setSliceSection: a null list throws, and the event's new value is the
        // stored copy rather than the argument.
        this.aimingLines = new ArrayList<>(aimingLines);
        notifySet(PROP_AIMING_LINES, old, this.aimingLines);
    }

    // ==================== User Section ====================

    public UserSection getUserSection() {
        return userSection;
    }

    public void setUserSection(UserSection userSection) {
        UserSection old = this.userSection;
        this.userSection = userSection;
        notifySet(PROP_USER_SECTION, old, userSection);
    }

    // ==================== Receiver Section ====================

    public ReceiverSection getReceiverSection() {
        return receiverSection;
    }

    public void setReceiverSection(ReceiverSection receiverSection) {
        ReceiverSection old = this.receiverSection;
        this.receiverSection = receiverSection;
        notifySet(PROP_RECEIVER_SECTION, old, receiverSection);
    }

    // ==================== Receiver Points ====================

    public List<D4ReceiverPoint> getReceiverPoints() {
        // Returns null when no points list has been set, which is distinct from an empty list, so
        // callers must check for null before iterating.
        return receiverPoints != null ? Collections.unmodifiableList(receiverPoints) : null;
    }

    public void setReceiverPoints(List<D4ReceiverPoint> receiverPoints) {
        List<D4ReceiverPoint> old = this.receiverPoints;
        // Unlike the other list setters, null is accepted here and clears the points; any other
        // list is copied, while the D4ReceiverPoint objects themselves are shared with the caller.
        this.receiverPoints = receiverPoints != null ? new ArrayList<>(receiverPoints) : null;
        notifySet(PROP_RECEIVER_POINTS, old, this.receiverPoints);
    }

    // ==================== Coverage Extent Positions ====================

    public Position2D getStartCoverageExtentPosition() {
        return startCoverageExtentPosition;
    }

    public void setStartCoverageExtentPosition(Position2D startCoverageExtentPosition) {
        Position2D old = this.startCoverageExtentPosition;
        this.startCoverageExtentPosition = startCoverageExtentPosition;
        notifySet(PROP_START_COVERAGE_EXTENT_POSITION, old, startCoverageExtentPosition);
    }

    public Position2D getStopCoverageExtentPosition() {
        return stopCoverageExtentPosition;
    }

    public void setStopCoverageExtentPosition(Position2D stopCoverageExtentPosition) {
        Position2D old = this.stopCoverageExtentPosition;
        this.stopCoverageExtentPosition = stopCoverageExtentPosition;
        notifySet(PROP_STOP_COVERAGE_EXTENT_POSITION, old, stopCoverageExtentPosition);
    }

    // ==================== Trim Height ====================

    public Position2D getTrimHeightPosition() {
        // The trim height is transient, so it is not carried by Java serialization or by the copy
        // constructor.
        return trimHeightPosition;
    }

    public void setTrimHeightPosition(Position2D trimHeightPosition) {
        Position2D old = this.trimHeightPosition;
        this.trimHeightPosition = trimHeightPosition;
        notifySet(PROP_TRIM_HEIGHT_POSITION, old, trimHeightPosition);
    }

    // ==================== Reference Position ====================

    public ReferencePosition getReferencePosition() {
        return referencePosition;
    }

    public void setReferencePosition(ReferencePosition referencePosition) {
        ReferencePosition old = this.referencePosition;
        this.referencePosition = referencePosition;
        notifySet(PROP_REFERENCE_POSITION, old, referencePosition);
    }

    // ==================== EQ Optimiser ====================

    public D4EqOptimiserModel getEqOptimiser() {
        return eqOptimiser;
    }

    public void setEqOptimiser(D4EqOptimiserModel eqOptimiser) {
        D4EqOptimiserModel old = this.eqOptimiser;
        this.eqOptimiser = eqOptimiser;
        notifySet(PROP_EQ_OPTIMISER, old, eqOptimiser);
    }

    // ==================== Acoustic 2D ====================

    public Acoustic2DModel getAcoustic2D() {
        return acoustic2D;
    }

    public void setAcoustic2D(Acoustic2DModel acoustic2D) {
        Acoustic2DModel old = this.acoustic2D;
        this.acoustic2D = acoustic2D;
        notifySet(PROP_ACOUSTIC_2D, old, acoustic2D);
    }

    // ==================== Turn Angle ====================

    public double getTurnAngle() { return turnAngle; }
    /**
     * Only plain assignment: no notifySet call, so listeners are not told when the turn angle
     * changes.
     */
    public void setTurnAngle(double turnAngle) { this.turnAngle = turnAngle; }

    // ==================== Transient Flags ====================

    public boolean isRecallInProgress() {
        return recallInProgress;
    }

    /**
     * A plain flag with no notification; this class stores it but never reads it itself.
     */
    public void setRecallInProgress(boolean recallInProgress) {
        this.recallInProgress = recallInProgress;
    }

    public boolean isSnapToVenue() {
        return snapToVenue;
    }

    /**
     * Defaults to true on each new instance, and copies built by the copy constructor get that
     * default as well.
     */
    public void setSnapToVenue(boolean snapToVenue) {
        this.snapToVenue = snapToVenue;
    }

    public boolean isSnapToLines() {
        return snapToLines;
    }

    /**
     * Defaults to false and, like the other flags, changes without notifying listeners.
     */
    public void setSnapToLines(boolean snapToLines) {
        this.snapToLines = snapToLines;
    }

    @Override
    public String toString() {
        // Shows the user section as its vertex count with a "v" suffix, for example "4v", and the
        // receiver point count, printing "null" for either when it is absent.
        return "D4SliceModel{name=" + getName()
                + ", userSection=" + (userSection != null ? userSection.getVertexCount() + "v" : "null")
                + ", receiverPoints=" + (receiverPoints != null ? receiverPoints.size() : "null")
                + "}";
    }
}
