/*
 * Edits the rotation of a selected QuadFace: a Local/World segmented switch picks the rotation
 * origin type, and an angle spinner sets the rotation about z. User changes flow from the spinner
 * and toggle listeners to CommandUIService. Model changes flow back through faceChangedListener,
 * which rewrites the controls. The spinner is updated with its listener detached, and the toggle
 * listener skips the command when the face already has the chosen type, so neither path echoes
 * back. initControls builds the controls from the selected face, and registerListeners and
 * unregisterListeners attach and detach faceChangedListener.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionWidget;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.inject.Inject;

import org.controlsfx.control.SegmentedButton;

/**
 * Widget that allows the rotation origin type and rotation angle of a {@link QuadFace} to be edited.
 */
class RotationWidget extends AbstractSelectionWidget<QuadFace> {
    // =================================================================================================================
    // Dependencies.
    @Inject private CommandUIService commandService;

    // =================================================================================================================
    // Widgets.

    private UnitsSpinner zRotSpinner;

    private RadioButton localOriginButton;
    private RadioButton worldOriginButton;
    private SegmentedButton originRotationSwitch;

    // =================================================================================================================
    // UI Event Listeners.

    /**
     * Called when the face rotation UI component changes.
     */
    private final ChangeListener<? super Double> zRotSpinnerChangeListener = (observable, oldValue, newValue) -> {
        // Targets the face selected at the moment of the change; nothing is sent without a face or
        // when the spinner value is null.
        final QuadFace currentFace = getSelectedEntity();
        if (currentFace != null && newValue != null) {
            commandService.quadRotate(currentFace, newValue.doubleValue());
        }
    };

    /**
     * Called when origin rotation type UI component changes.
     */
    private final ChangeListener<? super Toggle> originRotationChangeListener = (observable, oldValue, newValue) -> {
        // A null toggle means the group has no selection, which carries no rotation type, so it is
        // ignored.
        if (newValue == null) {
            return;
        }

        QuadFace currentFace = getSelectedEntity();
        if (currentFace != null) {
            final RadioButton button = (RadioButton) newValue;
            // The branch is chosen by the button id set in initControls, so these strings must
            // stay in step with the setId calls there.
            final String id = button.getId();

            // Apply the change to the face if different from the original value.
            if (id.equals("localOriginButton")) {
                // Skipping an unchanged type matters because faceChangedListener selects a button
                // when the model reports rotateType. For example, a model change to WORLD selects
                // worldOriginButton; this listener then runs, and when the face already reports
                // WORLD it sends no second command.
                if (currentFace.getRotateType() != QuadFace.Rotate.LOCAL) {
                    commandService.quadRotateType(currentFace, QuadFace.Rotate.LOCAL);
                }
            } else if (id.equals("worldOriginButton")) {
                if (currentFace.getRotateType() != QuadFace.Rotate.WORLD) {
                    commandService.quadRotateType(currentFace, QuadFace.Rotate.WORLD);
                }
            }
        }
    };

    // =================================================================================================================
    // PropertyChangedListener Implementations

    /**
     * Listens for changes in the face rotation and rotate type.
     * Updates the rotation fields and radio buttons accordingly.
     */
    private PropertyChangedListener faceChangedListener = (PropertyChangedArgs args) -> {
        if (args.isChanged("rotate")) {
            // The spinner's change listener is detached while the value is set, so the update
            // does not send a quadRotate command back to the model.
            zRotSpinner.getValueFactory().valueProperty().removeListener(zRotSpinnerChangeListener);
            // The finally block reattaches the listener even if the cast or setValue throws, so
            // the spinner never stays disconnected from the model.
            try {
                zRotSpinner.getValueFactory().setValue((Double) args.getNewValue());
            } finally {
                zRotSpinner.getValueFactory().valueProperty().addListener(zRotSpinnerChangeListener);
            }
        } else if (args.isChanged("rotateType")) {
            // Exactly one of the two buttons ends up selected: LOCAL selects Local and clears
            // World, and any other type selects World.
            boolean localRotate = (QuadFace.Rotate) args.getNewValue() == QuadFace.Rotate.LOCAL;

            localOriginButton.setSelected(localRotate);
            worldOriginButton.setSelected(!localRotate);
        }
    };

    // =================================================================================================================
    // Constructor / Set-up.

    public RotationWidget() {
        super(QuadFace.class);
        setTitle("Rotation");
    }

    // =================================================================================================================
    // AbstractSelectionWidget Overrides.

    @Override
    protected void initControls() {

        // Construct layout.
        setRootLayout(layoutFactory.createPropertyWidgetLayout());

        final QuadFace face = getSelectedEntity();
        if (face == null) {
            return;
        }

        // Origin space selection.
        final Label originLabel = controlsFactory.createPropertyLabel("Origin");
        getRootLayout().add(originLabel);

        // Any rotate type other than LOCAL shows the World button as selected.
        final boolean localOriginSel = face.getRotateType() == QuadFace.Rotate.LOCAL;
        localOriginButton = controlsFactory.createRadioToggleButton("Local");
        localOriginButton.setSelected(localOriginSel);
        localOriginButton.setId("localOriginButton");
        localOriginButton.setMaxWidth(Double.MAX_VALUE);

        worldOriginButton = controlsFactory.createRadioToggleButton("World");
        worldOriginButton.setSelected(!localOriginSel);
        worldOriginButton.setId("worldOriginButton");
        worldOriginButton.setMaxWidth(Double.MAX_VALUE);

        originRotationSwitch = new SegmentedButton(localOriginButton, worldOriginButton);
        originRotationSwitch.setMaxWidth(Double.MAX_VALUE);

        final HBox b = new HBox(originRotationSwitch);
        b.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(originRotationSwitch, Priority.ALWAYS);
        HBox.setHgrow(localOriginButton, Priority.ALWAYS);
        HBox.setHgrow(worldOriginButton, Priority.ALWAYS);
        getRootLayout().add(originRotationSwitch);

        // The toggle listener is attached after both buttons have their initial selection, so
        // building the controls issues no quadRotateType command.
        originRotationSwitch.getToggleGroup().selectedToggleProperty().addListener(originRotationChangeListener);

        // Z rotation.
        final Label zLabel = controlsFactory.createPropertyLabel("z");
        getRootLayout().add(zLabel);

        // The spinner accepts angles from -360 to 360. Its value is set before the listener is
        // attached, so the initial display sends no quadRotate command.
        zRotSpinner = controlsFactory.createAngleSpinner(-360, 360);
        zRotSpinner.getValueFactory().setValue(face.getRotate());
        zRotSpinner.getValueFactory().valueProperty().addListener(zRotSpinnerChangeListener);
        // While the user is typing in the spinner, the UI indicators are told an interaction is in
        // progress, and they are told it has ended when editing stops.
        zRotSpinner.editInProgressProperty().addListener((observable, wasEditing, isEditing) -> {
            if (isEditing){
                uiModel.getIndicators().beginInteraction();
            } else {
                uiModel.getIndicators().endInteraction();
            }
        });
        getRootLayout().add(zRotSpinner);
    }

    @Override
    public void clearSelection() {

        // Both controls are null if initControls returned early with no face, hence the checks;
        // only the command listeners are removed here.
        if (zRotSpinner != null) {
            zRotSpinner.getValueFactory().valueProperty().removeListener(zRotSpinnerChangeListener);
        }

        if (originRotationSwitch != null) {
            originRotationSwitch.getToggleGroup().selectedToggleProperty().removeListener(originRotationChangeListener);
        }

        super.clearSelection();
    }

    // =================================================================================================================
    // PropertyChangedListener Implementations.

    @Override
    protected void registerListeners() {
        // The listener is added to the currently selected face, and unregisterListeners removes it
        // from the face selected when it is called, so both must run against the same face.
        final QuadFace face = getSelectedEntity();
        if (face != null) {
            face.addEntityChangedListener(faceChangedListener);
        }
    }

    @Override
    protected void unregisterListeners() {
        final QuadFace face = getSelectedEntity();
        if (face != null) {
            face.removeEntityChangedListener(faceChangedListener);
        }
    }

}
