/*
 * Builds a JavaFX form that edits a D4 slice's EQ optimiser parameters and shows the state of a
 * Solve EQ button. The constructor builds the controls, wires the listeners, then loads the
 * model's values under the updating flag, so that loading is not echoed back as an edit. Every
 * control change goes through commitChange, which copies the model's current optimiser, overwrites
 * the fields from the controls, and hands the copy to the command service instead of editing the
 * model in place. The button state is recomputed from the in-flight flag, the speaker setup, a
 * prerequisite check and a comparison with the active snapshot's stored parameters, whenever the
 * model, reference position, acoustic status or setup changes. setSpeakerSetup may be called at
 * any time after construction, and dispose detaches every listener the panel registered.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.javafx.components.sliders.LogRangeSlider;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.d3.core.slice.domain.BoxResolutions;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4Environment;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.InverseMethod;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.NonAudSpec;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.RegFilterType;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.TargetFilter;
import com.evberen.d3.ui.base.components.scale.TextScaleControl;
import com.evberen.d3.ui.base.components.solve.SolveButtonSkin;
import com.evberen.d3.ui.base.components.solve.SolveTrigger;
import com.evberen.d3.ui.base.components.spinner.SpinnerDoubleConverter;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.animation.Animation;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

/**
 * EQ optimisation controls.
 *
 * <p>The {@link #setOnSolveEqRequested(SolveTrigger) Solve EQ} trigger is set from outside;
 * the Solve EQ control itself is exposed through {@link #getSolveEqButton()}.</p>
 *
 * <h3>Dev mode</h3>
 * <p>When constructed with {@code devMode=true} the panel adds a {@code Dev} checkbox to the
 * section header which reveals the filter and optimisation parameter sections.
 * When false those controls are not created and the model's values are kept.</p>
 */
public class D4EqOptimisationPanel extends VBox {

    private static final String SECTION_LABEL_STYLE = "-fx-text-fill: #666666; -fx-font-size: 11px; -fx-font-weight: bold;";
    /**
     * Width of the label column in every form row; createRow fixes both the preferred and the
     * minimum width to this value.
     */
    private static final double LABEL_PREF_WIDTH = 200;
    /**
     * Fixed control width, shared by the form controls, the Solve EQ button and the two bandwidth
     * spinners so they line up in one column.
     */
    private static final double CONTROL_PREF_WIDTH = 115;

    /**
     * The reason string returned by SliceSolvePrerequisites.validate is appended to this prefix to
     * build the disabled tooltip's text.
     */
    private static final String SOLVE_EQ_DISABLED_TOOLTIP_TEXT_PREFIX = "Solve EQ is currently disabled; ";

    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    private final boolean devMode;
    /**
     * Collects the handles of the model, reference-position and acoustic listeners so dispose can
     * remove them in one call; the setup listener is tracked on its own because the setup can be
     * swapped.
     */
    private final ListenerHandles listenerHandles = new ListenerHandles();
    /**
     * True only while refreshValues pushes model values into the controls; commitChange and the
     * bandwidth sync listeners check it so that those programmatic updates are not sent back as
     * commands.
     */
    private boolean updating;

    // Solve EQ button + visual state machine
    private Button solveEqButton;
    /**
     * The disabled tooltip is installed on this pane rather than on the button itself, and this
     * pane is what callers place in their layout.
     */
    private Pane solveEqButtonContainer;
    private Polygon solveEqSpinnerIcon;
    private Animation solveEqSpinnerAnim;
    /**
     * When null, clicks on Solve EQ do nothing and the button never enters the computing state.
     */
    private SolveTrigger onSolveEqRequested;
    /**
     * Set on click and cleared only by the trigger's completion callback; while true, every
     * recompute shows the computing visual whatever the other inputs say.
     */
    private boolean solveEqInFlight;
    /**
     * One tooltip instance is reused; its text is rewritten on each disabled recompute and it is
     * uninstalled at the start of every recompute.
     */
    private final Tooltip solveEqDisabledTooltip = new Tooltip();

    // Sources the Solve EQ button state is recomputed from.
    private SpeakerSetup setup;
    /**
     * The listener currently registered on setup, or null when no setup is attached.
     */
    private PropertyChangedListener setupListener;
    /**
     * Created in wireListeners; it stays null before then, which makes attachRefPositionListener a
     * no-op.
     */
    private ChangeListener refPosListener;
    
    private IntSpinner boxResSpinner;
    private Spinner<Double> startdBSpinner;
    private Spinner<Double> stopdBSpinner;
    private Spinner<Double> temperatureSpinner;
    private Spinner<Double> pressureSpinner;
    private Spinner<Double> humiditySpinner;
    private CheckBox normaliseHeadroomCheckBox;
    private LogRangeSlider bandwidthSlider;
    private Spinner<Double> bwLowSpinner;
    private Spinner<Double> bwHighSpinner;
    
    // Dev-only optimisation fields
    private Spinner<Double> audTargetGainSpinner;
    private ComboBox<NonAudSpec> nonAudSpecCombo;
    private Spinner<Double> nonAudReductionSpinner;
    private ComboBox<RegFilterType> regFilterTypeCombo;
    private Spinner<Double> betaSpinner;
    private ComboBox<InverseMethod> inverseMethodCombo;
    private Spinner<Double> maxThresholdGainSpinner;
    private Spinner<Double> shelfFSpinner;
    private Spinner<Double> shelfGSpinner;
    private ComboBox<TargetFilter> targetFilterCombo;
    private IntSpinner nTapsSpinner;

    /**
     * Order matters: buildControls must run before wireListeners, because the listeners
     * dereference the controls. refreshValues runs last, under the updating flag, so the initial
     * load does not trigger commits through the listeners just wired.
     */
    public D4EqOptimisationPanel(D4SliceModel model, SliceCommandUIService cmdService, ControlsFactoryUIService controlsFactory, boolean devMode) {
        this.model = model;
        this.cmdService = cmdService;
        this.devMode = devMode;

        setSpacing(7);
        setPadding(new Insets(4, 7, 4, 7));

        buildControls(controlsFactory);
        wireListeners();
        refreshValues();
    }

    /** Detach model listeners, the setup listener, and stop the spinner animation. */
    public void dispose() {
        // Removes the model, reference-position and acoustic listeners registered through the
        // handles.
        listenerHandles.detachAll();
        // The setup field itself is kept; only its listener is removed.
        detachSetupListener();
        if (solveEqSpinnerAnim != null) solveEqSpinnerAnim.stop();
    }

    /** Wire the external trigger that fires when the user clicks Solve EQ. */
    public void setOnSolveEqRequested(SolveTrigger trigger) {
        this.onSolveEqRequested = trigger;
    }

    /** Returns the pane hosting the Solve EQ button. */
    public Pane getSolveEqButton() {
        return solveEqButtonContainer;
    }

    /**
     * Detaches from the old setup before replacing it, so the old one stops calling back. Passing
     * null leaves no setup listener and applies the default box-resolution limit. The button is
     * then recomputed, because the clean/dirty decision depends on the setup's active snapshot.
     */
    public void setSpeakerSetup(SpeakerSetup setup) {
        detachSetupListener();
        this.setup = setup;
        attachSetupListener();
        applyBoxResolutionLimit();
        updateSolveEqButtonVisual();
    }

    /**
     * Cap the box-resolution spinner to the maximum allowed for the setup's library
     * system (or the default when there is no setup).
     */
    private void applyBoxResolutionLimit() {
        // Uses a null library id when there is no setup. The spinner is created with the range 1
        // to 4, and this call replaces its maximum with the value for the current library.
        int max = BoxResolutions.maxFor(setup != null ? setup.getLibraryId() : null);
        boxResSpinner.setMaxValue(max);
    }

    private void attachSetupListener() {
        if (setup == null) return;
        // Only the active snapshot name and the solve-in-progress flag affect the button; all
        // other setup property changes are ignored.
        setupListener = args -> {
            String prop = args.getPropertyName();
            if ("activeSnapshotName".equals(prop) || "solveInProgress".equals(prop)) {
                updateSolveEqButtonVisual();
            }
        };
        setup.addEntityChangedListener(setupListener);
    }

    /**
     * The listener reference is cleared even when there is no setup, so a later attach always
     * starts fresh.
     */
    private void detachSetupListener() {
        if (setup != null && setupListener != null) {
            setup.removeEntityChangedListener(setupListener);
        }
        setupListener = null;
    }

    /**
     * Resolve Solve EQ button state from {@code solveEqInFlight}, the setup's
     * solve-in-progress flag, input validity and whether the params match the
     * active snapshot. COMPUTING wins over every other state.
     */
    private void updateSolveEqButtonVisual() {
        // Reset disabled tooltip on every recompute; re-installed only in the disabled+invalid-input branch below.
        Tooltip.uninstall(solveEqButtonContainer, solveEqDisabledTooltip);
        // Returns early when the button has not been built yet; the tooltip has already been
        // uninstalled by this point.
        if (solveEqButton == null) return;

        // The in-flight check comes first, so a click in progress always shows computing, even if
        // the setup or the inputs change meanwhile.
        if (solveEqInFlight) {
            SolveButtonSkin.applyComputing(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
            return;
        }

        // Disabled while the setup reports a solve in progress.
        if (setup != null && setup.isSolveInProgress()) {
            // A solve reported by the setup disables the button, with no tooltip, before the
            // inputs are validated.
            SolveButtonSkin.applyDisabled(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
            return;
        }

        // Disable when model has invalid inputs; show why in a tooltip.
        String invalidReason = SliceSolvePrerequisites.validate(model);
        // validate returns null when the inputs are usable and a reason otherwise; for a reason R
        // the tooltip reads the prefix followed by R.
        if (invalidReason != null) {
            SolveButtonSkin.applyDisabled(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
            solveEqDisabledTooltip.setText(SOLVE_EQ_DISABLED_TOOLTIP_TEXT_PREFIX + invalidReason);
            Tooltip.install(solveEqButtonContainer, solveEqDisabledTooltip);
            return;
        }

        // Clean requires a setup with a named active snapshot and parameters that match it; with
        // no setup, or no active snapshot, the button shows dirty. Short-circuit evaluation
        // guarantees that solveParamsMatchActiveSnapshot only runs with a non-null active name.
        boolean clean = setup != null && setup.getActiveSnapshotName() != null && solveParamsMatchActiveSnapshot();

        if (clean) {
            SolveButtonSkin.applyClean(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
        } else {
            SolveButtonSkin.applyDirty(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
        }
    }

    /**
     * Tests whether the current EQ optimisation params match the params the active
     * snapshot was solved with. A snapshot without stored params counts as a match.
     */
    private boolean solveParamsMatchActiveSnapshot() {
        // activeName is non-null here because the only caller checks it first.
        String activeName = setup.getActiveSnapshotName();
        // Takes the first snapshot with the active name that has stored optimiser parameters;
        // same-named snapshots without stored parameters are skipped by the nonNull filter.
        D4EqOptimiserModel solvedWith = setup.getSliceSnapshots().stream()
                .filter(s -> activeName.equals(s.getName()))
                .map(com.evberen.d3.model.project.venue.slice.SliceSnapshot::getD4EqOptimiser)
                .filter(java.util.Objects::nonNull)
                .findFirst().orElse(null);
        // Compares with D4EqOptimiserModel.equals. For example, a matching snapshot with no stored
        // parameters yields null and counts as a match, so the button shows clean.
        return solvedWith == null || solvedWith.equals(model.getEqOptimiser());
    }
    
    /**
     * Children are added in display order: the header, the Solve-independent basic form, then, in
     * dev mode only, the filter and optimisation sections.
     */
    private void buildControls(ControlsFactoryUIService factory) {
        // Section header with dev-mode toggle for the form
        javafx.scene.control.Label eqLabel = createSectionLabel("EQ OPTIMISATION");

        javafx.scene.control.CheckBox devCheckBox = new javafx.scene.control.CheckBox("Dev");
        devCheckBox.setStyle("-fx-font-size: 10px;");
        // Unselected at start, so the dev sections are hidden until the user ticks the box.
        devCheckBox.setSelected(false);

        // The growing spacer pushes the Dev checkbox to the right edge of the header row.
        if (devMode) {
            javafx.scene.layout.Region headerSpacer = new javafx.scene.layout.Region();
            javafx.scene.layout.HBox.setHgrow(headerSpacer, javafx.scene.layout.Priority.ALWAYS);
            javafx.scene.layout.HBox headerRow = new javafx.scene.layout.HBox(7, eqLabel, headerSpacer, devCheckBox);
            headerRow.setAlignment(Pos.CENTER_LEFT);
            getChildren().addAll(headerRow, new javafx.scene.control.Separator());
        } else {
            getChildren().addAll(eqLabel, new javafx.scene.control.Separator());
        }

        // === ALWAYS VISIBLE ===
        // Solve EQ button with clean / dirty / computing / disabled visuals.
        solveEqButton = factory.createButton("Solve EQ");
        // Minimum width equal to the preferred width stops the button from shrinking when its
        // label or graphic changes between states.
        solveEqButton.setPrefWidth(CONTROL_PREF_WIDTH);
        solveEqButton.setMinWidth(CONTROL_PREF_WIDTH);
        solveEqSpinnerIcon = SolveButtonSkin.createSpinnerIcon();
        solveEqSpinnerAnim = SolveButtonSkin.createSpinnerAnim(solveEqSpinnerIcon);
        solveEqButton.setGraphic(solveEqSpinnerIcon);
        // Ignores the click when no trigger is set. Otherwise it sets the in-flight flag before
        // calling the trigger, so any recompute fired during the trigger still shows computing;
        // the completion callback clears the flag and recomputes the full state.
        solveEqButton.setOnAction(e -> {
            if (onSolveEqRequested == null) return;
            // Click → COMPUTING until the trigger reports completion, then recompute the state.
            solveEqInFlight = true;
            SolveButtonSkin.applyComputing(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);
            // The trigger receives a completion runnable and decides when to call it; until it
            // does, the button stays in the computing state.
            onSolveEqRequested.onClick(() -> {
                solveEqInFlight = false;
                updateSolveEqButtonVisual();
            });
        });
        // Host pane handed out through getSolveEqButton().
        solveEqButtonContainer = new Pane(solveEqButton);
        // The constructor never calls updateSolveEqButtonVisual, so the button shows dirty until
        // the first recompute from setSpeakerSetup or a listener.
        SolveButtonSkin.applyDirty(solveEqButton, solveEqSpinnerIcon, solveEqSpinnerAnim);

        // Basic form, visible in every mode.
        boxResSpinner = factory.createIntSpinner(1, 4);
        // The initial value 1 is overwritten by refreshValues; the maximum of 4 is later replaced
        // by applyBoxResolutionLimit.
        boxResSpinner.getValueFactory().setValue(1);
        getChildren().add(createRow("Box Resolution", boxResSpinner));
        // Start and stop level spinners span -60 to 60 dB in 0.1 steps.
        startdBSpinner = factory.createEditableDoubleSpinner(-60, 60, 0.1);
        getChildren().add(createRow("Start dB", startdBSpinner));
        stopdBSpinner = factory.createEditableDoubleSpinner(-60, 60, 0.1);
        getChildren().add(createRow("Stop dB", stopdBSpinner));
        temperatureSpinner = factory.createUnitsSpinner("°C", -30.0, 60.0, 0.5);
        getChildren().add(createRow("Temperature", temperatureSpinner));
        // Pressure is entered in pascals, from 80000 to 110000 in 1 Pa steps.
        pressureSpinner = factory.createUnitsSpinner("Pa", 80000.0, 110000.0, 1.0);
        getChildren().add(createRow("Atmospheric Pressure", pressureSpinner));
        humiditySpinner = factory.createUnitsSpinner("%", 0.0, 100.0, 1.0);
        getChildren().add(createRow("Relative Humidity", humiditySpinner));
        normaliseHeadroomCheckBox = new javafx.scene.control.CheckBox();
        // The default tick is overwritten by the model value in refreshValues.
        normaliseHeadroomCheckBox.setSelected(true);
        getChildren().add(createRow("Normalize Headroom", normaliseHeadroomCheckBox));

        // === DEV MODE sections ===
        if (devMode) {
            javafx.scene.control.Label filterLabel = createSectionLabel("FILTER PARAMETERS");
            javafx.scene.control.Separator filterSep = new javafx.scene.control.Separator();
            // The raw ObservableValue cast is used to bind the Boolean selected property to the
            // visibility properties.
            filterLabel.visibleProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            filterLabel.managedProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            filterSep.visibleProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            filterSep.managedProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            getChildren().addAll(filterLabel, filterSep);

            // Frequency range 20 Hz to 20 kHz. The thumbs are set from the model here, and
            // refreshValues later sets them again under the updating flag.
            bandwidthSlider = new LogRangeSlider(20, 20000);
            bandwidthSlider.setMinWidth(0);
            // The model's bandwidth array is read as [low, high], so it must hold at least two
            // elements.
            double[] initBw = model.getEqOptimiser().getInvBandwidth();
            bandwidthSlider.setLowLogValue(initBw[0]);
            bandwidthSlider.setHighLogValue(initBw[1]);
            // Cast through a wildcard so the frequency spinners can be handled as Spinner<Double>
            // by the sync listeners and commitChange.
            bwLowSpinner = (Spinner<Double>)(Spinner<?>)factory.createFreqSpinner(20, 20000, 1.0);
            bwLowSpinner.setPrefWidth(CONTROL_PREF_WIDTH);
            bwLowSpinner.setMinWidth(CONTROL_PREF_WIDTH);
            bwLowSpinner.setMaxWidth(CONTROL_PREF_WIDTH);
            bwHighSpinner = (Spinner<Double>)(Spinner<?>)factory.createFreqSpinner(20, 20000, 1.0);
            bwHighSpinner.setPrefWidth(CONTROL_PREF_WIDTH);
            bwHighSpinner.setMinWidth(CONTROL_PREF_WIDTH);
            bwHighSpinner.setMaxWidth(CONTROL_PREF_WIDTH);
            Region spacerL = new Region();
            HBox.setHgrow(spacerL, Priority.ALWAYS);
            Region spacerR = new Region();
            HBox.setHgrow(spacerR, Priority.ALWAYS);
            Label freqLabel = new Label("BANDWIDTH");
            freqLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 10px;");
            HBox spinnerRow = new HBox(7);
            spinnerRow.setAlignment(Pos.CENTER_LEFT);
            spinnerRow.setPadding(new Insets(0, 26, 0, 28));
            spinnerRow.getChildren().addAll(bwLowSpinner, spacerL, freqLabel, spacerR, bwHighSpinner);
            // The labels and positions are paired index by index, so both arrays must keep the
            // same length (11 here); the scale's width follows the slider's width so the marks
            // stay aligned with it.
            String[] scaleLabels = {"20", "40", "80", "160", "325", "630", "1.25k", "2.5k", "5k", "10k", "20k"};
            double[] scalePositions = {0.020, 0.113, 0.213, 0.303, 0.403, 0.493, 0.593, 0.690, 0.780, 0.875, 0.970};
            TextScaleControl freqScale = new TextScaleControl(scaleLabels, scalePositions);
            freqScale.widthProperty().bind((ObservableValue)bandwidthSlider.widthProperty());
            VBox bwBox = new VBox(4, spinnerRow, bandwidthSlider, freqScale);
            bwBox.setPadding(new Insets(0, 0, 0, 10));
            bwBox.setMinWidth(0);
            bwBox.visibleProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            bwBox.managedProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            getChildren().add(bwBox);

            // Dev-only rows are each wrapped by bindDevVisibility, so they appear and disappear
            // with the Dev checkbox.
            audTargetGainSpinner = factory.createEditableDoubleSpinner(-30, 30, 0.1);
            getChildren().add(bindDevVisibility(createRow("Aud Target Gain", audTargetGainSpinner), devCheckBox));
            nonAudSpecCombo = factory.createComboBox(FXCollections.observableArrayList(java.util.Arrays.asList(NonAudSpec.values())));
            getChildren().add(bindDevVisibility(createRow("Non-Aud Spec", nonAudSpecCombo), devCheckBox));
            nonAudReductionSpinner = factory.createEditableDoubleSpinner(-12, 12, 0.1);
            getChildren().add(bindDevVisibility(createRow("Non-Aud Reduction", nonAudReductionSpinner), devCheckBox));
            regFilterTypeCombo = factory.createComboBox(FXCollections.observableArrayList(java.util.Arrays.asList(RegFilterType.values())));
            getChildren().add(bindDevVisibility(createRow("Reg Filter Type", regFilterTypeCombo), devCheckBox));
            // Range 0 to 10 in steps of 0.0001. The converter cast assumes the factory builds
            // spinners with a SpinnerDoubleConverter; the "0.####" pattern shows up to four
            // decimals, so 0.0025 displays as 0.0025 and 1.5 as 1.5.
            betaSpinner = factory.createEditableDoubleSpinner(0, 10, 0.0001);
            ((SpinnerDoubleConverter) betaSpinner.getValueFactory().getConverter()).setDecimalFormat("0.####");
            getChildren().add(bindDevVisibility(createRow("Beta", betaSpinner), devCheckBox));
            inverseMethodCombo = factory.createComboBox(FXCollections.observableArrayList(java.util.Arrays.asList(InverseMethod.values())));
            getChildren().add(bindDevVisibility(createRow("Inverse Method", inverseMethodCombo), devCheckBox));

            javafx.scene.control.Label optLabel = createSectionLabel("OPTIMISATION PARAMETERS");
            javafx.scene.control.Separator optSep = new javafx.scene.control.Separator();
            optLabel.visibleProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            optLabel.managedProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            optSep.visibleProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            optSep.managedProperty().bind((javafx.beans.value.ObservableValue)devCheckBox.selectedProperty());
            getChildren().addAll(optLabel, optSep);

            maxThresholdGainSpinner = factory.createEditableDoubleSpinner(-30, 30, 0.1);
            getChildren().add(bindDevVisibility(createRow("Max Threshold Gain", maxThresholdGainSpinner), devCheckBox));
            shelfFSpinner = factory.createEditableDoubleSpinner(50, 1000, 1.0);
            getChildren().add(bindDevVisibility(createRow("Shelf F", shelfFSpinner), devCheckBox));
            shelfGSpinner = factory.createEditableDoubleSpinner(0, 12, 0.1);
            getChildren().add(bindDevVisibility(createRow("Shelf G", shelfGSpinner), devCheckBox));
            // The tap count is limited to 199 to 2999.
            nTapsSpinner = factory.createIntSpinner(199, 2999);
            getChildren().add(bindDevVisibility(createRow("nTaps", nTapsSpinner), devCheckBox));
            targetFilterCombo = factory.createComboBox(FXCollections.observableArrayList(java.util.Arrays.asList(TargetFilter.values())));
            getChildren().add(bindDevVisibility(createRow("Target Filter", targetFilterCombo), devCheckBox));
        }
    }

    /**
     * Bind a node's visibility and layout management to the panel's dev-mode checkbox.
     */
    private static <T extends javafx.scene.Node> T bindDevVisibility(T node, javafx.scene.control.CheckBox devCheckBox) {
        // Returns the node it was given, so callers can wrap createRow inline inside
        // getChildren().add.
        node.visibleProperty().bind(devCheckBox.selectedProperty());
        node.managedProperty().bind(devCheckBox.selectedProperty());
        return node;
    }

    private javafx.scene.control.Label createSectionLabel(String text) {
        Label label = new javafx.scene.control.Label(text);
        label.setStyle(SECTION_LABEL_STYLE);
        return label;
    }
    
    /**
     * Only Region controls get the fixed width; the wrapper grows to fill the space left of the
     * fixed-width label and centres the control within it.
     */
    private javafx.scene.layout.HBox createRow(String labelText, Node control) {
        Label label = new Label(labelText);
        label.setPrefWidth(LABEL_PREF_WIDTH);
        label.setMinWidth(LABEL_PREF_WIDTH);
        if (control instanceof Region) {
            ((Region)control).setPrefWidth(CONTROL_PREF_WIDTH);
            ((Region)control).setMinWidth(CONTROL_PREF_WIDTH);
            ((Region)control).setMaxWidth(CONTROL_PREF_WIDTH);
        }
        HBox wrapper = new HBox(control);
        wrapper.setAlignment(Pos.CENTER);
        HBox.setHgrow(wrapper, Priority.ALWAYS);
        HBox row = new HBox(7, label, wrapper);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(0, 0, 0, 10));
        return row;
    }
    
    private void wireListeners() {
        // Solve EQ button state: recompute on the model changes that affect it.
        refPosListener = n -> updateSolveEqButtonVisual();
        ChangeListener modelListener = n -> {
            // An optimiser change reloads every control, so values changed through commands or
            // elsewhere show in the form, and then recomputes the clean/dirty state.
            if (n.isChanged("eqOptimiser")) {
                refreshValues();
                updateSolveEqButtonVisual();
            }
            // UserSection / ReferencePosition swap — re-bind refPosListener to the
            // newly-active refPos.
            if (n.isChangedAny("userSection", "referencePosition")) {
                // A new section or reference position means a different ReferencePosition object,
                // so the listener is attached to the new one.
                attachRefPositionListener();
                updateSolveEqButtonVisual();
            }
        };
        listenerHandles.attachListener(model, modelListener);

        // Bind refPosListener to the current ReferencePosition. Re-bound on
        // userSection / referencePosition swap via the modelListener above.
        attachRefPositionListener();

        // Re-evaluate visual state on acoustic 2D status transitions.
        com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel acoustic = model.getAcoustic2D();
        // With no acoustic model, no status listener is attached and status changes are not
        // watched.
        if (acoustic != null) {
            listenerHandles.attachListener(acoustic, notification -> {
                if (notification.isChanged("status")) updateSolveEqButtonVisual();
            });
        }

        // Each basic control commits on every value change; commitChange sends the whole parameter
        // set, not only the field that changed.
        boxResSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        startdBSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        stopdBSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        temperatureSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        pressureSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        humiditySpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
        normaliseHeadroomCheckBox.selectedProperty().addListener((obs, o, n) -> commitChange());
        
        // Dev-mode field listeners + the bandwidth slider↔spinner sync. The
        // dev controls only exist in dev mode.
        if (devMode) {
            audTargetGainSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            nonAudSpecCombo.valueProperty().addListener((obs, o, n) -> commitChange());
            nonAudReductionSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            regFilterTypeCombo.valueProperty().addListener((obs, o, n) -> commitChange());
            betaSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            inverseMethodCombo.valueProperty().addListener((obs, o, n) -> commitChange());
            maxThresholdGainSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            shelfFSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            shelfGSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());
            targetFilterCombo.valueProperty().addListener((obs, o, n) -> commitChange());
            nTapsSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> commitChange());

            // Keeps the band at least one octave wide: low may not exceed high / 2. For example,
            // with high at 1000, dragging low to 700 clamps it to 500, pushes 500 back into the
            // slider and into the low spinner, then commits.
            bandwidthSlider.lowValueProperty().addListener((obs, o, n) -> {
                if (!updating) {
                    double low = bandwidthSlider.getLowLogValue();
                    double high = bandwidthSlider.getHighLogValue();
                    if (low > high / 2.0) { low = high / 2.0; bandwidthSlider.setLowLogValue(low); }
                    bwLowSpinner.getValueFactory().setValue(low);
                    commitChange();
                }
            });
            // Mirror rule for the high thumb: high must be at least low * 2. For example, with low
            // at 100, dragging high to 150 snaps it to 200.
            bandwidthSlider.highValueProperty().addListener((obs, o, n) -> {
                if (!updating) {
                    double low = bandwidthSlider.getLowLogValue();
                    double high = bandwidthSlider.getHighLogValue();
                    if (high < low * 2.0) { high = low * 2.0; bandwidthSlider.setHighLogValue(high); }
                    bwHighSpinner.getValueFactory().setValue(high);
                    commitChange();
                }
            });
            // Null spinner values are ignored. The octave rule is applied to the slider only; for
            // example, typing 3000 while the high spinner shows 4000 moves the slider's low thumb
            // to 2000.
            bwLowSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> {
                if (!updating && n != null) {
                    double low = n;
                    double high = bwHighSpinner.getValue();
                    if (low > high / 2.0) low = high / 2.0;
                    bandwidthSlider.setLowLogValue(low);
                    commitChange();
                }
            });
            // Same rule for the high spinner: with low at 300, typing 450 sets the slider's high
            // thumb to 600.
            bwHighSpinner.getValueFactory().valueProperty().addListener((obs, o, n) -> {
                if (!updating && n != null) {
                    double high = n;
                    double low = bwLowSpinner.getValue();
                    if (high < low * 2.0) high = low * 2.0;
                    bandwidthSlider.setHighLogValue(high);
                    commitChange();
                }
            });
        }
    }

    /**
     * Bind {@link #refPosListener} to the current ReferencePosition, removing it
     * from that position first so it is not registered twice.
     */
    private void attachRefPositionListener() {
        // Does nothing when there is no reference position or before wireListeners has created the
        // listener.
        ReferencePosition refPos = model.getReferencePosition();
        if (refPos == null || refPosListener == null) return;
        // Removing first keeps the same listener from being registered twice on one position when
        // the model reports a swap back to it.
        refPos.removeListener(refPosListener);
        listenerHandles.attachListener(refPos, refPosListener);
    }

    /**
     * Returns at once during refreshValues. If the command changes the model, the resulting
     * eqOptimiser notification reloads the controls under the same guard, so the round trip ends
     * there.
     */
    private void commitChange() {
        if (updating) return;
        // Copying the current optimiser keeps every field that has no control, such as the dev
        // fields outside dev mode, at the model's values, and the model's own instance is not
        // edited here.
        D4EqOptimiserModel snapshot = new D4EqOptimiserModel(model.getEqOptimiser());
        snapshot.setBoxResolution(boxResSpinner.getValue());
        snapshot.setStartdB(startdBSpinner.getValue());
        snapshot.setStopdB(stopdBSpinner.getValue());
        snapshot.setNormaliseHeadroom(normaliseHeadroomCheckBox.isSelected());
        // Environment values are written through the copy's environment object, not through the
        // model's.
        D4Environment env = snapshot.getEnvironment();
        env.setTemperature(temperatureSpinner.getValue());
        env.setAtmosphericPressure(pressureSpinner.getValue());
        env.setRelativeHumidity(humiditySpinner.getValue());
        // Dev-only fields — the controls exist only in dev mode; otherwise the
        // values copied from the model are kept.
        if (devMode) {
            snapshot.setAudTargetGain(audTargetGainSpinner.getValue());
            snapshot.setNonAudSpec(nonAudSpecCombo.getValue() != null ? nonAudSpecCombo.getValue().name() : "perturbed");
            snapshot.setNonAudReduction(nonAudReductionSpinner.getValue());
            snapshot.setRegFilterType(regFilterTypeCombo.getValue() != null ? regFilterTypeCombo.getValue().name() : "classic");
            snapshot.setBeta(betaSpinner.getValue());
            snapshot.setInverseMethod(inverseMethodCombo.getValue() != null ? inverseMethodCombo.getValue().toString() : "threshold-spread");
            snapshot.setMaxThresholdGain(maxThresholdGainSpinner.getValue());
            snapshot.setReBalanceLowShelfF(shelfFSpinner.getValue());
            snapshot.setReBalanceLowShelfG(shelfGSpinner.getValue());
            snapshot.setTargetFilterName(targetFilterCombo.getValue() != null ? targetFilterCombo.getValue().name() : "System");
            snapshot.setNTaps(nTapsSpinner.getValue());
            // A new array is built on each commit from the spinner values, not from the slider.
            snapshot.setInvBandwidth(new double[]{bwLowSpinner.getValue(), bwHighSpinner.getValue()});
        }
        cmdService.setEqOptimiserParams(model, snapshot);
    }
    
    /** Load field values from the model into the controls; dev fields only in dev mode. */
    private void refreshValues() {
        // The flag is cleared in finally, so an exception during loading still leaves the form
        // able to commit.
        updating = true;
        try {
            D4EqOptimiserModel eq = model.getEqOptimiser();
            D4Environment env = eq.getEnvironment();
            // Shared fields — present in both modes.
            boxResSpinner.getValueFactory().setValue(eq.getBoxResolution());
            startdBSpinner.getValueFactory().setValue(eq.getStartdB());
            stopdBSpinner.getValueFactory().setValue(eq.getStopdB());
            normaliseHeadroomCheckBox.setSelected(eq.isNormaliseHeadroom());
            temperatureSpinner.getValueFactory().setValue(env.getTemperature());
            pressureSpinner.getValueFactory().setValue(env.getAtmosphericPressure());
            humiditySpinner.getValueFactory().setValue(env.getRelativeHumidity());
            // Dev-only fields — only touch the spinners when they exist (dev mode).
            if (devMode) {
                audTargetGainSpinner.getValueFactory().setValue(eq.getAudTargetGain());
                // Enum.valueOf throws IllegalArgumentException when the stored string is not a
                // constant name; the finally block still clears the updating flag.
                nonAudSpecCombo.setValue(NonAudSpec.valueOf(eq.getNonAudSpec()));
                nonAudReductionSpinner.getValueFactory().setValue(eq.getNonAudReduction());
                regFilterTypeCombo.setValue(RegFilterType.valueOf(eq.getRegFilterType()));
                betaSpinner.getValueFactory().setValue(eq.getBeta());
                // Looked up with InverseMethod.get, mirroring the toString() used when committing.
                inverseMethodCombo.setValue(InverseMethod.get(eq.getInverseMethod()));
                maxThresholdGainSpinner.getValueFactory().setValue(eq.getMaxThresholdGain());
                shelfFSpinner.getValueFactory().setValue(eq.getReBalanceLowShelfF());
                shelfGSpinner.getValueFactory().setValue(eq.getReBalanceLowShelfG());
                targetFilterCombo.setValue(TargetFilter.valueOf(eq.getTargetFilterName()));
                nTapsSpinner.getValueFactory().setValue(eq.getNTaps());
                double[] bw = eq.getInvBandwidth();
                // Loaded values are set on the slider and the spinners directly, without the
                // octave clamp applied by the listeners.
                bandwidthSlider.setLowLogValue(bw[0]);
                bandwidthSlider.setHighLogValue(bw[1]);
                bwLowSpinner.getValueFactory().setValue(bw[0]);
                bwHighSpinner.getValueFactory().setValue(bw[1]);
            }
        } finally {
            updating = false;
        }
    }
    
    // === Accessors ===

    /** Whether the Normalize Headroom checkbox is selected. */
    public boolean isNormaliseHeadroomSelected() {
        // Returns false if the checkbox has not been built.
        return normaliseHeadroomCheckBox != null && normaliseHeadroomCheckBox.isSelected();
    }
    
    // Package-private accessors.
    
    IntSpinner getBoxResSpinner() { return boxResSpinner; }
    CheckBox getNormaliseHeadroomCheckBox() { return normaliseHeadroomCheckBox; }
    Spinner<Double> getStartdBSpinner() { return startdBSpinner; }
    Spinner<Double> getStopdBSpinner() { return stopdBSpinner; }
    Spinner<Double> getTemperatureSpinner() { return temperatureSpinner; }
    Spinner<Double> getPressureSpinner() { return pressureSpinner; }
    Spinner<Double> getHumiditySpinner() { return humiditySpinner; }
    /**
     * The dev-only getters return null when the panel was built with devMode false.
     */
    ComboBox<NonAudSpec> getNonAudSpecCombo() { return nonAudSpecCombo; }
    ComboBox<InverseMethod> getInverseMethodCombo() { return inverseMethodCombo; }
    IntSpinner getNTapsSpinner() { return nTapsSpinner; }
    boolean isDevMode() { return devMode; }
}
