package com.evberen.common.ui.components.positionmarker.services;

import com.evberen.common.core.config.types.components.positionmarker.handles.rotation.PairedAxisRotationStrategy;
import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.common.javafx.utils.GeometryMath;
import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.PositionMarker;
import com.evberen.common.ui.components.positionmarker.guides.ArrowDragLine;
import com.evberen.common.ui.components.positionmarker.guides.DragGuide;
import com.evberen.common.ui.components.positionmarker.guides.DragStatusDisc;
import com.evberen.common.ui.components.positionmarker.handles.OriginMarker;
import com.evberen.common.ui.components.positionmarker.handles.SelectableHandle;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.handles.arrows.DraggableArrow;
import com.evberen.common.ui.components.positionmarker.handles.planes.PlaneGroup;
import com.evberen.common.ui.components.positionmarker.handles.rotation.DraggableRotateControl;
import com.evberen.common.ui.components.positionmarker.model.PositionMarkerModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the components of a position marker.
 */
public class PositionMarkerConnector {

    private static enum RotationOperation {
        TILT, TURN
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PositionMarkerConnector.class);

    private static final boolean SHOW_SLICE_X_ARROW = false;

    // Main components
    private PositionMarker positionMarker;
    private OriginMarker originMarker;
    private PlaneGroup planeGroup;

    private DraggableArrow arrowUp;
    private DraggableArrow arrowForward;
    private DraggableArrow arrowLeft;

    private ArrowDragLine arrowDragUpLine;
    private ArrowDragLine arrowDragForwardLine;
    private ArrowDragLine arrowDragLeftLine;

    private DraggableRotateControl rotateYControl;
    private DraggableRotateControl rotateZControl;

    private DragStatusDisc rotateYDragStatusDisc;
    private DragStatusDisc rotateZDragStatusDisc;

    // Slice X arrow and the rotations used in slice view
    private DraggableArrow sliceXArrow;
    private ArrowDragLine sliceXArrowDragLine;
    private Rotate sliceXArrowRotate;
    private Rotate sliceXArrowDragLineRotate;
    private Rotate arrowUpSliceRotate;

    private Map<SelectableHandle, DragGuide> dragGuides = new HashMap<>();

    /**
     * Whether the PositionMarker is highlighted (mouse hover)
     */
    private boolean highlighted;

    private PositionMarkerModel model;

    /**
     * Strategy deciding which rotation axes follow each other.
     */
    private PairedAxisRotationStrategy followRotation;

    private String name;

    // Angles
    private double tilt;
    private double turn;

    /**
     * Whether the slice view is enabled
     */
    private boolean sliceViewMode;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PositionMarker getPositionMarker() {
        return positionMarker;
    }

    public void setPositionMarker(PositionMarker positionMarker) {
        this.positionMarker = positionMarker;
    }

    public OriginMarker getOriginMarker() {
        return originMarker;
    }

    public void setOriginMarker(OriginMarker originMarker) {
        this.originMarker = originMarker;
    }

    public PlaneGroup getPlaneGroup() {
        return planeGroup;
    }

    public void setPlaneGroup(PlaneGroup planeGroup) {
        this.planeGroup = planeGroup;
    }

    public DraggableArrow getArrowUp() {
        return arrowUp;
    }

    public void setArrowUp(DraggableArrow arrowUp) {
        this.arrowUp = arrowUp;

        Point3D pivotPoint = arrowUp.getPivotPoint();

        // The rotation is about the arrow's own pivot around Z, starting at 0 degrees, so it
        // changes nothing until slice view sets an angle.
        arrowUpSliceRotate = new Rotate(0D, pivotPoint.getX(), pivotPoint.getY(), pivotPoint.getZ(), Rotate.Z_AXIS);
        // The Rotate is appended on each call, so setting the arrow again adds another transform.
        arrowUp.getTransforms().add(arrowUpSliceRotate);

        // Handles and guides may be set in either order; whichever setter runs second registers
        // the pair in dragGuides.
        if (arrowDragUpLine != null) {
            dragGuides.put(arrowUp, arrowDragUpLine);
        }
    }

    public DraggableArrow getArrowForward() {
        return arrowForward;
    }

    public void setArrowForward(DraggableArrow arrowForward) {
        this.arrowForward = arrowForward;

        if (arrowDragForwardLine != null) {
            dragGuides.put(arrowForward, arrowDragForwardLine);
        }
    }

    public DraggableArrow getArrowLeft() {
        return arrowLeft;
    }

    public void setArrowLeft(DraggableArrow arrowLeft) {
        this.arrowLeft = arrowLeft;

        if (arrowDragLeftLine != null) {
            dragGuides.put(arrowLeft, arrowDragLeftLine);
        }
    }

    public ArrowDragLine getArrowDragUpLine() {
        return arrowDragUpLine;
    }

    public void setArrowDragUpLine(ArrowDragLine arrowDragUpLine) {
        this.arrowDragUpLine = arrowDragUpLine;

        if (arrowUp != null) {
            dragGuides.put(arrowUp, arrowDragUpLine);
        }
    }

    public ArrowDragLine getArrowDragForwardLine() {
        return arrowDragForwardLine;
    }

    public void setArrowDragForwardLine(ArrowDragLine arrowDragForwardLine) {
        this.arrowDragForwardLine = arrowDragForwardLine;

        if (arrowForward != null) {
            dragGuides.put(arrowForward, arrowDragForwardLine);
        }
    }

    public ArrowDragLine getArrowDragLeftLine() {
        return arrowDragLeftLine;
    }

    public void setArrowDragLeftLine(ArrowDragLine arrowDragLeftLine) {
        this.arrowDragLeftLine = arrowDragLeftLine;

        if (arrowLeft != null) {
            dragGuides.put(arrowLeft, arrowDragLeftLine);
        }
    }

    public DraggableRotateControl getRotateYControl() {
        return rotateYControl;
    }

    public void setRotateYControl(DraggableRotateControl rotateYControl) {
        this.rotateYControl = rotateYControl;

        if (rotateYDragStatusDisc != null) {
            dragGuides.put(rotateYControl, rotateYDragStatusDisc);
        }
    }

    public DraggableRotateControl getRotateZControl() {
        return rotateZControl;
    }

    public void setRotateZControl(DraggableRotateControl rotateZControl) {
        this.rotateZControl = rotateZControl;

        if (rotateZDragStatusDisc != null) {
            dragGuides.put(rotateZControl, rotateZDragStatusDisc);
        }
    }

    public DragStatusDisc getRotateYDragStatusDisc() {
        return rotateYDragStatusDisc;
    }

    public void setRotateYDragStatusDisc(DragStatusDisc rotateYDragStatusDisc) {
        this.rotateYDragStatusDisc = rotateYDragStatusDisc;

        if (rotateYControl != null) {
            dragGuides.put(rotateYControl, rotateYDragStatusDisc);
        }
    }

    public DragStatusDisc getRotateZDragStatusDisc() {
        return rotateZDragStatusDisc;
    }

    public void setRotateZDragStatusDisc(DragStatusDisc rotateZDragStatusDisc) {
        this.rotateZDragStatusDisc = rotateZDragStatusDisc;

        if (rotateZControl != null) {
            dragGuides.put(rotateZControl, rotateZDragStatusDisc);
        }
    }

    public DraggableArrow getSliceXArrow() {
        return sliceXArrow;
    }

    public void setSliceXArrow(DraggableArrow sliceXArrow) {
        this.sliceXArrow = sliceXArrow;

        if (SHOW_SLICE_X_ARROW) {
            this.sliceXArrow.setVisible(sliceViewMode);
        }

        // The arrow always starts hidden regardless of the flag.
        sliceXArrow.setVisible(false);

        Point3D pivotPoint = sliceXArrow.getPivotPoint();

        // The slice X arrow rotates about its pivot around Y, while its drag line rotates about
        // the local origin around Z.
        sliceXArrowRotate = new Rotate(0D, pivotPoint.getX(), pivotPoint.getY(), pivotPoint.getZ(), Rotate.Y_AXIS);
        sliceXArrow.getTransforms().add(sliceXArrowRotate);

        if (sliceXArrowDragLine != null) {
            dragGuides.put(sliceXArrow, sliceXArrowDragLine);
        }
    }

    public ArrowDragLine getSliceXArrowDragLine() {
        return sliceXArrowDragLine;
    }

    public void setSliceXArrowDragLine(ArrowDragLine sliceXArrowDragLine) {
        this.sliceXArrowDragLine = sliceXArrowDragLine;

        if (SHOW_SLICE_X_ARROW) {
            this.sliceXArrowDragLine.setVisible(sliceViewMode);
        }

        sliceXArrowDragLine.setVisible(false);

        sliceXArrowDragLineRotate = new Rotate(0D, Rotate.Z_AXIS);
        sliceXArrowDragLine.getTransforms().add(sliceXArrowDragLineRotate);

        if (sliceXArrow != null) {
            dragGuides.put(sliceXArrow, sliceXArrowDragLine);
        }
    }

    /**
     * @return The drag guide associated with the provided SelectableHandle.
     */
    public DragGuide getDragGuide(SelectableHandle handle) {
        // Returns null for a handle that has no registered guide.
        return dragGuides.get(handle);
    }

    public PositionMarkerModel getModel() {
        return model;
    }

    public void setModel(PositionMarkerModel model) {
        this.model = model;
    }

    public void setFollowRotation(PairedAxisRotationStrategy followRotation) {
        this.followRotation = followRotation;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSliceViewMode() {
        return sliceViewMode;
    }

    /**
     * Enables / disables the slice view for the PositionMarker.
     */
    public void setSliceViewMode(boolean sliceViewMode) {
        // Every component must already be set; a null one throws here before sliceViewMode is
        // stored.
        planeGroup.setVisible(!sliceViewMode);
        arrowForward.setVisible(!sliceViewMode);
        arrowLeft.setVisible(!sliceViewMode);
        arrowDragForwardLine.setVisible(!sliceViewMode);
        arrowDragLeftLine.setVisible(!sliceViewMode);
        rotateZControl.setVisible(!sliceViewMode);
        rotateZDragStatusDisc.setVisible(!sliceViewMode);

        if (SHOW_SLICE_X_ARROW) {
            sliceXArrow.setVisible(sliceViewMode);
            sliceXArrowDragLine.setVisible(sliceViewMode);
        }

        // The slice X arrow and its line are always hidden here, whatever the mode.
        sliceXArrow.setVisible(false);
        sliceXArrowDragLine.setVisible(false);

        if (sliceViewMode) {
            // In slice view, rotate the arrow handles against the current turn.
            // Also rotate the slice X component accordingly.

            sliceXArrowRotate.setAngle(-turn);
            sliceXArrowDragLineRotate.setAngle(-turn);

            // The up arrow is counter-rotated by the turn plus a fixed 45 degrees. With turn = 30
            // the angle is 15.
            arrowUpSliceRotate.setAngle(45D - turn);
        } else {
            // Leaving slice view only resets the up arrow rotation; the slice X rotations keep
            // their last angle, which has no effect while those nodes are hidden.
            arrowUpSliceRotate.setAngle(0D);
        }

        // Stored last, so the visual state methods pick the handle set of the new mode only after
        // the visibility has been switched.
        this.sliceViewMode = sliceViewMode;
    }

    /**
     * Creates a rotation matrix for the control disc positions and drag status discs.
     * These will be combined with the initial setup matrix to determine their actual translation
     * and rotation when setting a new center position of a respective disc.
     * @return A new, independent rotation matrix which rotates around an origin.
     */
    private RealMatrix createRotationControlMatrix(Point3D pivot, boolean updateTilt, boolean updateTurn) {
        LOGGER.trace("Creating rotation control matrix for {} with pivot={}, updateTilt={}, updateTurn={}",
                positionMarker, pivot, updateTilt, updateTurn);

        // The translate comes first, so the tilt rotation is applied before the turn rotation in
        // the product; the angles are read from the current tilt and turn fields.
        RealMatrix setupMatrix = GeometryMath.createTranslate(pivot);

        if (updateTilt) {
            setupMatrix = setupMatrix.multiply(GeometryMath.createRotation(0D, tilt, 0D, pivot));
        }

        if (updateTurn) {
            setupMatrix = setupMatrix.multiply(GeometryMath.createRotation(0D, 0D, turn, pivot));
        }

        return setupMatrix;
    }

    /**
     * Updates the rotation and position matrices affected
     * by the specified rotation operation.
     * <p>
     * If pairing is set to {@link PairedAxisRotationStrategy#VERTICAL} or
     * {@link PairedAxisRotationStrategy#ALL}, when currentOperation is
     * {@link RotationOperation#TURN}, the rotation for tilt will also
     * be updated, so that both disc and drag status disc re-adjust their
     * pivots and rotate accordingly.
     * </p>
     * <p>
     * If pairing is set to {@link PairedAxisRotationStrategy#ALL}
     * and vice versa, if currentOperation is {@link RotationOperation#TILT},
     * the rotation for turn will also be updated.
     * </p>
     */
    private void updatePositionMatrices(RotationOperation currentOperation) {
        // 1. Determine if the tilt and the turn rotations should be updated
        //    and if the turn rotation should also apply to the tilt rotation

        boolean tiltShouldFollowTurn =
                followRotation.equals(PairedAxisRotationStrategy.VERTICAL)
                || followRotation.equals(PairedAxisRotationStrategy.ALL);

        // followRotation must be set before any angle update, otherwise the equals calls above
        // throw a NullPointerException.
        boolean turnShouldFollowTilt =
                followRotation.equals(PairedAxisRotationStrategy.ALL);

        // A tilt operation always updates tilt; a turn operation also updates tilt when the
        // strategy is VERTICAL or ALL.
        boolean updateTilt = currentOperation.equals(RotationOperation.TILT) || tiltShouldFollowTurn;
        // Turn follows a tilt operation only under ALL, so VERTICAL pairing is one-directional.
        boolean updateTurn = currentOperation.equals(RotationOperation.TURN) || turnShouldFollowTilt;

        // 2. Update the matrices for the main components which performed the drag and
        //    the paired components, applying the rotations and setting right pivot origins

        LOGGER.trace("Updating position matrices for {} - operation={}, tiltShouldFollowTurn={}, "
                + "turnShouldFollowTilt={} (updateTilt={}, updateTurn={})",
                positionMarker, currentOperation, tiltShouldFollowTurn, turnShouldFollowTilt, updateTilt, updateTurn);

        // Only a Draggable3DPositionMarker can report a drag; any other marker counts as not
        // dragging, so its status discs are always updated.
        boolean dragInProgress = (positionMarker instanceof Draggable3DPositionMarker)
                ? ((Draggable3DPositionMarker) positionMarker).isDragInProgress()
                : false;

        Point3D origin = new Point3D(0D, 0D, 0D);

        // IMPORTANT: Always multiply the rotation with the initial matrix (GeometryMath.createInitialMatrix())!
        // As createRotationControlMatrix(origin, ...) creates a new matrix without any translation, without
        // having multiplied the result with the initial matrix you will always get a matrix of the disc
        // positioned at the world origin.

        if (updateTilt && !dragInProgress) {
            // Status discs rotate about the world origin, so no pivot translate is undone here;
            // the initial matrix is multiplied last, after tilt and then turn, and reordering the
            // multiplications changes the resulting pose.
            RealMatrix statusDiscMatrix = createRotationControlMatrix(origin,
                    true, tiltShouldFollowTurn).multiply(GeometryMath.createInitialMatrix());

            Transform statusDiscRotate = Fx3DUtils.toFxMatrix(statusDiscMatrix);
            rotateYDragStatusDisc.setRotateMatrix(statusDiscRotate);
        }

        if (updateTurn && !dragInProgress) {
            RealMatrix statusDiscMatrix = createRotationControlMatrix(origin,
                    turnShouldFollowTilt, true).multiply(GeometryMath.createInitialMatrix());

            Transform statusDiscRotate = Fx3DUtils.toFxMatrix(statusDiscMatrix);
            rotateZDragStatusDisc.setRotateMatrix(statusDiscRotate);
        }

        // Control discs are updated even while a drag is in progress, unlike the status discs,
        // which keep their matrices until syncDiscAfterDrag runs.
        if (updateTilt) {
            // For control discs, translate back by the pivot to remove the translate component
            // of the rotation matrix.

            RealMatrix rotateYControlMatrix = createRotationControlMatrix(rotateYControl.getPivotPoint(),
                    true, tiltShouldFollowTurn).multiply(GeometryMath.createInitialMatrix());
            // Pre-multiplying by the negated pivot cancels the leading pivot translate from
            // createRotationControlMatrix, leaving the disc rotated about its pivot without an
            // extra offset. For a pivot of (0, 10, 0) the translate is (0, -10, 0).
            RealMatrix rotateYControlTranslateMatrix = GeometryMath.createTranslate(rotateYControl.getPivotPoint().multiply(-1));
            RealMatrix rotateYControlPositionMatrix = rotateYControlTranslateMatrix.multiply(rotateYControlMatrix);

            Transform rotateYControlRotate = Fx3DUtils.toFxMatrix(rotateYControlPositionMatrix);
            rotateYControl.setRotateMatrix(rotateYControlRotate);
        }

        if (updateTurn) {
            RealMatrix rotateZControlMatrix = createRotationControlMatrix(rotateZControl.getPivotPoint(),
                    turnShouldFollowTilt, true).multiply(GeometryMath.createInitialMatrix());
            RealMatrix rotateZControlTranslateMatrix = GeometryMath.createTranslate(rotateZControl.getPivotPoint().multiply(-1));
            RealMatrix rotateZControlPositionMatrix = rotateZControlTranslateMatrix.multiply(rotateZControlMatrix);

            Transform rotateZControlRotate = Fx3DUtils.toFxMatrix(rotateZControlPositionMatrix);
            rotateZControl.setRotateMatrix(rotateZControlRotate);
        }
    }

    /**
     * Forces the update of the position matrices for both the tilt and the turn rotation.
     */
    public void syncDiscAfterDrag() {
        // Both operations run so that, with any pairing, each disc and status disc is rebuilt from
        // the final tilt and turn after a drag, when dragInProgress should no longer skip the
        // status discs.
        updatePositionMatrices(RotationOperation.TILT);
        updatePositionMatrices(RotationOperation.TURN);
    }

    public void updateTilt(Double tilt) {
        // The field must be set before updatePositionMatrices, which reads it through
        // createRotationControlMatrix.
        this.tilt = tilt;
        updatePositionMatrices(RotationOperation.TILT);

        // Reset the drag start position so the next drag is based on the updated tilt rotation.
        getRotateYControl().resetDragStartPosition();
    }

    public void updateTurn(Double turn) {
        // Turn is stored first because the matrices read it; it is also the angle that slice view
        // mode counter-rotates with.
        this.turn = turn;
        updatePositionMatrices(RotationOperation.TURN);

        // Reset the drag start position so the next drag is based on the updated turn rotation.
        getRotateZControl().resetDragStartPosition();
    }

    /*
     * Resets the arrow drag start positions after a position update.
     */
    public void updatePosition(Point3D position) {
        // The position argument is not used; only the drag start points are reset. Every arrow,
        // including the slice X one, must be set.
        getArrowForward().resetDragStartPosition();
        getArrowLeft().resetDragStartPosition();
        getArrowUp().resetDragStartPosition();
        getSliceXArrow().resetDragStartPosition();
    }

    /**
     * @return All components which can be displayed in order to have
     *         a single collection to operate on.
     */
    public List<Node> getComponents() {
        // The order is fixed and may contain null for components not set yet; Arrays.asList keeps
        // the nulls.
        Node[] components = new Node[] {
                getOriginMarker(),
                getArrowUp(),
                getArrowDragUpLine(),
                getArrowForward(),
                getArrowDragForwardLine(),
                getArrowLeft(),
                getArrowDragLeftLine(),
                getRotateYControl(),
                getRotateYDragStatusDisc(),
                getRotateZControl(),
                getRotateZDragStatusDisc(),
                getSliceXArrow(),
                getSliceXArrowDragLine()
        };

        // The list is fixed-size, backed by the array, so adding or removing throws.
        return Arrays.asList(components);
    }

    /**
     * Sets the visual state of all handles and guides used in the current view mode.
     *
     * @param visualState The visual state to apply to the handles.
     */
    private void setHandlesAndGuidesVisualState(VisualState visualState) {
        arrowUp.setVisualState(visualState);
        arrowDragUpLine.setVisualState(visualState);

        rotateYControl.setVisualState(visualState);
        rotateYDragStatusDisc.setVisualState(visualState);

        // Only handles visible in the current mode are updated; the hidden set keeps its previous
        // state until the mode changes.
        if (sliceViewMode) {
            sliceXArrow.setVisualState(visualState);
            sliceXArrowDragLine.setVisualState(visualState);
        } else {
            arrowForward.setVisualState(visualState);
            arrowDragForwardLine.setVisualState(visualState);

            arrowLeft.setVisualState(visualState);
            arrowDragLeftLine.setVisualState(visualState);

            rotateZControl.setVisualState(visualState);
            rotateZDragStatusDisc.setVisualState(visualState);
        }
    }

    /**
     * Sets the state of all handles and drag guides except of the one affected by the current event.
     *
     * @param handle The handle affected by the current event.
     * @param visualState The visual state to apply to all handles except of the one affected.
     */
    private void setOtherHandlesAndGuidesVisualState(SelectableHandle handle, VisualState visualState) {
        // Uses equals against each field, so a handle not held by this connector changes every
        // handle and guide.
        if (!handle.equals(arrowUp)) {
            arrowUp.setVisualState(visualState);
            arrowDragUpLine.setVisualState(visualState);
        }

        if (!handle.equals(rotateYControl)) {
            rotateYControl.setVisualState(visualState);
            rotateYDragStatusDisc.setVisualState(visualState);
        }

        if (sliceViewMode) {
            if (!handle.equals(sliceXArrow)) {
                sliceXArrow.setVisualState(visualState);
                sliceXArrowDragLine.setVisualState(visualState);
            }
        } else {
            if (!handle.equals(arrowForward)) {
                arrowForward.setVisualState(visualState);
                arrowDragForwardLine.setVisualState(visualState);
            }

            if (!handle.equals(arrowLeft)) {
                arrowLeft.setVisualState(visualState);
                arrowDragLeftLine.setVisualState(visualState);
            }

            if (!handle.equals(rotateZControl)) {
                rotateZControl.setVisualState(visualState);
                rotateZDragStatusDisc.setVisualState(visualState);
            }
        }
    }

    /**
     * Sets the visual state of the drag guide belonging to a handle.
     *
     * @param handle The handle for which to set the drag guide state.
     * @param visualState The visual state to apply to the drag guide.
     */
    private void setGuideVisibility(SelectableHandle handle, VisualState visualState) {
        // The handle must have a registered guide; otherwise getDragGuide returns null and this
        // throws.
        DragGuide guide = getDragGuide(handle);
        guide.setVisualState(visualState);
    }

    public void highlight(SelectableHandle handle) {
        handle.setVisualState(VisualState.HIGHLIGHTED);
        setGuideVisibility(handle, VisualState.HIGHLIGHTED);
    }

    public void unhighlight(SelectableHandle handle) {
        handle.setVisualState(VisualState.INACTIVE);
        setGuideVisibility(handle, VisualState.INACTIVE);
    }

    public void disable() {
        setHandlesAndGuidesVisualState(VisualState.DISABLED);
    }

    public void enable() {
        setHandlesAndGuidesVisualState(VisualState.INACTIVE);
    }

    // Selection of handles

    public void select(SelectableHandle handle) {
        handle.select();

        // As in setGuideVisibility, a handle without a registered guide causes a
        // NullPointerException.
        DragGuide guide = getDragGuide(handle);
        guide.select();

        // Every other handle and guide in the current mode is disabled while one is selected;
        // deselect restores them to INACTIVE.
        setOtherHandlesAndGuidesVisualState(handle, VisualState.DISABLED);
    }

    public void deselect(SelectableHandle handle) {
        LOGGER.trace("About to deselect SelectableHandle {}...", handle);

        // The deselected handle returns to HIGHLIGHTED if the marker is still hovered, otherwise
        // to INACTIVE.
        if (highlighted) {
            highlight(handle);
        } else {
            unhighlight(handle);
        }

        setOtherHandlesAndGuidesVisualState(handle, VisualState.INACTIVE);
    }
}
