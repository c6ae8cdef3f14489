/*
 * Edits the beam width, beam direction and shading of the sub array setup of the selected speaker
 * setup. Spinner and slider listeners write each change straight into the SubArraySetup. The Apply
 * button commits the three values through SubArraySetupService and can also solo the setup and
 * request a full SPL recalculation. The controls are rebuilt on every setSelection and torn down
 * in clearSelection. A user-config listener, registered in initialise and removed in dispose,
 * hides the Calc SPL checkbox while GPU auto-recalc is on, and "beamDirty" entity events restyle
 * the Apply button.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * Widget for controlling the steering and shading of the selected sub array.
 */
class SubBeamWidget extends AbstractSubArrayWidget implements PropertyChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubBeamWidget.class);
    /**
     * Step in percentage points, used for the slider's tick spacing, its keyboard block increment
     * and the rounding of shading values.
     */
    private static final int SHADING_SLIDER_INCREMENT = 5;

    @Inject
    private SubArraySetupService subSetupService;

    @Inject
    private D3UserConfig userConfig;

    @Inject
    private SplCalculationStateModel splCalculationStateModel;

    /**
     * Created once in the constructor; only its children are replaced when the selection changes.
     */
    private final MigPane propertiesLayout;
    private UnitsSpinner beamWidthSpinner;
    private UnitsSpinner beamDirSpinner;
    private Slider shadingSlider;
    private Label shadingValueLabel;
    private CheckBox calcSplCheckbox;
    private Button applyButton;

    /**
     * The listeners are kept in fields so clearSelection can remove the exact instances it added.
     * Each one ignores changes while there is no sub setup or while the new value is null.
     */
    private final ChangeListener<? super Double> beamWidthChangeListener = (observable, oldValue, beamWidth) -> {
        final SubArraySetup currentSubSetup = getSubArraySetup();

        if (currentSubSetup != null && beamWidth != null) {
            currentSubSetup.setBeamWidth(beamWidth);
        }
    };

    private final ChangeListener<? super Double> beamDirChangeListener = (observable, oldValue, beamDir) -> {
        final SubArraySetup currentSubSetup = getSubArraySetup();

        if (currentSubSetup != null && beamDir != null) {
            currentSubSetup.setBeamDirection(beamDir);
        }
    };

    private final ChangeListener<? super Number> shadingChangeListener = (observable, oldValue, shading) -> {
        final SubArraySetup currentSubSetup = getSubArraySetup();

        if (currentSubSetup != null && shading != null) {
            final double shadingValue = shading.doubleValue();
            // Snaps to the nearest multiple of 5. For example, 37.4 / 5 = 7.48 rounds to 7, giving
            // 35; the label then shows "35" and the setup receives 0.35.
            final double roundedValue = SHADING_SLIDER_INCREMENT * Math.round(shadingValue / SHADING_SLIDER_INCREMENT);

            shadingValueLabel.setText(getShadingString(roundedValue));

            final double shadingFactor = roundedValue / 100.0;
            currentSubSetup.setShading(shadingFactor);
            LOGGER.trace("Set sub {} {} shading to {}", currentSubSetup.getLibraryId(), currentSubSetup.getName(), shadingFactor);
        }
    };

    public SubBeamWidget() {
        super();

        setTitle("Beam");
        getStyleClass().add("sub-beam-widget");

        // The layout is built once and reused for every selection; only its children are replaced.
        propertiesLayout = layoutFactory.createPropertyWidgetLayout();
        rootLayout.getChildren().addAll(propertiesLayout);
    }

    @Override
    public void initialise() {
        super.initialise();

        // Paired with the removal in dispose, so the widget stops reacting to config changes once
        // it is disposed.
        userConfig.addPropertyChangeListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();

        userConfig.removePropertyChangeListener(this);
    }

    @Override
    public void setSelection(SpeakerSetup speakerSetup) {
        super.setSelection(speakerSetup);

        final SubArraySetup subSetup = getSubArraySetup();
        // Without a sub setup no controls are built, so the layout stays empty and the control
        // fields keep whatever they held before.
        if (subSetup == null)
            return;

        final Label beamWidthLabel = controlsFactory.createPropertyLabel("Width");
        // Width runs from 1 to 180 and direction from -90 to 90, starting from the setup's stored
        // values; the arrows step by 1.
        beamWidthSpinner = controlsFactory.createAngleSpinner(1.0, 180.0, subSetup.getBeamWidth(), 5.0);
        beamWidthSpinner.setAmountToStepBy(1.0);
        beamWidthSpinner.valueProperty().addListener(beamWidthChangeListener);

        final Label beamDirLabel = controlsFactory.createPropertyLabel("Direction");
        beamDirSpinner = controlsFactory.createAngleSpinner(-90.0, 90.0, subSetup.getBeamDirection(),5.0);
        beamDirSpinner.setAmountToStepBy(1.0);
        beamDirSpinner.valueProperty().addListener(beamDirChangeListener);

        final Label beamShadingLabel = controlsFactory.createPropertyLabel("Shading");
        final HBox shadingSliderBox = new HBox(2.0);
        shadingValueLabel = controlsFactory.createLabel(getShadingString(subSetup.getShading() * 100.0));
        shadingValueLabel.setAlignment(Pos.CENTER_RIGHT);
        shadingValueLabel.setMinWidth(24.0);

        // The stored shading factor from 0 to 1 is shown as a percentage, so 0.25 starts the
        // slider at 25.
        shadingSlider = new Slider(0, 100, subSetup.getShading() * 100.0);
        shadingSlider.setMajorTickUnit(SHADING_SLIDER_INCREMENT);
        shadingSlider.setBlockIncrement(SHADING_SLIDER_INCREMENT);
        shadingSlider.setMinorTickCount(0);
        shadingSlider.setSnapToTicks(true);
        shadingSlider.valueProperty().addListener(shadingChangeListener);
        shadingSliderBox.getChildren().addAll(shadingSlider, shadingValueLabel);

        calcSplCheckbox = controlsFactory.createCheckBox("Calc SPL", true);
        // The checkbox starts ticked only when SPL-on-apply is enabled in the user config and GPU
        // auto-recalc is off.
        calcSplCheckbox.setSelected(userConfig.autoSplOnBeamApply() && !userConfig.gpuAutoRecalc());
        calcSplCheckbox.setOnAction(ae -> {
            // Writes the choice back to the user config, then refreshes the Apply tooltip to
            // match.
            userConfig.setProperty("auto.spl.on.beam.apply", Boolean.toString(calcSplCheckbox.isSelected()));
            updateApplyButton();
        });

        // Hide CPU Apply-time auto-SPL toggle if app is in GPU auto-SPL mode.
        calcSplCheckbox.setVisible(!userConfig.gpuAutoRecalc());
        calcSplCheckbox.setManaged(!userConfig.gpuAutoRecalc());

        applyButton = controlsFactory.createButton("Apply");
        applyButton.getStyleClass().add("spl-button");
        applyButton.setOnAction(ae -> {
            getParent().requestFocus();   // Hacky way to get the beam value spinners to commit any changes.

            applySubArrayBeam();

            if (calcSplCheckbox.isSelected()) {

                // The setup is soloed before the recalculation so that the SPL is computed for
                // this sub array alone.
                uiModel.soloSetup(speakerSetup, true);

                // Trigger the SPL calc on a later pulse, after soloing.
                Platform.runLater(() -> {
                    LOGGER.debug("Triggering SPL Calc on {} {} after adjusting beam...", speakerSetup.getLibraryId(), speakerSetup.getName());
                    splCalculationStateModel.requestFullRecalc();
                });
            }
        });
        propertiesLayout.add(beamWidthLabel)
                .add(beamWidthSpinner)
                .add(beamDirLabel)
                .add(beamDirSpinner)
                .add(beamShadingLabel)
                .add(shadingSliderBox)
                .add(calcSplCheckbox)
                .add(applyButton);

        updateApplyButton();
    }

    private void applySubArrayBeam() {
        // Reads the spinner and slider values directly rather than the setup's fields, so the
        // values committed are whatever the controls show after the focus change.
        if (setup != null) {
            final double beamWidth = beamWidthSpinner.getValue();
            final double beamDirection = beamDirSpinner.getValue();

            // Slider range set as 0 to 100. Range for beam shading parameter is 0 to 1.
            final double shading = shadingSlider.getValue() / 100.0;

            // A slider value of 35, for example, is committed as a shading of 0.35.
            subSetupService.setSubArrayBeamAngles(setup, beamWidth, beamDirection, shading);
        }
    }

    @Override
    public void clearSelection() {
        // The null checks cover a clear that comes before any controls were built, either because
        // there was no earlier setSelection or because it returned early. The listeners come off
        // first so that clearing the layout or the selection cannot push values into the old
        // setup.
        if (beamWidthSpinner != null) {
            beamWidthSpinner.valueProperty().removeListener(beamWidthChangeListener);
        }
        if (beamDirSpinner != null) {
            beamDirSpinner.valueProperty().removeListener(beamDirChangeListener);
        }
        if (shadingSlider != null) {
            shadingSlider.valueProperty().removeListener(shadingChangeListener);
        }

        super.clearSelection();

        // The old controls are dropped here, and setSelection creates fresh ones for the next
        // selection.
        propertiesLayout.getChildren().clear();
    }

    private void updateApplyButton() {
        final SubArraySetup subSetup = getSubArraySetup();

        // Nothing changes when no sub setup is selected.
        if (subSetup != null) {
            final boolean dirty = subSetup.isBeamDirty();
            // Switches the button between the "dirty" and "fresh" style classes, according to
            // whether the setup's beam has changes that have not been applied.
            CssFxUtils.switchClasses(applyButton, dirty, "dirty", "fresh");

            final boolean calcSplEnabled = calcSplCheckbox.isSelected();
            final String tooltipStr = calcSplEnabled ? "Apply beam settings, solo the selected sub array and calculate SPL." : "Apply beam settings.";

            applyButton.setTooltip(new Tooltip(tooltipStr));
        }
    }

    private String getShadingString(double shading) {
        // Formats with no decimals, so 35.0 shows as "35".
        return String.format("%.0f", shading);
    }

    @Override
    protected boolean isWidgetVisible() {
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case "gpu.auto.recalc.mode" : {
                // The change is handled on the JavaFX application thread. The null check covers
                // config changes that arrive before setSelection has ever built the checkbox,
                // since the listener is registered in initialise.
                Platform.runLater(() -> {
                    if (calcSplCheckbox == null)
                        return;

                    // Hide CPU Apply-time auto-SPL toggle if app is in GPU auto-SPL mode.
                    calcSplCheckbox.setVisible(!userConfig.gpuAutoRecalc());
                    calcSplCheckbox.setManaged(!userConfig.gpuAutoRecalc());
                    // The tick state is recomputed from the config, so turning GPU mode on always
                    // unticks the hidden checkbox.
                    calcSplCheckbox.setSelected(userConfig.autoSplOnBeamApply() && !userConfig.gpuAutoRecalc());
                });

                break;
            }
            default : {
                // Do nothing.
                break;
            }
        }

    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        super.handleEntityChangedEvent(args);

        // Only the beamDirty flag of a sub array setup matters here; it restyles the Apply button.
        if (args.getSource() instanceof SubArraySetup) {
            switch (args.getPropertyName()) {
                case "beamDirty" : {
                    updateApplyButton();
                    break;
                }
                default : {
                    // Do nothing.
                    break;
                }
            }
        }
    }

    /**
     * This widget takes no action on pattern changes or when subs or sub groups are added or
     * removed.
     */
    @Override
    protected void patternChanged(Pattern pattern) {

    }

    @Override
    protected void subGroupAdded(SubGroup subGroup) {

    }

    @Override
    protected void subGroupRemoved(SubGroup subGroup) {

    }

    @Override
    protected void subAdded(Loudspeaker sub) {

    }

    @Override
    protected void subRemoved(Loudspeaker sub) {

    }

}
