/*
 * Edits the uniform audience height: three radio buttons pick standing or seating (heights from
 * user config) or a custom height from a length spinner, and each choice sets the settings'
 * initial height and the apply action's height, records the type and runs the action on the faces.
 * init builds the controls and has to run before attach, which binds the project settings and
 * listens to both them and user config. Model and config events redraw the controls, user edits go
 * back to the model, and an ignore flag keeps either side from retriggering the other.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.coverage;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.coverage.ApplyAudienceHeightAction;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

public class UniformHeightPane extends AbstractHeightPane implements PropertyChangeListener {
    @Inject
    private ControlsFactoryUIService controlsFactory;
    @Inject
    private ActionsRegistry actionsRegistry;

    private ApplyAudienceHeightAction applyAudienceHeightAction;
    private AudienceHeightSettings audienceHeightSettings;

    private ToggleGroup toggleGroup;

    private Label standingColorLabel;
    private RadioButton standingButton;

    private Label seatingColorLabel;
    private RadioButton seatingButton;

    private Label customColorLabel;
    private RadioButton customButton;
    private LengthSpinner customHeightSpinner;


    private boolean ignoreEvents;

    public void init() {
        applyAudienceHeightAction = actionsRegistry.getAction(ApplyAudienceHeightAction.class);

        // Two columns, color swatch then radio button, with a 10 px top inset and 11 px vertical
        // gaps; rows center their contents vertically.
        setLayoutConstraints(new LC().insets("10 0 0 0")
                .gridGapY(String.valueOf(11.0))
                .wrapAfter(2));

        setRowConstraints(new AC()
                .align("center"));

        customHeightSpinner = controlsFactory.createLengthSpinnerHorizontal();
        // Custom height cannot go below zero; the spinner starts at the model default until
        // refreshUi loads the project's value.
        customHeightSpinner.setMinValue(0.0);
        customHeightSpinner.getValueFactory().setValue(AudienceHeightSettings.DEFAULT_AUDIENCE_HEIGHT);
        customHeightSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> {
            // A spinner edit stores the custom height, makes it the applied height and reapplies
            // to faces with the currently selected type; any refreshUi caused by these model
            // writes is skipped while the flag is set.
            this.runIgnoringEvents(() -> {
                audienceHeightSettings.setCustomHeight(newValue);
                setAudienceHeight(newValue);
                applyAudienceHeightToFaces();

                updateColorLabels();
            });
        });

        toggleGroup = new ToggleGroup();

        standingColorLabel = controlsFactory.createColorLabel();
        standingButton = new RadioButton();
        // The type is stored as user data so getSelectedHeightType can read it straight off the
        // selected toggle.
        standingButton.setUserData(AudienceHeightSettings.AudienceHeightType.STANDING);
        standingButton.setToggleGroup(toggleGroup);

        seatingColorLabel = controlsFactory.createColorLabel();
        seatingButton = new RadioButton();
        seatingButton.setUserData(AudienceHeightSettings.AudienceHeightType.SEATING);
        seatingButton.setToggleGroup(toggleGroup);

        customColorLabel = controlsFactory.createColorLabel();
        customButton = new RadioButton("Custom");
        customButton.setUserData(AudienceHeightSettings.AudienceHeightType.CUSTOM);
        customButton.setToggleGroup(toggleGroup);

        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, selection) -> {
            this.runIgnoringEvents(() -> {
                // Standing and seating take their heights from user config and lock the spinner;
                // custom unlocks it and uses the stored custom height.
                if (selection.equals(standingButton)) {
                    customHeightSpinner.setDisable(true);
                    setAudienceHeight(userConfig.audienceHeightStanding());
                } else if (selection.equals(seatingButton)) {
                    customHeightSpinner.setDisable(true);
                    setAudienceHeight(userConfig.audienceHeightSeating());
                } else if (selection.equals(customButton)) {
                    customHeightSpinner.setDisable(false);
                    setAudienceHeight(audienceHeightSettings.getCustomHeight());
                }

                applyAudienceHeightToFaces();
            });
        });

        // The custom button spans the rest of its row, so the spinner gets its own row, indented
        // 55 px under the button at a fixed 130 px width.
        add(standingColorLabel).add(standingButton)
                .add(seatingColorLabel).add(seatingButton)
                .add(customColorLabel).add(customButton, "span")
                .add(customHeightSpinner, "gap 55, span, w 130:130:130");
    }

    /**
     * Listens to the settings for type and height changes and to user config for height and unit
     * changes, then loads the current state into the controls.
     */
    public void attach(Project project) {
        audienceHeightSettings = project.getCoverage().getAudienceHeightSettings();
        audienceHeightSettings.addListener(this);
        userConfig.addPropertyChangeListener(this);

        refreshUi();
    }

    public void detach() {
        // The null checks let detach run even when init or attach has not bound anything yet.
        if (customHeightSpinner != null) {
            customHeightSpinner.dispose();
        }

        if (audienceHeightSettings != null) {
            audienceHeightSettings.removeListener(this);
            audienceHeightSettings = null;
        }

        userConfig.removePropertyChangeListener(this);
    }

    /**
     * Keeps the settings' initial height and the apply action's height equal; nothing reaches the
     * faces until applyAudienceHeightToFaces runs.
     */
    private void setAudienceHeight(double height) {
        audienceHeightSettings.setInitialHeight(height);
        applyAudienceHeightAction.setHeight(height);
    }

    /**
     * Records the selected toggle's type as the uniform type, then runs the apply action with the
     * height last passed to setAudienceHeight; a toggle has to be selected, since
     * getSelectedHeightType reads it directly.
     */
    public void applyAudienceHeightToFaces() {
        audienceHeightSettings.setUniformType(getSelectedHeightType());
        applyAudienceHeightAction.performAction();
    }

    public AudienceHeightSettings.AudienceHeightType getSelectedHeightType() {
        return (AudienceHeightSettings.AudienceHeightType) toggleGroup.getSelectedToggle().getUserData();
    }

    /**
     * Copies the model into the controls under the flag, so selectToggle and the spinner setValue
     * do not write back through their listeners. A null uniform type leaves the toggles unchanged
     * but still loads the spinner, texts and swatches. Example: SEATING selects the seating
     * button, disables the spinner and sets the applied height to the config seating height.
     */
    private void refreshUi() {
        this.runIgnoringEvents(() -> {
            AudienceHeightSettings.AudienceHeightType type = audienceHeightSettings.getUniformType();
            if (type != null) {
                switch (type) {
                    case STANDING:
                        toggleGroup.selectToggle(standingButton);

                        customHeightSpinner.setDisable(true);
                        setAudienceHeight(userConfig.audienceHeightStanding());
                        break;
                    case SEATING:
                        toggleGroup.selectToggle(seatingButton);

                        customHeightSpinner.setDisable(true);
                        setAudienceHeight(userConfig.audienceHeightSeating());
                        break;
                    case CUSTOM:
                        toggleGroup.selectToggle(customButton);

                        customHeightSpinner.setDisable(false);
                        setAudienceHeight(audienceHeightSettings.getCustomHeight());
                        break;
                }
            }

            double customHeight = audienceHeightSettings.getCustomHeight();
            customHeightSpinner.getValueFactory().setValue(customHeight);

            updateButtonsTexts();
            updateColorLabels();
        });
    }

    /**
     * Labels show config heights converted from meters into the configured distance unit, so they
     * change when either the heights or the unit change.
     */
    private void updateButtonsTexts() {
        DistanceUnits units = userConfig.distanceUnits();

        double standingHeight = userConfig.audienceHeightStanding();
        standingButton.setText("Standing (" + UnitsUtils.convertMeters(standingHeight, units) + ")");

        double seatingHeight = userConfig.audienceHeightSeating();
        seatingButton.setText("Seating (" + UnitsUtils.convertMeters(seatingHeight, units) + ")");
    }

    private void updateColorLabels() {
        updateStandingColorLabel(standingColorLabel);
        updateSeatingColorLabel(seatingColorLabel);
        // The custom swatch follows the stored custom height, which the spinner listener writes
        // before calling this.
        updateCustomColorLabel(customColorLabel, audienceHeightSettings.getCustomHeight());
    }

    /**
     * Same guard as in the widget but with its own flag, so each only blocks its own listeners;
     * nested calls are dropped and the flag resets even on exceptions.
     */
    private void runIgnoringEvents(Runnable runnable) {
        if (!ignoreEvents) {
            ignoreEvents = true;

            try {
                runnable.run();
            } finally {
                ignoreEvents = false;
            }
        }
    }

    /**
     * Switching uniform mode on or off is handled by the containing widget, so nothing happens
     * here.
     */
    @Override
    public void handleUniformChanged(boolean oldValue, boolean newValue) {
    }

    @Override
    public void handleUniformTypeChanged(AudienceHeightSettings.AudienceHeightType audienceHeightType) {
        refreshUi();
    }

    @Override
    public void handleCustomHeightChanged(double oldHeight, double newHeight) {
        refreshUi();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only these three config keys matter here; they refresh texts and swatches but leave the
        // selected type and applied height as they are.
        switch (evt.getPropertyName()) {
            case "audience.height.standing":
            case "audience.height.seating":
            case "units.distance":
                updateButtonsTexts();
                updateColorLabels();
                break;
        }
    }
}
