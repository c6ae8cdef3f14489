package com.evberen.d3.ui.mainwindow.views.widgets.coverage;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.coverage.SetAudienceHeightAction;
import com.evberen.d3.ui.base.actions.coverage.SetAudienceHeightByLayerAction;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.controlsfx.control.SegmentedButton;
import org.controlsfx.glyphfont.Glyph;

/**
 * Pane for setting audience height on chosen surfaces or layers, listening to both the height
 * settings and the user config. It must be wired up by init() before attach(), and detach()
 * removes both listeners again.
 */
public class VariableHeightPane extends AbstractHeightPane implements PropertyChangeListener {

    @Inject
    private ControlsFactoryUIService controlsFactory;
    @Inject
    private ActionsRegistry actionsRegistry;

    private SetAudienceHeightAction setAudienceHeightByFaceAction;
    private SetAudienceHeightByLayerAction setAudienceHeightByLayerAction;

    private AudienceHeightSettings audienceHeightSettings;
    private final BooleanProperty applyByLayer;

    private Label standingColorLabel;
    private Label standingLabel;
    private Label seatingColorLabel;
    private Label seatingLabel;
    private Label customColorLabel;
    private LengthSpinner customHeightSpinner;

    private ToggleGroup toggleGroup;

    /**
     * Clears the standing/seating/custom selection once neither the face action nor the layer
     * action is active, so the buttons do not stay pressed after the tool ends.
     */
    private InvalidationListener selectedUserToolListener = obs -> {
        // If both actions are not activated (so no longer selecting faces)
        // deselect the audience height toggle buttons
        if (!setAudienceHeightByFaceAction.isActivated() && !setAudienceHeightByLayerAction.isActivated()) {
            // Selecting null fires the toggle group listener, which in turn disables both actions
            // through applyAudienceHeightToFaces.
            toggleGroup.selectToggle(null);
        }
    };

    /**
     * Reentrancy guard for runIgnoringEvents, so that a model or control change made inside a
     * handler does not trigger another handler.
     */
    private boolean ignoreEvents;

    public VariableHeightPane() {
        applyByLayer = new SimpleBooleanProperty();
    }

    /**
     * Needs the injected fields, so it has to run after injection. It must also run before
     * attach(), because refreshUi uses the controls created here.
     */
    public void init() {
        // Get reference to actions first
        setAudienceHeightByFaceAction = actionsRegistry.getAction(SetAudienceHeightAction.class);
        // Both actions are fetched before any listener is added, since the listeners and
        // selectedUserToolListener dereference them.
        setAudienceHeightByLayerAction = actionsRegistry.getAction(SetAudienceHeightByLayerAction.class);

        // Define the layout
        setLayoutConstraints(new LC().insets("10 0 0 0").gridGapY(String.valueOf(11.0)).wrapAfter(3));
        // A three-column grid of color label, growing text label and a fixed 130 px button column.
        // wrapAfter(3) starts a new row after every three added components.
        setColumnConstraints(new AC().gap().grow().fill().gap().size("130:130:130").fill());
        setRowConstraints(new AC().align("center"));

        // Setup apply to toggle buttons
        add(controlsFactory.createLabel("Apply to:"), "growx, span");

        // Create toggle buttons for generate setting
        RadioButton surfaceButton = controlsFactory.createRadioToggleButton("Surface");
        surfaceButton.setPrefWidth(90);
        surfaceButton.setSelected(true);

        RadioButton layerButton = controlsFactory.createRadioToggleButton("Layer");
        layerButton.setPrefWidth(90);
        // applyByLayer follows the Layer button, so it is false while Surface is selected.
        applyByLayer.bind(layerButton.selectedProperty());

        SegmentedButton applyToButton = new SegmentedButton(surfaceButton, layerButton);
        applyToButton.getToggleGroup().selectToggle(surfaceButton);
        applyToButton.setMaxWidth(Double.MAX_VALUE); // Allow grow to work

        // A switch between Surface and Layer re-runs the apply step, so an active height selection
        // moves over to the other action straight away.
        applyToButton.getToggleGroup().selectedToggleProperty().addListener((obs, oldVal, selection) -> runIgnoringEvents(() -> {
            // Apply the selection
            applyAudienceHeightToFaces();
        }));

        // Add role buttons
        add(applyToButton, "span");

        // Prepare the toggle group for the standing/seating controls
        toggleGroup = new ToggleGroup();

        // Add standing
        standingColorLabel = controlsFactory.createColorLabel();

        standingLabel = controlsFactory.createLabel("Standing");

        ToggleButton standingButton = new ToggleButton("Select");
        standingButton.setGraphic(new Glyph("FontAwesome", '\uf245'));
        standingButton.setToggleGroup(toggleGroup);

        add(standingColorLabel).add(standingLabel).add(standingButton);

        // Add seating
        seatingColorLabel = controlsFactory.createColorLabel();

        seatingLabel = controlsFactory.createLabel("Seating");

        ToggleButton seatingButton = new ToggleButton("Select");
        seatingButton.setGraphic(new Glyph("FontAwesome", '\uf245'));
        seatingButton.setToggleGroup(toggleGroup);

        add(seatingColorLabel).add(seatingLabel).add(seatingButton);

        // Add custom
        customColorLabel = controlsFactory.createColorLabel();

        Label customLabel = controlsFactory.createLabel("Custom");

        ToggleButton customButton = new ToggleButton("Select");
        customButton.setGraphic(new Glyph("FontAwesome", '\uf245'));
        customButton.setToggleGroup(toggleGroup);

        add(customColorLabel).add(customLabel).add(customButton);

        // Add custom height spinner
        customHeightSpinner = controlsFactory.createLengthSpinnerHorizontal();
        customHeightSpinner.setMinValue(0.0);
        // The default of 1.6 is only shown until attach(), when refreshUi replaces it with the
        // project's custom height.
        customHeightSpinner.getValueFactory().setValue(AudienceHeightSettings.DEFAULT_AUDIENCE_HEIGHT);

        // When the value changes while Standing or Seating is selected, only the custom height is
        // stored and the initial height of the settings and both actions is left alone.
        customHeightSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> runIgnoringEvents(() -> {
            // Set the height
            audienceHeightSettings.setCustomHeight(newValue);
            if (toggleGroup.getSelectedToggle() != standingButton && toggleGroup.getSelectedToggle() != seatingButton) {
                setAudienceHeight(newValue);
            }

            // Update the color label to display the new color
            updateColorLabels();
        }));

        // "skip" leaves the first column empty, so the spinner lines up under the label column.
        add(customHeightSpinner, "skip");

        // The height is set before the apply step so the action starts with the chosen value.
        // Deselecting (null) skips the height and only disables the actions.
        toggleGroup.selectedToggleProperty().addListener((obs, oldVal, selection) -> runIgnoringEvents(() -> {
            // Check selection
            if (selection != null) {
                // Set the specific height for standing/seating/custom first
                if (selection.equals(standingButton)) {
                    setAudienceHeight(userConfig.audienceHeightStanding());
                }
                else if (selection.equals(seatingButton)) {
                    setAudienceHeight(userConfig.audienceHeightSeating());
                }
                else if (selection.equals(customButton)) {
                    setAudienceHeight(customHeightSpinner.getValue());
                }
            }

            // Apply the selection
            applyAudienceHeightToFaces();
        }));
    }

    /**
     * Expects init() to have run already, since refreshUi touches the toggle group and the
     * spinner.
     */
    public void attach(Project project) {
        // Get references to project stuff
        audienceHeightSettings = project.getCoverage().getAudienceHeightSettings();

        // Attach listener
        audienceHeightSettings.addListener(this);

        // Attach a property change listener for the user config
        userConfig.addPropertyChangeListener(this);

        // Update the UI to match models
        refreshUi();
    }

    /**
     * Each step checks for null or not yet attached, so detach is safe to call before attach.
     */
    public void detach() {
        if (customHeightSpinner != null) {
            customHeightSpinner.dispose();
        }

        // Detach listeners from settings
        if (audienceHeightSettings != null) {
            audienceHeightSettings.removeListener(this);
            audienceHeightSettings = null;
        }

        userConfig.removePropertyChangeListener(this);
    }

    public void handleUniformChanged(boolean oldInternal, boolean newInternal) {

    }

    public void handleUniformTypeChanged(AudienceHeightSettings.AudienceHeightType audienceHeightType) {
    }

    /**
     * refreshUi clears the height toggle, so a change to the custom height from the model also
     * ends an active selection.
     */
    public void handleCustomHeightChanged(double oldCustomHeight, double newCustomHeight) {
        // Update the UI to match model
        refreshUi();
    }

    /**
     * Keeps the settings' initial height and both actions on the same value, whichever action is
     * used later.
     */
    private void setAudienceHeight(double height) {
        // Set intial height on settings
        audienceHeightSettings.setInitialHeight(height);

        // Set initial height for the actions
        setAudienceHeightByFaceAction.setHeight(height);
        setAudienceHeightByLayerAction.setHeight(height);
    }

    /**
     * The listeners are removed first so that disabling the actions does not fire
     * selectedUserToolListener halfway through. Both actions are disabled, and only the one
     * matching applyByLayer is enabled again.
     */
    private void applyAudienceHeightToFaces() {
        // Disable the listeners on the actions
        setAudienceHeightByFaceAction.activatedProperty().removeListener(selectedUserToolListener);
        setAudienceHeightByLayerAction.activatedProperty().removeListener(selectedUserToolListener);

        setAudienceHeightByFaceAction.setDisabled(true);
        setAudienceHeightByLayerAction.setDisabled(true);
        // Check for selection, if null just cancel
        if (toggleGroup.getSelectedToggle() == null) {
            // This returns without adding the listeners back, so with nothing selected
            // selectedUserToolListener stays detached.
            return;
        }

        if (applyByLayer.get()) {
            setAudienceHeightByLayerAction.setDisabled(false);

            // perform the selection action
            setAudienceHeightByLayerAction.performSelection();
        }
        else {
            setAudienceHeightByFaceAction.setDisabled(false);

            // perform the selection action
            setAudienceHeightByFaceAction.performSelection();
        }

        // re-enable the listeners on the actions
        setAudienceHeightByFaceAction.activatedProperty().addListener(selectedUserToolListener);
        setAudienceHeightByLayerAction.activatedProperty().addListener(selectedUserToolListener);
    }

    /**
     * Runs under the guard so that the spinner value set here is not written back into the
     * settings by its own listener.
     */
    private void refreshUi() {
        runIgnoringEvents(() -> {
            // Set the elevation toggle button selection to null so that all height options are deselected
            toggleGroup.selectToggle(null);

            // Set the height of the custom height spinner to match the custom height of the settings
            double customHeight = audienceHeightSettings.getCustomHeight();
            customHeightSpinner.getValueFactory().setValue(customHeight);

            // Update label text to reflect the standing height user config
            updateLabelsTexts();

            // Then update label colors to match audience height settings
            updateColorLabels();
        });
    }

    private void updateLabelsTexts() {
        // Only need to update the standing and seating labels since the custom height spinner is aware of unit changes by default
        DistanceUnits units = userConfig.distanceUnits();

        double standingHeight = userConfig.audienceHeightStanding();
        // Heights are stored in meters and shown in the user's distance unit.
        standingLabel.setText("Standing (" + UnitsUtils.convertMeters(standingHeight, units) + ")");

        double seatingHeight = userConfig.audienceHeightSeating();
        seatingLabel.setText("Seating (" + UnitsUtils.convertMeters(seatingHeight, units) + ")");
    }

    private void updateColorLabels() {
        updateStandingColorLabel(standingColorLabel);
        updateSeatingColorLabel(seatingColorLabel);
        updateCustomColorLabel(customColorLabel, audienceHeightSettings.getCustomHeight());
    }

    /**
     * While a call is in progress, nested calls are dropped rather than queued. The finally block
     * resets the flag even when the runnable throws.
     */
    private void runIgnoringEvents(Runnable runnable) {
        if (!ignoreEvents) {
            ignoreEvents = true;
            try {
                runnable.run();
            }
            finally {
                ignoreEvents = false;
            }
        }
    }

    /**
     * When the user configuration changes, update the UI to match the new values.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Whenever the user config values change, update the labels
        switch (evt.getPropertyName()) {
            // If one of the user config values changed, update the labels
            case "audience.height.standing":
            case "audience.height.seating":
            case "units.distance":
                // The texts are updated before the colors, matching the order used in refreshUi.
                updateLabelsTexts();
                updateColorLabels();
                break;
        }
    }
}
