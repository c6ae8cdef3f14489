/*
 * Shows and edits the position, tilt (aim) and turn of one selected SpeakerSetup through spinners
 * and a snap checkbox, and turns each user edit into a command on CommandUIService. Two paths run
 * here. The spinner change listeners push edits to the model, and setupChangedListener pulls model
 * property events back into the spinners. The shared notificationsEnabled flag, set through
 * runIgnoringNotifications, keeps these two paths from feeding each other. Controls are built in
 * initControls for the current selection and their listeners are removed in clearSelection, while
 * the view mode decides which spinners are shown.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.evberen.common.javafx.components.unitsspinner.AbstractSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractPropertyWidget;

import java.util.Objects;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3D Position and Array Aiming control
 *
 */
public class PositionWidget extends AbstractPropertyWidget<SpeakerSetup> implements SelectionWidget<SpeakerSetup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PositionWidget.class);
    /**
     * Gates the slice X baseline reset in SLICE mode; changeViewMode hides the slice X spinner in
     * both view modes, so its value is only seen through computeSliceX.
     */
    private static final boolean SHOW_SLICE_X = false;


    /**
     * Built in initControls only when a selection exists, so each can be null until then;
     * clearSelection checks for that before removing listeners.
     */
    private LengthSpinner xPositionSpinner, yPositionSpinner, zPositionSpinner, sliceXSpinner, sliceZSpinner;
    private UnitsSpinner aimSpinner;
    private CheckBox snapToNearestPickPointCheckBox;
    private UnitsSpinner horSpinner;
    /**
     * Shared guard for runIgnoringNotifications: it is false while a guarded update runs, and any
     * guarded call made during that time is skipped rather than queued.
     */
    private boolean notificationsEnabled;
    /**
     * Absolute slice X captured by resetSliceXBaseline; computeSliceX reports positions relative
     * to it, so it counts from 0 until a reset.
     */
    private double sliceXBaseline;

    /**
     * Whether the selection is flown, as reported by arrayService; refreshed on selection and on
     * rearrangement, and read by shouldSnapToNearestPickPoint and by the checkbox visibility
     * binding.
     */
    private final BooleanProperty flownProperty = new SimpleBooleanProperty();

    @Inject
    private CommandUIService commandService;

    @Inject
    private DeviceLibraryService libraryService;

    @Inject
    private RiggingService riggingService;

    @Inject
    protected ArraySetupUIService arrayService;

    /**
     * Re-applies which spinners are visible whenever the UI view mode changes; added and removed
     * in registerListeners and unregisterListeners.
     */
    private ChangeListener<ViewMode> viewModeChangeListener = (obs, oldVal, viewMode) -> changeViewMode();


    /**
     * Turns an aim spinner change into a tilt command. While snapping, the aim editor is
     * read-only, so changes come from the arrow buttons stepping by 0.5 degrees. The stepped value
     * is passed as a hint to riggingService, which returns the angle of the following pick point,
     * so each press moves to a pick point rather than by half a degree.
     */
    private final ChangeListener<? super Double> aimSpinnerChangeListener = (obs, oldValue, newValue) -> {
        if (getSelectedEntity() != null && newValue != null) {
            runIgnoringNotifications(() -> {
                double tilt = newValue;
                if (shouldSnapToNearestPickPoint()) {
                    tilt = riggingService.getAngleToSubsequentPickPoint(getSelectedEntity(), tilt);
                    LOGGER.trace("Snapping to PickPoint - updated tilt value from suggested {} to {} to match angle of next hole", newValue, tilt);
                }
                LOGGER.trace("About to tilt {} to {} degrees", getSelectedEntity(), newValue);
                commandService.tilt(getSelectedEntity(), tilt);
            });
        }
    };

    /**
     * Turns a horizontal spinner change into a turn command on the selection.
     */
    private final ChangeListener<? super Double> horSpinnerChangeListener = (obs, oldValue, newValue) -> {
        if (getSelectedEntity() != null && newValue != null) {
            runIgnoringNotifications(() -> commandService.turn(getSelectedEntity(), newValue));
        }
    };

    /**
     * Applies the checkbox to the aim spinner first, which may already issue a tilt to the nearest
     * pick point, then stores the flag on the setup itself.
     */
    private final ChangeListener<? super Boolean> snapToNearestPickPointChangeListener = (obs, oldValue, selected) -> {
        if (getSelectedEntity() != null && selected != null) {
            runIgnoringNotifications(() -> {
                configureAimSpinner(selected);
                getSelectedEntity().setSnappedToNearestPickPoint(selected);
            });
        }
    };

    /**
     * Replaces only X and keeps Y and Z from the setup's current position, so each axis spinner
     * relocates along its own axis. Example: position (1, 2, 3) and new value 5 relocate to (5, 2,
     * 3).
     */
    private final ChangeListener<Double> xPositionSpinnerChangeListener = (obs, oldValue, newValue) -> {
        if (getSelectedEntity() != null && newValue != null) {
            runIgnoringNotifications(() -> {
                Point position = getSelectedEntity().getPosition();
                Point newPosition = new Point(newValue, position.getY(), position.getZ());
                commandService.relocate(getSelectedEntity(), newPosition);
            });
        }
    };

    /**
     * Same as the X listener but for Y: position (1, 2, 3) and new value 4 relocate to (1, 4, 3).
     */
    private final ChangeListener<Double> yPositionSpinnerChangeListener = (obs, oldValue, newValue) -> {
        if (getSelectedEntity() != null && newValue != null) {
            runIgnoringNotifications(() -> {
                Point position = getSelectedEntity().getPosition();
                Point newPosition = new Point(position.getX(), newValue, position.getZ());
                commandService.relocate(getSelectedEntity(), newPosition);
            });
        }
    };

    /**
     * Like the X and Y listeners, this is wrapped in runIgnoringNotifications, so a Z value set from
     * inside another guarded update issues no relocate.
     */
    private final ChangeListener<Double> zPositionSpinnerChangeListener = (observable, oldValue, newValue) -> {
        if (getSelectedEntity() != null && newValue != null) {
            runIgnoringNotifications(() -> {
                Point position = getSelectedEntity().getPosition();
                Point newPosition = new Point(position.getX(), position.getY(), newValue);
                commandService.relocate(getSelectedEntity(), newPosition);
            });
        }
    };


    /**
     * Moves the setup by the change in slice X along the same rotated axis used by
     * computeAbsoluteSliceX, so its projection grows by exactly delta: (x + d·cos)·cos − (y −
     * d·sin)·sin = x·cos − y·sin + d. Example: turn 0 and a change from 1.0 to 1.5 move X by 0.5
     * and leave Y alone. Unlike the other listeners it needs the old value too.
     */
    private final ChangeListener<Double> sliceXSpinnerChangeListener = (obs, oldSliceX, newSliceX) -> {
        if (getSelectedEntity() != null && newSliceX != null && oldSliceX != null) {
            runIgnoringNotifications(() -> {
                double delta = newSliceX - oldSliceX;
                double turnRad = Math.toRadians(getSelectedEntity().getTurn());
                double cos = Math.cos(turnRad);
                double sin = Math.sin(turnRad);
                Point position = getSelectedEntity().getPosition();
                Point newPosition = new Point(position.getX() + delta * cos, position.getY() - delta * sin, position.getZ());
                commandService.relocate(getSelectedEntity(), newPosition);
            });
        }
    };

    /**
     * Slice Z is the absolute Z coordinate, so this relocates exactly like the Z position
     * listener.
     */
    private final ChangeListener<Double> sliceZSpinnerChangeListener = (obs, oldSliceZ, newSliceZ) -> {
        if (getSelectedEntity() != null && newSliceZ != null) {
            runIgnoringNotifications(() -> {
                Point position = getSelectedEntity().getPosition();
                Point newPosition = new Point(position.getX(), position.getY(), newSliceZ);
                commandService.relocate(getSelectedEntity(), newPosition);
            });
        }
    };

    /**
     * Mirrors model property events for the selected setup back into the controls; attached to the
     * selection in registerListeners.
     */
    private PropertyChangedListener setupChangedListener = (args -> {
        switch (args.getPropertyName()) {
            case "position":
                // Guarded so that the spinner values set below do not send relocate commands
                // through their own listeners. If the event arrives while a spinner's own guarded
                // relocate is running, this whole update is skipped because that run already holds
                // the flag.
                runIgnoringNotifications(() -> {
                    Point pos = (Point) args.getNewValue();

                    // changeViewMode shows and hides the X, Y and Z spinners together, so X's
                    // visibility stands for all three. Each value is written only when it differs,
                    // to avoid needless change events.
                    if (xPositionSpinner.isVisible()) {
                        if (pos.getX() != xPositionSpinner.getValue()) {
                            xPositionSpinner.getValueFactory().setValue(pos.getX());
                        }
                        if (pos.getY() != yPositionSpinner.getValue()) {
                            yPositionSpinner.getValueFactory().setValue(pos.getY());
                        }
                        if (pos.getZ() != zPositionSpinner.getValue()) {
                            zPositionSpinner.getValueFactory().setValue(pos.getZ());
                        }
                    }

                    if (sliceXSpinner.isVisible()) {
                        updateSliceXSpinner();
                    }

                    if (sliceZSpinner.isVisible()) {
                        updateSliceZSpinner();
                    }

                });
                break;
            case "deployment":
                // The deployment type decides whether aiming applies at all.
                runIgnoringNotifications(() -> {
                    updateAimSpinnerVisibility();
                });
                break;
            case "tilt":
                Double tilt = (Double) args.getNewValue();
                // Not wrapped in a guarded run. In the non-snapping branch, setting the value
                // fires aimSpinnerChangeListener, which, unless a guarded run is active, sends a
                // tilt command carrying the value just received.
                if (tilt != aimSpinner.getValue()) {
                    // When snapping, the aim listener would treat the value as a hint and move on
                    // to the following pick point, so it is detached while the value is written.
                    if (shouldSnapToNearestPickPoint()) {
                        setPropertyWithoutFiringEvent(aimSpinner.getValueFactory().valueProperty(), aimSpinnerChangeListener, tilt);
                    } else {
                        aimSpinner.getValueFactory().setValue(tilt);
                    }
                }
                break;
            case "turn":
                Double turn = (Double) args.getNewValue();
                if (turn != horSpinner.getValue()) {
                    horSpinner.getValueFactory().setValue(turn);
                }
                break;
            case "snappedToNearestPickPoint":
                LOGGER.trace(String.format("Property snappedToNearestPickPoint set to %s on %s", args.getNewValue(), getSelectedEntity()));
                boolean snapped = Boolean.TRUE.equals(args.getNewValue());
                // The checkbox is updated with its own listener detached, so the model value is
                // not written back to the setup; only unchecking reconfigures the aim spinner
                // here.
                if (snapToNearestPickPointCheckBox.isSelected() != snapped) {
                    snapToNearestPickPointCheckBox.selectedProperty().removeListener(snapToNearestPickPointChangeListener);
                    snapToNearestPickPointCheckBox.setSelected(snapped);
                    snapToNearestPickPointCheckBox.selectedProperty().addListener(snapToNearestPickPointChangeListener);
                    if (!snapped) {
                        configureAimSpinner(false);
                    }
                }
                // Runs on every snappedToNearestPickPoint event, whether or not the checkbox had
                // to change.
                arrayService.changeSnappedToNearestPickPoint(getSelectedEntity(), snapped);
                break;
            case "rearranged":
                // A rearrangement can change whether the setup is flown and where its pick points
                // lie. The flown state is refreshed first, then the current aim is re-snapped, and
                // the 0.1 degree tolerance in snapToNearestPickPoint decides whether a tilt is
                // sent.
                Boolean rearranged = (Boolean) args.getNewValue();
                if (rearranged) {
                    updateFlownProperty();
                    if (shouldSnapToNearestPickPoint()) {
                        snapToNearestPickPoint(aimSpinner.getValue());
                    }
                }
                break;
            default:
                LOGGER.trace(String.format("Notified of change of property %s to %s", args.getPropertyName(), args.getNewValue()));
                break;
        }
    });

    /**
     * Switches the aim spinner between free entry and pick point stepping. When snapping, typing
     * is disabled, the arrows get pick point tooltips, the editor text is greyed and the current
     * tilt moves to the nearest pick point. Passing false clears the tooltips and style and
     * restores editing but leaves the tilt as it is. The Boolean is unboxed, so it must not be
     * null.
     */
    private void configureAimSpinner(Boolean isSnappedToNearestPickPoint) {
        aimSpinner.editableProperty().set(!isSnappedToNearestPickPoint);
        aimSpinner.setArrowButtonTooltips(isSnappedToNearestPickPoint ? "Advance to Previous Pick Point" : null,
                isSnappedToNearestPickPoint ? "Advance to Next Pick Point" : null);
        if (isSnappedToNearestPickPoint) {
            double originalTilt = aimSpinner.getValue();
            snapToNearestPickPoint(originalTilt);
        }
        aimSpinner.getEditor().setStyle(isSnappedToNearestPickPoint ? "-fx-text-fill: -d3-disabled-color;" : "");
    }

    /**
     * Asks riggingService for the nearest pick point angle and sends a tilt only when it differs
     * from originalTilt by more than 0.1 degrees. Example: originalTilt 12.0 and nearest 12.05
     * send nothing, while nearest 12.5 sends a tilt to 12.5. A null angle counts as equal, so
     * nothing is sent.
     */
    private void snapToNearestPickPoint(double originalTilt) {
        double aimSpinnerEpsilon = 0.1d;
        Double tilt = riggingService.getAngleToNearestPickPoint(getSelectedEntity());
        if (!equalsWithinTolerance(originalTilt, tilt, aimSpinnerEpsilon)) {
            commandService.tilt(getSelectedEntity(), tilt);
            LOGGER.trace(String.format("Changed tilt value from %s to %s", originalTilt, tilt));
        }
    }

    /**
     * Snapping applies only when the box is checked and the setup is flown; a checked box on a
     * setup that is not flown leaves the aim listener sending raw values.
     */
    private boolean shouldSnapToNearestPickPoint() {
        return snapToNearestPickPointCheckBox.isSelected() && flownProperty.get();
    }

    /**
     * A null on either side counts as equal, so callers take no action on a missing value.
     * Example: 3.0 and 3.05 with epsilon 0.1 are equal, while 3.0 and 3.2 are not.
     */
    private boolean equalsWithinTolerance(Double oldValue, Double newValue, double epsilon) {
        if (oldValue != null && newValue != null) {
            return Math.abs(oldValue - newValue) <= epsilon;
        } else {
            return true;
        }
    }

    /**
     * Detaches only the given listener around the write; any other listener on the property still
     * sees the change.
     */
    private <T> void setPropertyWithoutFiringEvent(ObjectProperty<T> property, ChangeListener<? super T> listener, T newValue) {
        LOGGER.trace(String.format("Updating Property %s to new value %s (*without* firing events)", property, newValue));
        property.removeListener(listener);
        property.setValue(newValue);
        property.addListener(listener);
        LOGGER.trace(String.format("Property %s on updated new value %s (*without* firing events)", property, newValue));
    }

    /**
     * notificationsEnabled starts true so the first guarded update runs; the controls themselves
     * are created later in initControls.
     */
    public PositionWidget() {
        super(new Class[]{SpeakerSetup.class}, AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
        getStyleClass().add("position-widget");
        setTitle(getBundle().getString("widget.position.title"));
        notificationsEnabled = true;
    }

    @Override
    public Class<SpeakerSetup>[] getSelectionClasses() {
        return new Class[]{SpeakerSetup.class};
    }

    @Override
    public void setSelection(SpeakerSetup setup) {
        // Reselecting the same setup does nothing.
        if (Objects.equals(setup, getSelectedEntity())) {
            return;
        }
        // A previous selection is cleared first so its spinner listeners are removed before the
        // new setup is taken on.
        if (getSelectedEntity() != null) {
            clearSelection();
        }
        super.setSelection(setup);
        // These updates touch the aim and position spinners without null checks, so they rely on
        // the controls existing by this point.
        updateAimSpinnerVisibility();
        updateFlownProperty();
        changeViewMode();
    }

    @Override
    public boolean containsSelection() {
        return getSelectedEntity() != null;
    }

    /**
     * Removes the value listeners from each control that was built, and a control can still be
     * null if no selection was ever shown. The length spinners are also disposed, while the aim
     * and horizontal spinners and the checkbox only lose their listeners.
     */
    @Override
    public void clearSelection() {
        super.clearSelection();
        if (xPositionSpinner != null) {
            xPositionSpinner.getValueFactory().valueProperty().removeListener(xPositionSpinnerChangeListener);
            xPositionSpinner.dispose();
        }
        if (yPositionSpinner != null) {
            yPositionSpinner.getValueFactory().valueProperty().removeListener(yPositionSpinnerChangeListener);
            yPositionSpinner.dispose();
        }
        if (zPositionSpinner != null) {
            zPositionSpinner.getValueFactory().valueProperty().removeListener(zPositionSpinnerChangeListener);
            zPositionSpinner.dispose();
        }

        if (sliceXSpinner != null) {
            sliceXSpinner.getValueFactory().valueProperty().removeListener(sliceXSpinnerChangeListener);
            sliceXSpinner.dispose();
        }
        if (sliceZSpinner != null) {
            sliceZSpinner.getValueFactory().valueProperty().removeListener(sliceZSpinnerChangeListener);
            sliceZSpinner.dispose();
        }

        if (aimSpinner != null) {
            aimSpinner.getValueFactory().valueProperty().removeListener(aimSpinnerChangeListener);
        }

        if (snapToNearestPickPointCheckBox != null) {
            snapToNearestPickPointCheckBox.selectedProperty().removeListener(snapToNearestPickPointChangeListener);
        }

        if (horSpinner != null) {
            horSpinner.getValueFactory().valueProperty().removeListener(horSpinnerChangeListener);
        }
    }

    @Override
    protected void registerListeners() {
        // The setup listener is attached only when there is a selection, but the view mode
        // listener is attached in every case.
        if (getSelectedEntity() != null) {
            getSelectedEntity().addEntityChangedListener(setupChangedListener);
        }
        uiModel.viewModeProperty().addListener(viewModeChangeListener);
    }

    @Override
    protected void unregisterListeners() {
        if (getSelectedEntity() != null) {
            getSelectedEntity().removeEntityChangedListener(setupChangedListener);
        }
        uiModel.viewModeProperty().removeListener(viewModeChangeListener);
    }

    @Override
    protected void initControls() {

        // The root layout is set even without a selection, so the widget then has a layout but no
        // controls, and the control fields stay null.
        setRootLayout(layoutFactory.createPropertyWidgetLayout());

        SpeakerSetup setup = getSelectedEntity();
        if (setup == null) {
            return;
        }
        xPositionSpinner = createPositionSpinner(setup.getPosition().getX(), xPositionSpinnerChangeListener);
        xPositionSpinner.setId("xPositionSpinner");
        yPositionSpinner = createPositionSpinner(setup.getPosition().getY(), yPositionSpinnerChangeListener);
        yPositionSpinner.setId("yPositionSpinner");
        zPositionSpinner = createPositionSpinner(setup.getPosition().getZ(), zPositionSpinnerChangeListener);
        zPositionSpinner.setId("zPositionSpinner");

        // The slice X spinner gets no starting value here; updateSliceXSpinner or
        // resetSliceXBaseline fills it.
        sliceXSpinner = controlsFactory.createLengthSpinnerHorizontal();
        sliceXSpinner.getValueFactory().valueProperty().addListener(sliceXSpinnerChangeListener);

        sliceZSpinner = controlsFactory.createLengthSpinnerHorizontal();
        // The slice Z value is filled before its listener is attached, so the initial fill does
        // not relocate the setup.
        updateSliceZSpinner();
        sliceZSpinner.getValueFactory().valueProperty().addListener(sliceZSpinnerChangeListener);

        // Aim covers -90 to 90 degrees in half-degree steps; the current tilt is set before the
        // listener is attached so it sends no tilt.
        aimSpinner = controlsFactory.createAngleSpinner(-90d, 90d);
        aimSpinner.getValueFactory().setValue(setup.getTilt());
        aimSpinner.setAmountToStepBy(0.5d);
        aimSpinner.getValueFactory().valueProperty().addListener(aimSpinnerChangeListener);
        aimSpinner.setId("aimSpinner");

        snapToNearestPickPointCheckBox = controlsFactory.createCheckBox("Snap to Nearest Pick Point", setup.isSnappedToNearestPickPoint());
        snapToNearestPickPointCheckBox.selectedProperty().addListener(snapToNearestPickPointChangeListener);
        snapToNearestPickPointCheckBox.setId("snapToNearestCheckBox");
        snapToNearestPickPointCheckBox.setManaged(true);

        // Applies the stored snap state directly rather than through the checkbox listener; a
        // checked state can already send a tilt to the nearest pick point.
        configureAimSpinner(snapToNearestPickPointCheckBox.isSelected());

        Label aimLabel = controlsFactory.createPropertyLabel("Aim");
        // Each label follows the visibility and layout of its spinner, so hiding a spinner also
        // hides its label.
        aimLabel.visibleProperty().bind(aimSpinner.visibleProperty());
        aimLabel.managedProperty().bind(aimSpinner.managedProperty());

        // Horizontal turn covers -180 to 180 degrees in one-degree steps.
        horSpinner = controlsFactory.createAngleSpinner(-180d, 180d);
        horSpinner.getValueFactory().setValue(setup.getTurn());
        horSpinner.setAmountToStepBy(1.0d);
        horSpinner.getValueFactory().valueProperty().addListener(horSpinnerChangeListener);
        horSpinner.setId("horizontalSpinner");


        // Begins an interaction on the UI indicators when a spinner's edit starts and ends it when
        // editing stops, so the calls stay paired per spinner.
        for (AbstractSpinner<?> spinner : new AbstractSpinner<?>[]{xPositionSpinner, yPositionSpinner, zPositionSpinner,
                sliceXSpinner, sliceZSpinner, aimSpinner, horSpinner}) {
            spinner.editInProgressProperty().addListener((ChangeListener<Boolean>) (obs, wasEditing, isEditing) -> {
                if (isEditing) {
                    uiModel.getIndicators().beginInteraction();
                } else {
                    uiModel.getIndicators().endInteraction();
                }
            });
        }

        Label horizontalLabel = controlsFactory.createPropertyLabel("Horizontal");
        horizontalLabel.visibleProperty().bind(horSpinner.visibleProperty());
        horizontalLabel.managedProperty().bind(horSpinner.managedProperty());

        Label xLabel = controlsFactory.createPropertyLabel("X");
        xLabel.setStyle("-fx-text-fill: RED");
        xLabel.visibleProperty().bind(xPositionSpinner.visibleProperty());
        xLabel.managedProperty().bind(xPositionSpinner.managedProperty());

        Label yLabel = controlsFactory.createPropertyLabel("Y");
        yLabel.setStyle("-fx-text-fill: GREEN");
        yLabel.visibleProperty().bind(yPositionSpinner.visibleProperty());
        yLabel.managedProperty().bind(yPositionSpinner.managedProperty());

        Label zLabel = controlsFactory.createPropertyLabel("Z");
        zLabel.setStyle("-fx-text-fill: DARKBLUE");
        zLabel.visibleProperty().bind(zPositionSpinner.visibleProperty());
        zLabel.managedProperty().bind(zPositionSpinner.managedProperty());

        Label sliceXLabel = controlsFactory.createPropertyLabel("Slice X");
        sliceXLabel.setStyle("-fx-text-fill: RED");
        sliceXLabel.visibleProperty().bind(sliceXSpinner.visibleProperty());
        sliceXLabel.managedProperty().bind(sliceXSpinner.managedProperty());

        Label sliceZLabel = controlsFactory.createPropertyLabel("Slice Z");
        sliceZLabel.setStyle("-fx-text-fill: DARKBLUE");
        sliceZLabel.visibleProperty().bind(sliceZSpinner.visibleProperty());
        sliceZLabel.managedProperty().bind(sliceZSpinner.managedProperty());


        // Labels and spinners are added in pairs, and the checkbox gets the span constraint.
        getRootLayout().
                add(xLabel).add(xPositionSpinner).
                add(yLabel).add(yPositionSpinner).
                add(zLabel).add(zPositionSpinner).
                add(sliceXLabel).add(sliceXSpinner).
                add(sliceZLabel).add(sliceZSpinner).
                add(aimLabel).add(aimSpinner).
                add(snapToNearestPickPointCheckBox, "span").
                add(horizontalLabel).add(horSpinner);

        // The checkbox is shown, and takes layout space, only while the binding holds, so it
        // follows flown and view mode changes without further code.
        BooleanExpression snapVisibility = snapVisibility(setup);
        snapToNearestPickPointCheckBox.visibleProperty().bind(snapVisibility);
        snapToNearestPickPointCheckBox.managedProperty().bind(snapVisibility);
    }

    /**
     * Non-array device types show the checkbox whenever the setup is flown; array types also
     * require the SLICE view mode.
     */
    private BooleanExpression snapVisibility(SpeakerSetup setup) {
        if (!libraryService.isArrayType(setup.getLibraryId())) {
            return flownProperty;
        } else {
            return flownProperty.and(uiModel.viewModeProperty().isEqualTo(ViewMode.SLICE));
        }
    }

    /**
     * The initial value is set before the listener is attached, so building the spinner does not
     * relocate the setup.
     */
    private LengthSpinner createPositionSpinner(double initialValue, ChangeListener<Double> valueListener) {
        LengthSpinner result = controlsFactory.createLengthSpinnerHorizontal();
        result.getValueFactory().setValue(initialValue);
        result.getValueFactory().valueProperty().addListener(valueListener);
        return result;
    }

    /**
     * Writes only on change to avoid a needless event; it is called from the guarded position
     * update, so the write sends no relocate.
     */
    private void updateSliceXSpinner() {
        double sliceX = computeSliceX();
        if (sliceX != sliceXSpinner.getValue()) {
            sliceXSpinner.getValueFactory().setValue(sliceX);
        }
    }

    /**
     * Projects the position onto the horizontal axis rotated by the setup's turn, giving
     * x·cos(turn) − y·sin(turn). Example: turn 90 degrees and position (2, 3) give 2·0 − 3·1 = −3,
     * and turn 0 gives just x.
     */
    private double computeAbsoluteSliceX() {
        Point pos = getSelectedEntity().getPosition();
        double turnRad = Math.toRadians(getSelectedEntity().getTurn());
        return pos.getX() * Math.cos(turnRad) - pos.getY() * Math.sin(turnRad);
    }

    private double computeSliceX() {
        return computeAbsoluteSliceX() - sliceXBaseline;
    }

    /**
     * Slice Z shows the absolute Z coordinate and is written only when it differs.
     */
    private void updateSliceZSpinner() {
        double zPos = getSelectedEntity().getPosition().getZ();
        if (zPos != sliceZSpinner.getValue()) {
            sliceZSpinner.getValueFactory().setValue(zPos);
        }
    }

    /**
     * Updates flownProperty, which also drives the checkbox visibility binding.
     */
    private void updateFlownProperty() {
        boolean isFlown = arrayService.isFlown(getSelectedEntity());
        flownProperty.set(isFlown);
    }

    /**
     * Aiming is hidden for stacked deployments and for sub device types; without a deployment the
     * current visibility stays as it is.
     */
    private void updateAimSpinnerVisibility() {
        if (getSelectedEntity() != null) {
            if (getSelectedEntity().getDeployment() != null) {
                Support support = getSelectedEntity().getDeployment().getType();
                boolean isSub = libraryService.isSubDeviceType(getSelectedEntity().getLibraryId());
                boolean visible = !support.equals(Support.STACK) && !isSub;
                aimSpinner.setVisible(visible);
                aimSpinner.setManaged(visible);
            }
        }
    }

    /**
     * NORMAL shows X, Y, Z and horizontal and hides both slice spinners, while SLICE shows only
     * slice Z. Aim and the checkbox are not touched here, and any other view mode matches no case
     * and changes nothing.
     */
    private void changeViewMode() {
        switch (uiModel.getViewMode()) {
            case NORMAL:
                xPositionSpinner.setVisible(true);
                xPositionSpinner.setManaged(true);
                yPositionSpinner.setVisible(true);
                yPositionSpinner.setManaged(true);
                zPositionSpinner.setVisible(true);
                zPositionSpinner.setManaged(true);
                horSpinner.setVisible(true);
                horSpinner.setManaged(true);
                sliceXSpinner.setVisible(false);
                sliceXSpinner.setManaged(false);
                sliceZSpinner.setVisible(false);
                sliceZSpinner.setManaged(false);
                // Position events only refresh visible spinners, so X, Y and Z may be stale after
                // edits in slice mode. They are refreshed here inside a guarded run, so writing
                // them sends no relocate.
                if (getSelectedEntity() != null) {
                    runIgnoringNotifications(() -> {
                        Point pos = getSelectedEntity().getPosition();
                        xPositionSpinner.getValueFactory().setValue(pos.getX());
                        yPositionSpinner.getValueFactory().setValue(pos.getY());
                        zPositionSpinner.getValueFactory().setValue(pos.getZ());
                    });
                }
                break;
            case SLICE:
                xPositionSpinner.setVisible(false);
                xPositionSpinner.setManaged(false);
                yPositionSpinner.setVisible(false);
                yPositionSpinner.setManaged(false);
                zPositionSpinner.setVisible(false);
                zPositionSpinner.setManaged(false);
                horSpinner.setVisible(false);
                horSpinner.setManaged(false);
                sliceXSpinner.setVisible(false);
                sliceXSpinner.setManaged(false);
                sliceZSpinner.setVisible(true);
                sliceZSpinner.setManaged(true);
                if (getSelectedEntity() != null) {
                    // Refreshes slice Z from the model without relocating; the slice X baseline is
                    // reset only when SHOW_SLICE_X is set.
                    runIgnoringNotifications(() -> {
                        updateSliceZSpinner();
                        if (SHOW_SLICE_X) {
                            resetSliceXBaseline();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Runs the action with notificationsEnabled cleared and sets it back afterwards. A call made
     * while another is running is dropped, not deferred, which stops a spinner write made inside a
     * guarded model update from sending a command back.
     */
    private void runIgnoringNotifications(Runnable runnable) {
        if (notificationsEnabled) {
            notificationsEnabled = false;
            runnable.run();
            notificationsEnabled = true;
        }
    }

    /**
     * Makes the current position the slice X origin and shows 0; it is called inside a guarded
     * update so setting 0 does not move the setup.
     */
    private void resetSliceXBaseline() {
        sliceXBaseline = computeAbsoluteSliceX();
        sliceXSpinner.getValueFactory().setValue(0.0d);
    }
}
