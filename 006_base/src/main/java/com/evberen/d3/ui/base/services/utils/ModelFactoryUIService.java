/*
 * Builds the JavaFX scene objects for the project model: speaker setups, speakers, frames, venue
 * faces, quad faces, vertices, section and symmetry planes, and a centre-of-gravity axis. Each
 * builder picks injected materials per render mode and sets cull, draw, visibility and depth
 * options. Speaker setups and quad faces also get a draggable position marker. Its command turns
 * drag moves and rotations into CommandUIService calls and feeds model property changes back to
 * the marker through callbacks. Both kinds of command share one queuedUpdates map, which the
 * PositionMarkerChangeProcessor built in the constructor receives, so queued drag updates can be
 * gathered and applied later.
 */
package com.evberen.d3.ui.base.services.utils;

import com.evberen.common.core.config.types.components.positionmarker.handles.rotation.PairedAxisRotationStrategy;
import com.evberen.common.javafx.components.fxviewer.RotationCenter;
import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.sketchup.model.SkpFace;
import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.PositionMarker;
import com.evberen.common.ui.components.positionmarker.commands.PositionMarkerCommand;
import com.evberen.common.ui.components.positionmarker.commands.PropertyChangedCallback;
import com.evberen.common.ui.components.positionmarker.factories.DefaultComponentFactory;
import com.evberen.common.utils.Pair;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.extra.SectionPlaneObject;
import com.evberen.d3.ui.base.model.scene.groups.AbstractGroupObject;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.scene.groups.QuadFaceObject;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.scene.physical.MechanicalObject;
import com.evberen.d3.ui.base.model.scene.physical.SpeakerObject;
import com.evberen.d3.ui.base.model.scene.physical.SymmetryPlaneObject;
import com.evberen.d3.ui.base.model.scene.physical.VertexObject;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.DeviceResourcesUIService;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class ModelFactoryUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelFactoryUIService.class);

    /**
     * Materials for 3D FxObjects
     */
    @Inject
    @Named("faceMaterial")
    private Material FACE_MATERIAL;

    /**
     * Speakers map NORMAL to this material, and frames use FRAME_MATERIAL in that slot; both map
     * DISABLED to OUTLINE_MATERIAL.
     */
    @Inject
    @Named("speakerMaterial")
    private Material SPEAKER_MATERIAL;

    @Inject
    @Named("speakerHoverMaterial")
    private Material SPEAKER_HOVER_MATERIAL;

    @Inject
    @Named("vertexHoverMaterial")
    private Material VERTEX_HOVER_MATERIAL;

    @Inject
    @Named("outlineMaterial")
    private Material OUTLINE_MATERIAL;

    @Inject
    @Named("selectedMaterial")
    private Material SELECTED_MATERIAL;

    @Inject
    @Named("hoverMaterial")
    private Material HOVER_MATERIAL;

    /**
     * Materials for 3D FxObject objects
     */
    @Inject
    @Named("frameMaterial")
    private Material FRAME_MATERIAL;

    @Inject
    @Named("frameHoverMaterial")
    private Material FRAME_HOVER_MATERIAL;

    @Inject
    private SketchupService sketchupService;

    @Inject
    private DeviceResourcesUIService resourcesService;

    @Inject
    private D3UserConfig userConfig;
    @Inject
    private D3AppConfig d3Config;
    @Inject
    private CommandUIService commandService;

    @Inject
    private ArraySetupUIService arrayService;

    @Inject
    private RiggingService riggingService;

    @Inject
    private UIModel uiModel;

    @Inject
    private SceneManagerUIService sceneManagerUIService;

    @Inject
    private QuadFaceService quadFaceService;

    /**
     * Created once in the constructor around the same queuedUpdates map that every position marker
     * command writes into, so reading that map and queueing into it go through one shared object.
     */
    private PositionMarkerChangeProcessor changeProcessor;

    /**
     * Keyed by a pair of a command and the operation name, "translate" or "rotate", so each marker
     * holds at most one pending update of each kind. The value pairs an angle with a point: for a
     * translate the angle is null and the point is the target position; for a rotate the point is
     * the axis. All writes below lock on this map.
     */
    private final Map<Pair<PositionMarkerCommand, String>, Pair<Double, Point3D>> queuedUpdates = new HashMap<>();

    /**
     * Field injection only runs after construction, so the processor can be built here only from
     * the map and not from any injected service.
     */
    public ModelFactoryUIService() {
        changeProcessor = new PositionMarkerChangeProcessor(queuedUpdates);
    }

    public PositionMarkerChangeProcessor getChangeProcessor() {
        return changeProcessor;
    }


    /**
     * Builds the marker command for a speaker setup, capturing the setup for the life of the
     * command. Tilt is driven by Y-axis drags, turn by Z-axis drags and position by translate,
     * each through commandService. Model changes to tilt, turn and position are pushed back to the
     * marker through the callbacks it installs.
     */
    private PositionMarkerCommand getPositionMarkerCommand(SpeakerSetup setup) {
        PositionMarkerCommand command = new PositionMarkerCommand() {

            private static final double MIN_TILT_ANGLE_DEGREES = -90.;
            private static final double MAX_TILT_ANGLE_DEGREES = 90.;

            private static final double MIN_TURN_ANGLE_DEGREES = -180.;
            private static final double MAX_TURN_ANGLE_DEGREES = 180.;
            private static final double MAX_TURN_ANGLE_MODULUS = 360.;

            // Only read to log a warning when translate or rotate runs before
            // registerPropertyChangedListeners; the operation itself still goes ahead.
            private boolean propertyChangedListenersRegistered = false;

            private PropertyChangedCallback<Double> tiltPropertyChangedCallback;
            private PropertyChangedCallback<Double> turnPropertyChangedCallback;
            private PropertyChangedCallback<Point3D> positionPropertyChangedCallback;
            private PropertyChangedCallback<Boolean> viewModeChangedCallback;
            private PropertyChangedCallback<Boolean> disablePropertyChangedCallback;

            // Read once from the user config when the command is created, so a later change to
            // that setting does not reach an existing marker.
            private PairedAxisRotationStrategy followRotation = userConfig.handlesFollowRotation();

            // Forwards setup changes to the marker. The checks form an else-if chain, so an event
            // reporting several changes forwards only the first of tilt, turn or position. A Point
            // position is converted to Point3D first, and a missing callback produces a warning
            // instead of an exception.
            private PropertyChangedListener propertyChangedListener = new PropertyChangedListener() {
                @Override
                public void handleEntityChangedEvent(PropertyChangedArgs args) {
                    if (args.isChanged("tilt")) {
                        if(tiltPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            tiltPropertyChangedCallback.apply((Double) args.getNewValue());
                        } else {
                            LOGGER.warn("Unable to invoke callback on SpeakerSetup {} property {} updated notification - callback is null!",
                                    setup, args.getPropertyName());
                        }
                    } else if (args.isChanged("turn")) {
                        if(turnPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            turnPropertyChangedCallback.apply((Double) args.getNewValue());
                        } else {
                            LOGGER.warn("Unable to invoke callback on SpeakerSetup {} property {} updated notification - callback is null!",
                                    setup, args.getPropertyName());
                        }
                    } else if (args.isChanged("position")) {
                        if(positionPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            Point point = (Point) args.getNewValue();
                            Point3D point3D = new Point3D(point.getX(), point.getY(), point.getZ());
                            positionPropertyChangedCallback.apply(point3D);
                        } else {
                            LOGGER.warn("Unable to invoke callback on SpeakerSetup {} property {} updated notification - callback is null!",
                                    setup, args.getPropertyName());
                        }
                    }
                }
            };

            // Maps the UI view mode to a boolean for the marker: true only in SLICE mode.
            private final ChangeListener<ViewMode> uiViewModeChangeListener = (observable, oldValue, viewMode) -> handleViewModeChange(viewMode);

            private final ChangeListener<Boolean> splControlsDisabledListener =
                    (observable, oldValue, controlsDisabled) -> handleSplControlsDisabledChange(controlsDisabled);

            // Calls the callback without a null check, so setViewModeChangedCallback must be
            // called before registerPropertyChangedListeners lets a view mode change reach this
            // point.
            private void handleViewModeChange(ViewMode viewMode) {
                viewModeChangedCallback.apply(viewMode.equals(ViewMode.SLICE));
            }

            // Same precondition as the view mode handler: the disable callback must be set before
            // the listener is registered and the controls-disabled flag changes.
            private void handleSplControlsDisabledChange(boolean controlsDisabled) {
                disablePropertyChangedCallback.apply(controlsDisabled);
            }

            // Adds the drag delta to the current tilt. For a flown setup with pick-point snapping
            // on, the raw sum is replaced by the angle the rigging service returns for the next
            // pick point. The caller range-checks the result after snapping.
            private double getNewTilt(double angle) {
                double currentTilt = setup.getTilt();
                double newTilt = currentTilt + angle;
                // Snapping applies only when both conditions hold; otherwise the tilt follows the
                // drag continuously.
                if (setup.isSnappedToNearestPickPoint() && arrayService.isFlown(setup)) {
                    newTilt = riggingService.getAngleToSubsequentPickPoint(setup, newTilt);
                    LOGGER.trace("Snapping to PickPoint - updated tilt value from suggested {} to {} to match angle of next hole",
                            currentTilt + angle, newTilt);
                }
                return newTilt;
            }

            // Unbounded sum of the current turn and the delta; rotate wraps it into range
            // afterwards.
            private double getNewTurn(double angle) {
                double currentTurn = setup.getTurn();

                /*
                        Get new rotation
                 */
                return currentTurn + angle;
            }

            public PairedAxisRotationStrategy getFollowRotation() {
                return followRotation;
            }

            // Calls the new callback at once with the current tilt, so the marker starts in sync
            // before any change event arrives. Passing null therefore throws here.
            public void setTiltPropertyChangedCallback(PropertyChangedCallback<Double> callback) {
                this.tiltPropertyChangedCallback = callback;
                this.tiltPropertyChangedCallback.apply(setup.getTilt());
            }

            public void setTurnPropertyChangedCallback(PropertyChangedCallback<Double> callback) {
                this.turnPropertyChangedCallback = callback;
                this.turnPropertyChangedCallback.apply(setup.getTurn());
            }

            // Unlike the tilt and turn setters, this one does not push the current position; the
            // marker only learns positions from later change events.
            public void setPositionPropertyChangedCallback(PropertyChangedCallback<Point3D> callback) {
                this.positionPropertyChangedCallback = callback;
            }

            public void setViewModeChangedCallback(PropertyChangedCallback<Boolean> callback) {
                this.viewModeChangedCallback = callback;
            }

            public void setDisablePropertyChangedCallback(PropertyChangedCallback<Boolean> callback) {
                this.disablePropertyChangedCallback = callback;
            }

            // Hooks the setup change listener and the two UI model listeners in one step and flags
            // the command as registered. unregisterPropertyChangedListeners removes the same three
            // listener instances, so both calls must be paired on the same command.
            public void registerPropertyChangedListeners() {
                setup.addEntityChangedListener(propertyChangedListener);
                uiModel.viewModeProperty().addListener(uiViewModeChangeListener);
                uiModel.getIndicators().splControlsDisabledProperty().addListener(splControlsDisabledListener);
                propertyChangedListenersRegistered = true;
            }

            public void unregisterPropertyChangedListeners() {
                setup.removeEntityChangedListener(propertyChangedListener);
                uiModel.viewModeProperty().removeListener(uiViewModeChangeListener);
                uiModel.getIndicators().splControlsDisabledProperty().removeListener(splControlsDisabledListener);
                propertyChangedListenersRegistered = false;
            }

            @Override
            public void translate(Point3D position) {
                // Converts the JavaFX point to a model Point and sends one relocate command. The
                // marker's position is then updated through the position change event, not
                // directly here.
                Point newPosition = new Point(position.getX(), position.getY(), position.getZ());
                commandService.relocate(setup, newPosition);

                // Only a diagnostic; the relocation above has already been issued.
                if(!propertyChangedListenersRegistered)
                    LOGGER.warn("The translate method has been called on {} before any PropertyChangedListeners were registered!", this);
            }

            // Maps an out-of-range turn back into -180..180 by shifting, taking mod 360 twice and
            // shifting back. The second mod folds negative remainders into range. Example: 190
            // gives 370, then 10, then 370, then 10, then -170. Example: -190 gives -10, then -10,
            // then 350, then 350, then 170. Values already inside -180..180 are returned
            // unchanged.
            private double wrapHorizontalAim(SpeakerSetup setup, double horizontalAim) {
                double wrappedHorizontalAim = horizontalAim;
                if (horizontalAim < MIN_TURN_ANGLE_DEGREES || horizontalAim > MAX_TURN_ANGLE_DEGREES) {
                    double newaimPlus180 = horizontalAim + MAX_TURN_ANGLE_DEGREES;
                    double extraModForNegatives = (newaimPlus180 % MAX_TURN_ANGLE_MODULUS) + MAX_TURN_ANGLE_MODULUS;
                    double aimMod360 = extraModForNegatives % MAX_TURN_ANGLE_MODULUS;
                    wrappedHorizontalAim = aimMod360 - MAX_TURN_ANGLE_DEGREES;
                    LOGGER.trace("Wrapping horizontal aim on {} from {} to {} degrees", setup, horizontalAim, wrappedHorizontalAim);
                }
                return wrappedHorizontalAim;
            }

            @Override
            public void rotate(double angle, Point3D axis) {

                // The axis is compared by reference, so only the exact Rotate.Y_AXIS and
                // Rotate.Z_AXIS instances trigger a change; any other axis object leaves the setup
                // untouched and only reaches the warning check.
                if (axis == Rotate.Y_AXIS) {
                    double turn = setup.getTurn();
                    // When the setup is turned beyond ±90 degrees it faces backwards, so the drag
                    // delta is negated. Example: turn 120, drag +5 gives a tilt change of -5.
                    double correctedAngle = turn > 90 || turn < -90 ? -angle : angle;
                    double newTilt = getNewTilt(correctedAngle);

                    // A tilt outside -90..90 is dropped rather than clamped, so a drag that would
                    // overshoot leaves the tilt at its last accepted value.
                    if (MIN_TILT_ANGLE_DEGREES <= newTilt && newTilt <= MAX_TILT_ANGLE_DEGREES) {
                        commandService.tilt(setup, newTilt);
                        LOGGER.trace("Rotated {} to {} degrees around the {} axis", setup, newTilt, axis);
                    }
                }
                else if (axis == Rotate.Z_AXIS) {
                    // Turn is never rejected: the summed value is wrapped and always sent as a
                    // turn command.
                    double newHorizontalAim = getNewTurn(angle);

                    newHorizontalAim = wrapHorizontalAim(setup, newHorizontalAim);

                    commandService.turn(setup, newHorizontalAim);
                    LOGGER.trace("Aimed {} to {} degrees horizontally", setup, newHorizontalAim);
                }

                if(!propertyChangedListenersRegistered)
                    LOGGER.warn("The rotate method has been called on {} before any PropertyChangedListeners were registered!", this);
            }

            // A new translate replaces any queued translate for this command, so only the latest
            // target position survives until the queue is processed.
            public void queueTranslate(Point3D position) {
                synchronized(queuedUpdates) {
                    LOGGER.trace("Adding translate operation to new position {} on PositionMarker {} to queuedUpdates...", position, this);
                    queuedUpdates.put(new Pair(this, "translate"), new Pair(null, position));
                }
            }

            public void queueRotate(double angle, Point3D axis) {
                synchronized(queuedUpdates) {
                    LOGGER.trace("Adding rotate operation, {} degrees around {} axis on PositionMarker {} to queuedUpdates...", angle, axis, this);
                    // Rotations accumulate instead of replacing. Angles for the same command are
                    // summed and the newest axis is kept. Example: queueing 2 then 3 degrees about
                    // Z leaves one entry of 5 degrees about Z. If the axis changes between calls,
                    // the summed angle is applied about the last axis.
                    queuedUpdates.merge(new Pair<>(this, "rotate"), new Pair<>(angle, axis), (existing, incoming) -> new Pair(existing.getValue1() + incoming.getValue1(), incoming.getValue2()));
                }
            }
        };

        return command;
    }

    /**
     * Counterpart of the speaker-setup command for a quad face. Inclination maps to tilt on the Y
     * axis and the rotate property to turn on the Z axis. The position is split into separate
     * insertX, insertY and insertZ commands. It uses the same callbacks, listeners and shared
     * queue.
     */
    private PositionMarkerCommand getPositionMarkerCommand(QuadFace quadFace) {
        PositionMarkerCommand command = new PositionMarkerCommand() {

            private static final double MIN_TILT_ANGLE_DEGREES = -90.;
            private static final double MAX_TILT_ANGLE_DEGREES = 90.;

            // These bounds allow a full turn either way before wrapping starts;
            // MAX_TURN_ANGLE_DEGREES is also used as the shift inside wrapRotate.
            private static final double MIN_TURN_ANGLE_DEGREES = -360.;
            private static final double MAX_TURN_ANGLE_DEGREES = 360.;
            private static final double MAX_TURN_ANGLE_MODULUS = 360.;

            private boolean propertyChangedListenersRegistered = false;

            private PropertyChangedCallback<Double> tiltPropertyChangedCallback;
            private PropertyChangedCallback<Double> turnPropertyChangedCallback;
            private PropertyChangedCallback<Point3D> positionPropertyChangedCallback;
            private PropertyChangedCallback<Boolean> viewModeChangedCallback;
            private PropertyChangedCallback<Boolean> disablePropertyChangedCallback;

            private PairedAxisRotationStrategy followRotation = userConfig.handlesFollowRotation();

            private PropertyChangedListener propertyChangedListener = new PropertyChangedListener() {
                @Override
                public void handleEntityChangedEvent(PropertyChangedArgs args) {
                    // The face reports its insert point as three separate properties. Each event
                    // builds a full Point3D from the changed coordinate and the face's current
                    // other two, so the marker receives one callback per coordinate change. As
                    // with the setup listener, only the first matching property in the chain is
                    // forwarded per event.
                    if (args.isChanged("inclination")) {
                        if(tiltPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            tiltPropertyChangedCallback.apply((Double) args.getNewValue());
                        } else {
                            LOGGER.warn("Unable to invoke callback on QuadFace {} property {} updated notification - callback is null!",
                                    quadFace, args.getPropertyName());
                        }
                    } else if (args.isChanged("rotate")) {
                        if(turnPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            turnPropertyChangedCallback.apply((Double) args.getNewValue());
                        } else {
                            LOGGER.warn("Unable to invoke callback on QuadFace {} property {} updated notification - callback is null!",
                                    quadFace, args.getPropertyName());
                        }
                    } else if (args.isChanged("insertX")) {
                        if(positionPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            Double insertX = (Double) args.getNewValue();
                            Point3D point3D = new Point3D(insertX, quadFace.getInsertY(), quadFace.getInsertZ());
                            positionPropertyChangedCallback.apply(point3D);
                        } else {
                            LOGGER.warn("Unable to invoke callback on QuadFace {} property {} updated notification - callback is null!",
                                    quadFace, args.getPropertyName());
                        }
                    } else if (args.isChanged("insertY")) {
                        if(positionPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            Double insertY = (Double) args.getNewValue();
                            Point3D point3D = new Point3D(quadFace.getInsertX(), insertY, quadFace.getInsertZ());
                            positionPropertyChangedCallback.apply(point3D);
                        } else {
                            LOGGER.warn("Unable to invoke callback on QuadFace {} property {} updated notification - callback is null!",
                                    quadFace, args.getPropertyName());
                        }
                    } else if (args.isChanged("insertZ")) {
                        if(positionPropertyChangedCallback != null) {
                            LOGGER.trace("Invoking callback upon receipt of notification of change of property {} from old value {} to new value {}",
                                    args.getPropertyName(), args.getOldValue(), args.getNewValue());
                            Double insertZ = (Double) args.getNewValue();
                            Point3D point3D = new Point3D(quadFace.getInsertX(), quadFace.getInsertY(), insertZ);
                            positionPropertyChangedCallback.apply(point3D);
                        } else {
                            LOGGER.warn("Unable to invoke callback on QuadFace {} property {} updated notification - callback is null!",
                                    quadFace, args.getPropertyName());
                        }
                    }
                }
            };

            // Same SLICE-mode mapping as the setup command; the view mode and disable callbacks
            // must be set before listeners are registered.
            private final ChangeListener<ViewMode> uiViewModeChangeListener = (observable, oldValue, viewMode) -> handleViewModeChange(viewMode);

            private final ChangeListener<Boolean> splControlsDisabledListener =
                    (observable, oldValue, controlsDisabled) -> handleSplControlsDisabledChange(controlsDisabled);

            private void handleViewModeChange(ViewMode viewMode) {
                viewModeChangedCallback.apply(viewMode.equals(ViewMode.SLICE));
            }

            private void handleSplControlsDisabledChange(boolean controlsDisabled) {
                disablePropertyChangedCallback.apply(controlsDisabled);
            }

            // Plain sum of the current inclination and the delta; rotate range-checks it, with no
            // snapping as there is for setups.
            private double getNewInclination(double angle) {
                double currentInclination = quadFace.getInclination();

                /*
                        Get new inclination
                 */
                return currentInclination + angle;
            }

            private double getNewRotate(double angle) {
                double currentRotate = quadFace.getRotate();

                /*
                        Get new rotation
                 */
                return currentRotate + angle;
            }

            public PairedAxisRotationStrategy getFollowRotation() {
                return followRotation;
            }

            // Pushes the current inclination immediately, so the marker's tilt handle reflects the
            // face from the start.
            public void setTiltPropertyChangedCallback(PropertyChangedCallback<Double> callback) {
                this.tiltPropertyChangedCallback = callback;
                this.tiltPropertyChangedCallback.apply(quadFace.getInclination());
            }

            public void setTurnPropertyChangedCallback(PropertyChangedCallback<Double> callback) {
                this.turnPropertyChangedCallback = callback;
                this.turnPropertyChangedCallback.apply(quadFace.getRotate());
            }

            public void setPositionPropertyChangedCallback(PropertyChangedCallback<Point3D> callback) {
                this.positionPropertyChangedCallback = callback;
            }

            public void setViewModeChangedCallback(PropertyChangedCallback<Boolean> callback) {
                this.viewModeChangedCallback = callback;
            }

            public void setDisablePropertyChangedCallback(PropertyChangedCallback<Boolean> callback) {
                this.disablePropertyChangedCallback = callback;
            }

            // Same pairing rule as the setup command: register and unregister attach and detach
            // the same three listener instances.
            public void registerPropertyChangedListeners() {
                quadFace.addEntityChangedListener(propertyChangedListener);
                uiModel.viewModeProperty().addListener(uiViewModeChangeListener);
                uiModel.getIndicators().splControlsDisabledProperty().addListener(splControlsDisabledListener);
                propertyChangedListenersRegistered = true;
            }

            public void unregisterPropertyChangedListeners() {
                quadFace.removeEntityChangedListener(propertyChangedListener);
                uiModel.viewModeProperty().removeListener(uiViewModeChangeListener);
                uiModel.getIndicators().splControlsDisabledProperty().removeListener(splControlsDisabledListener);
                propertyChangedListenersRegistered = false;
            }

            @Override
            public void translate(Point3D position) {
                // Only coordinates that differ exactly from the stored values produce a command,
                // so a pure X drag issues one quadInsertX and no Y or Z commands.
                if(quadFace.getInsertX() != position.getX()) {
                    commandService.quadInsertX(quadFace, position.getX());
                    LOGGER.trace("Moved {}'s InsertX property to position {}", quadFace, position.getX());
                }
                if(quadFace.getInsertY() != position.getY()) {
                    commandService.quadInsertY(quadFace, position.getY());
                    LOGGER.trace("Moved {}'s InsertY property to position {}", quadFace, position.getY());
                }
                if(quadFace.getInsertZ() != position.getZ()) {
                    commandService.quadInsertZ(quadFace, position.getZ());
                    LOGGER.trace("Moved {}'s InsertZ property to position {}", quadFace, position.getZ());
                }

                if(!propertyChangedListenersRegistered)
                    LOGGER.warn("The translate method has been called on {} before any PropertyChangedListeners were registered!", this);
            }

            // Out-of-range values are brought into -360..0 while staying equal modulo 360.
            // Example: 400 gives 760, then 40, then 400, then 40, then -320. Example: -400 gives
            // -40, then -40, then 320, then 320, then -40. Values already within ±360 are returned
            // unchanged.
            private double wrapRotate(QuadFace quadFace, double rotate) {
                double wrappedRotate = rotate;
                if (rotate < MIN_TURN_ANGLE_DEGREES || rotate > MAX_TURN_ANGLE_DEGREES) {
                    double newRotatePlus180 = rotate + MAX_TURN_ANGLE_DEGREES;
                    double extraModForNegatives = (newRotatePlus180 % MAX_TURN_ANGLE_MODULUS) + MAX_TURN_ANGLE_DEGREES;
                    double rotateMod360 = extraModForNegatives % MAX_TURN_ANGLE_MODULUS;
                    wrappedRotate = rotateMod360 - MAX_TURN_ANGLE_DEGREES;
                    LOGGER.trace("Wrapping rotate on {} from {} to {} degrees", quadFace, rotate, wrappedRotate);
                }
                return wrappedRotate;
            }

            @Override
            public void rotate(double angle, Point3D axis) {

                if (axis == Rotate.Y_AXIS) {
                    double newInclination = getNewInclination(angle);

                    // Inclination outside ±90 is silently ignored, as tilt is for setups.
                    if (MIN_TILT_ANGLE_DEGREES <= newInclination && newInclination <= MAX_TILT_ANGLE_DEGREES) {
                        commandService.quadPolarInclination(quadFace, newInclination);
                        LOGGER.trace("Inclined {} to {} degrees", quadFace, newInclination);
                    }
                }
                else if (axis == Rotate.Z_AXIS) {
                    // Rotate is always applied after wrapping.
                    double newRotate = getNewRotate(angle);

                    newRotate = wrapRotate(quadFace, newRotate);

                    commandService.quadRotate(quadFace, newRotate);
                    LOGGER.trace("Rotated {} to {} degrees", quadFace, newRotate);
                }

                if(!propertyChangedListenersRegistered)
                    LOGGER.warn("The rotate method has been called on {} before any PropertyChangedListeners were registered!", this);
            }

            public void queueTranslate(Point3D position) {
                synchronized(queuedUpdates) {
                    LOGGER.trace("Adding translate operation to new position {} on PositionMarker {} to queuedUpdates...", position, this);
                    queuedUpdates.put(new Pair(this, "translate"), new Pair(null, position));
                }
            }

            // Same accumulation rule as for setups: pending rotate angles for this face are summed
            // and the latest axis is kept.
            public void queueRotate(double angle, Point3D axis) {
                synchronized(queuedUpdates) {
                    LOGGER.trace("Adding rotate operation, {} degrees around {} axis on PositionMarker {} to queuedUpdates...", angle, axis, this);
                    queuedUpdates.merge(new Pair<>(this, "rotate"), new Pair<>(angle, axis), (existing, incoming) -> new Pair(existing.getValue1() + incoming.getValue1(), incoming.getValue2()));
                }
            }
        };

        return command;
    }


    /**
     * Wraps a command in a draggable marker. While a drag is in progress the UI indicators are
     * told an interaction has begun, and they are told it has ended when the drag stops. The
     * marker is passed to FxUtils.toggleControl with false before it is returned.
     */
    private PositionMarker getPositionMarker(PositionMarkerCommand command) {

        Draggable3DPositionMarker positionMarker = new Draggable3DPositionMarker(new DefaultComponentFactory(), command);

        // Each change of the drag flag triggers exactly one begin or end call, so begin and end
        // stay paired as long as the flag alternates.
        positionMarker.dragInProgressProperty().addListener((obs, wasDragging, isDragging) -> {
            if (isDragging) {
                uiModel.getIndicators().beginInteraction();
            } else {
                uiModel.getIndicators().endInteraction();
            }
        });

        FxUtils.toggleControl(positionMarker, false);
        return positionMarker;
    }


    /**
     * Markers live in the shared POSITION_MARKERS group, not inside their owning object; the group
     * object is passed only for the log message.
     */
    private void addPositionMarkerToFxGroup(PositionMarker positionMarker, AbstractGroupObject<?> abstractGroupObject) {
        Group fxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.POSITION_MARKERS);
        fxGroup.getChildren().add(positionMarker);
        LOGGER.trace("{} (linked to {}) added to FxGroup {}", positionMarker, abstractGroupObject, fxGroup);
    }

    /**
     * Mirror of the add: removes the marker from the same shared group that the add callback
     * placed it in.
     */
    private void removePositionMarkerFromFxGroup(PositionMarker positionMarker, AbstractGroupObject<?> abstractGroupObject) {
        Group fxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.POSITION_MARKERS);
        fxGroup.getChildren().remove(positionMarker);
        LOGGER.trace("{} (linked to {}) removed from FxGroup {}", positionMarker, abstractGroupObject, fxGroup);
    }

    /**
     * Builds the setup's scene object and its marker, then hands the object add and remove
     * callbacks so the marker enters and leaves the marker group with it. A listener on the setup
     * keeps the viewer's rotation centre and the marker's label current.
     */
    public SpeakerSetupObject createSetup(SpeakerSetup setup) {
        SpeakerSetupObject result = new SpeakerSetupObject(setup, userConfig);

        PositionMarkerCommand command = getPositionMarkerCommand(setup);
        PositionMarker positionMarker = getPositionMarker(command);

        positionMarker.setName(setup.getName());
        // The callbacks ignore their argument and capture the marker and result, so the object
        // only decides when the marker is attached or detached.
        result.setPositionMarker(positionMarker,
                addCallback -> addPositionMarkerToFxGroup(positionMarker, result),
                removeCallback -> removePositionMarkerFromFxGroup(positionMarker, result));

        // The listener is added to the setup and never removed here, so it stays attached for as
        // long as the setup lives.
        PropertyChangedListener positionListener = new PropertyChangedListener() {
            // Throttle rotation center updates while the position changes
            private long lastRotationCenterUpdate = 0;
            private static final long ROTATION_CENTER_THROTTLE_MS = 200; // Update max 5x per second

            @Override
            public void handleEntityChangedEvent(PropertyChangedArgs args) {
                // A position event arriving within 200 ms of the last accepted one is skipped, so
                // the rotation centre reflects the bounds at the last accepted event. The first
                // event always passes because the timestamp starts at 0.
                if (args.isChanged("position")) {
                    long now = System.currentTimeMillis();
                    if (now - lastRotationCenterUpdate >= ROTATION_CENTER_THROTTLE_MS) {
                        lastRotationCenterUpdate = now;
                        Bounds bounds = result.getBoundsInLocal();
                        uiModel.getMainViewerModel().setRotationCenter(new RotationCenter(bounds, false));
                    }
                } else if (args.isChanged("name")) {
                    // Update position marker label when setup is renamed
                    positionMarker.setName(setup.getName());
                }
            }
        };
        setup.addEntityChangedListener(positionListener);

        return result;
    }

    /**
     * Assigns the four render-mode materials, loads the mesh from device resources by the setup's
     * library id, and picks render options from the debug flag.
     */
    public SpeakerObject createSpeaker(SpeakerSetup setup, AbstractSpeaker speaker) {
        Map<RenderMode, Material> materialMap = new HashMap<>(4);

        materialMap.put(RenderMode.NORMAL, SPEAKER_MATERIAL);
        materialMap.put(RenderMode.DISABLED, OUTLINE_MATERIAL);

        materialMap.put(RenderMode.HIGHLIGHTED, SPEAKER_HOVER_MATERIAL);
        materialMap.put(RenderMode.SELECTED, SELECTED_MATERIAL);

        SpeakerObject result = new SpeakerObject(speaker, materialMap);

        Mesh mesh = resourcesService.loadMesh(setup.getLibraryId(), speaker);

        result.setMesh(mesh);

        // Normal mode fills the mesh and culls back faces. Speaker debug mode draws wireframe
        // lines with no culling so hidden edges show.
        if(!d3Config.isSpeakerDebug()) {
            result.setCullFace(CullFace.BACK);
            result.setDrawMode(DrawMode.FILL);
        } else {
            result.setCullFace(CullFace.NONE);
            result.setDrawMode(DrawMode.LINE);
        }

        return result;
    }

    /**
     * Same shape as createSpeaker, but the mesh is looked up by the given speakerId and SELECTED
     * reuses the normal frame material.
     */
    public MechanicalObject createFrame(String speakerId, SingleFrame frame) {
        Map<RenderMode, Material> materialMap = new HashMap<>(4);
        materialMap.put(RenderMode.NORMAL, FRAME_MATERIAL);
        materialMap.put(RenderMode.DISABLED, OUTLINE_MATERIAL);

        materialMap.put(RenderMode.HIGHLIGHTED, FRAME_HOVER_MATERIAL);
        materialMap.put(RenderMode.SELECTED, FRAME_MATERIAL);

        MechanicalObject result = new MechanicalObject(frame, materialMap);

        Mesh mesh = resourcesService.loadMesh(speakerId, frame);

        result.setMesh(mesh);

        if(!d3Config.isSpeakerDebug()) {
            result.setCullFace(CullFace.BACK);
            result.setDrawMode(DrawMode.FILL);
        } else {
            result.setCullFace(CullFace.NONE);
            result.setDrawMode(DrawMode.LINE);
        }

        return result;
    }

    /**
     * Create the scene object for an individual {@link Face}
     *
     * @param face the Face to add to the model
     * @return the FaceObject of the face, or null if its mesh could not be created
     */
    public FaceObject createFaceObject(Face face) {

        // A null mesh makes the whole method return null, so callers must handle a missing
        // FaceObject. createMesh can also set the face's area as a side effect.
        Mesh mesh = createMesh(face);
        if (mesh == null) {
            LOGGER.warn("Error creating face id {}, skipping", face.getId());
            return null;
        }

        // Only NORMAL and SELECTED are mapped for plain faces; no HIGHLIGHTED entry is given,
        // unlike quad faces.
        Map<RenderMode, Material> materialMap = new HashMap<>(2);
        materialMap.put(RenderMode.NORMAL, FACE_MATERIAL);
        materialMap.put(RenderMode.SELECTED, SELECTED_MATERIAL);

        /*
                Create an object for this Face
         */
        FaceObject result = new FaceObject(face, materialMap);
        // The draw mode is read from the user config once at creation; later changes to
        // venueLineMode do not reach existing faces through this method.
        result.getMainMesh().setDrawMode(userConfig.venueLineMode() ? DrawMode.LINE : DrawMode.FILL);
        result.getMainMesh().setCullFace(CullFace.BACK);
        result.getMainMesh().setMesh(mesh);
        result.setVisible(face.isVisible());
        result.setDepthTest(DepthTest.ENABLE);

        return result;
    }


    /**
     * Unlike the plain-face overload, no mesh is built or set here; the QuadFaceObject receives
     * quadFaceService and the face itself. This overload also adds a HIGHLIGHTED material and a
     * position marker driven by the quad-face command.
     */
    public QuadFaceObject createFaceObject(QuadFace face) {

        Map<RenderMode, Material> materialMap = new HashMap<>(2);

        materialMap.put(RenderMode.NORMAL, FACE_MATERIAL);
        materialMap.put(RenderMode.SELECTED, SELECTED_MATERIAL);

        materialMap.put(RenderMode.HIGHLIGHTED, HOVER_MATERIAL);

        /*
                Create an object for this QuadFace
         */
        QuadFaceObject result = new QuadFaceObject(face, materialMap, quadFaceService);
        result.getMainMesh().setDrawMode(userConfig.venueLineMode() ? DrawMode.LINE : DrawMode.FILL);
        result.getMainMesh().setCullFace(CullFace.BACK);
        result.setVisible(face.isVisible());
        result.setDepthTest(DepthTest.ENABLE);

        /*
                Add PositionMarker to allow move/rotate
         */
        PositionMarkerCommand command = getPositionMarkerCommand(face);
        // Uses the quad-face command overload, so drags edit insert, inclination and rotate rather
        // than a setup's position, tilt and turn.
        PositionMarker positionMarker = getPositionMarker(command);
        positionMarker.setName(face.getName());
        result.setPositionMarker(positionMarker,
                addCallback -> addPositionMarkerToFxGroup(positionMarker, result),
                removeCallback -> removePositionMarkerFromFxGroup(positionMarker, result));


        return result;
    }


    /**
     * Create the scene object for a Vertex
     *
     * @param vertex the Vertex  to add to the model
     * @return the VertexObject of the vertex
     */
    public VertexObject createVertexObject(Vertex vertex) {

        // Vertices share the face material for NORMAL but use their own hover material for
        // HIGHLIGHTED.
        Map<RenderMode, Material> materialMap = new HashMap<>(2);

        materialMap.put(RenderMode.NORMAL, FACE_MATERIAL);
        materialMap.put(RenderMode.SELECTED, SELECTED_MATERIAL);

        materialMap.put(RenderMode.HIGHLIGHTED, VERTEX_HOVER_MATERIAL);

        return new VertexObject(vertex, materialMap);
    }

    /**
     * A translucent black plane. It is mouse transparent so it never takes picks meant for objects
     * behind it.
     */
    public SectionPlaneObject createSectionPlane(SpeakerSetup setup) {
        SectionPlaneObject result = new SectionPlaneObject();
        result.setMaterial(MaterialFactory.createPhongMaterial(Color.rgb(0, 0, 0, .2)));
        result.setMouseTransparent(true);
        // Visibility is set from the setup's disabled flag only once, at creation.
        result.setVisible(!setup.isDisabled());
        return result;
    }

    /**
     * NORMAL and HIGHLIGHTED are the same dark blue at alphas .2 and .28, so hovering only makes
     * the plane slightly more opaque.
     */
    public SymmetryPlaneObject createSymmetryPlane(SymmetryPlane symmetryPlane) {
        Map<RenderMode, Material> materialMap = new HashMap<>(2);

        materialMap.put(RenderMode.NORMAL, MaterialFactory.createPhongMaterial(Color.rgb(0, 0, 30, .2)));
        materialMap.put(RenderMode.SELECTED, SELECTED_MATERIAL);

        materialMap.put(RenderMode.HIGHLIGHTED, MaterialFactory.createPhongMaterial(Color.rgb(0, 0, 30, .28)));

        SymmetryPlaneObject result = new SymmetryPlaneObject(symmetryPlane, materialMap);

        // prevent MeshView from activating keyboard interactions
        result.setFocusTraversable(false);

        return result;
    }

    /**
     * A thin yellow translucent cylinder, radius .005 and height 10 in scene units, built fresh on
     * each call with its own material.
     */
    public Cylinder createCoGAxis() {
        Cylinder result = new Cylinder(.005, 10);
        result.setMaterial(MaterialFactory.createPhongMaterial(Color.rgb(255,255,0,.2)));
        return result;
    }


    /*
            Mesh creation
     */

    public TriangleMesh createMesh(Face face) {

        /*
                Get main SketchUp face for this Face
         */
        FaceWrapper wrapper = new FaceWrapper(face);

        // The outer outline and each hole are flattened into double arrays for the SketchUp
        // service, which builds the face in meters before it is tessellated into a mesh.
        double[] vertices = wrapper.toDoubleArray();
        List<double[]> holes = wrapper.holesToDoubleArray();

        SkpFace skpFace;

        skpFace = sketchupService.createFaceInMeters(vertices, holes);

        // An area of 0 counts as not yet known, so the face's area is filled in from the SketchUp
        // face, converted with INCH_TO_METER_POW2, and falls back to 0 when the face reports none.
        // A nonzero area is never overwritten.
        if (face.getArea() == 0) {
            face.setArea(skpFace.getArea().orElse(0.) * SketchupService.INCH_TO_METER_POW2);
        }

        return sketchupService.skpFaceToMesh(skpFace);
    }

    /**
     * Same pipeline as the Face overload but from raw arrays, with no Face to store an area on.
     */
    public TriangleMesh createMesh(double[] vertices, List<double[]> holes) {

        SkpFace skpFace;

        skpFace = sketchupService.createFaceInMeters(vertices, holes);

        return sketchupService.skpFaceToMesh(skpFace);
    }

}
