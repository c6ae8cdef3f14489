/*
 * Presents and edits the sound system's input settings for SPL work: input gain and its display
 * unit, a headroom gauge, an input spectrum preview, and the measurement bandwidth, given either
 * as a free broadband range or as a centre frequency at a fractional-octave resolution. The init
 * methods build the controls and attach UI-to-model listeners that write into the InputSettings
 * returned by the sound system service. attach fills the controls from the project's InputSettings
 * and subscribes to it and to the speaker setups, after which handleEntityChangedEvent pushes
 * model changes back into the controls. The uiListenersDisabled flag stops these two directions
 * from echoing into each other, and the broadbandMode property switches which bandwidth controls
 * are visible and draggable.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.params;

import com.google.common.primitives.Doubles;
import com.evberen.common.javafx.components.dbugainspinner.DbuGainSpinner;
import com.evberen.common.javafx.components.sliders.LogRangeSlider;
import com.evberen.common.javafx.units.DbUnits;
import com.evberen.common.utils.math.MathUtils;
import com.evberen.d3.core.config.types.SPLPresetData;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.input.Weighting;
import com.evberen.d3.model.project.spl.resolution.Resolution;
import com.evberen.d3.ui.base.actions.soundpressure.FindMaxSPLAction;
import com.evberen.d3.ui.base.components.scale.TextScaleControl;
import com.evberen.d3.ui.base.components.spectrumchart.SpectrumChart;
import com.evberen.d3.ui.base.components.spectrumchart.SpectrumChartModel;
import com.evberen.d3.ui.base.components.spinner.SpinnerDoubleConverter;
import com.evberen.d3.ui.base.components.spinner.SpinnerKFormatConverter;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.services.DeviceDataUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import eu.hansolo.medusa.Gauge;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.inject.Inject;
import javax.measure.Unit;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * Registers itself as a listener on the project's InputSettings, speaker setups and sound system
 * structure in attach and removes those registrations in detach.
 */
public class SPLParametersWidget extends AbstractMigPaneWidget implements TreeStructureChangedListener, PropertyChangedListener {

    /**
     * Passed with MAX_SPECTRUM_VALUE and the frequency labels to the SpectrumChartModel
     * constructor; both values are fixed when the chart is built.
     */
    private final float BASE_SPECTRUM_VALUE = -50f;
    private final float MAX_SPECTRUM_VALUE = 15f;
    /**
     * Bounds of the two limit spinners. The slider, the free centre-frequency factory and the
     * band-limit clamping repeat 20 and 20000 as literals, so changing these fields does not move
     * those.
     */
    private final double MIN_FREQ = 20;
    private final double MAX_FREQ = 20000;

    private static final Logger LOGGER = LoggerFactory.getLogger(SPLParametersWidget.class);

    @Inject
    private OptCoreService optCoreService;

    @Inject
    private SoundSystemService soundSystemService;

    @Inject
    private LimiterService limiterService;

    @Inject
    private DeviceDataUIService deviceDataUIService;

    private ComboBox<String> spectrumCombo;

    private DbuGainSpinner inputGainSpinner;
    private Gauge gainMeter;
    private LogRangeSlider freqRangeSlider;
    private Spinner<Double> lowerLimitSpinner;
    private Spinner<Double> upperLimitSpinner;
    private CheckBox usePrefFreqCheckbox;
    private Spinner<Double> centerFreqSpinner;
    private ComboBox<Resolution> resolutionCombo;
    private ComboBox<Weighting> weightingCombo;
    private ComboBox<SPLPresetData> splPresetCombo;

    /**
     * True exactly while the resolution is BROADBAND. The range label, the two limit spinners and
     * the "to" label are visible and managed only when it is true, and the preferred-frequency
     * checkbox and centre-frequency controls only when it is false.
     */
    private BooleanProperty broadbandMode;
    /**
     * Free range saved when leaving broadband mode and written back to InputSettings on return,
     * because band mode overwrites freqStart and freqStop through updateBandLimits.
     */
    private double lastBroadbandFrStart;
    private double lastBroadbandFrStop;
    /**
     * While true, guarded control listeners return early, so values pushed from the model or
     * applied in bulk are not written back or treated as user edits.
     */
    private boolean uiListenersDisabled;

    /**
     * broadbandMode starts false; setResolution in attach is what first sets it.
     */
    public SPLParametersWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
        getStyleClass().add("splparameters-widget");
        setTitle(getBundle().getString("widget.splparameters.title"));
        broadbandMode = new SimpleBooleanProperty();
    }

    @Override
    protected MigPane createPaneLayout() {
        // No insets, a wrap after every fourth cell, and column constraints; initBandwidthControls
        // reuses this method so the collapsible content gets the same four-column grid.
        return new MigPane(
                new LC().insets("0").wrapAfter(4), 
                new AC().grow().fill().gap().grow().fill().align("right"),
                new AC());
    }

    @Override
    protected void initControls() {
        // Adds rows to the root layout in this order; initBandwidthControls ends with
        // initFreeRangeControls, so the slider and its scale come after the bandwidth section.
        initInputLevelControls();
        initInputSpectrumControls();
        initBandwidthControls();
    }

    private void initInputLevelControls() {
        getRootLayout().add(controlsFactory.createHeaderLabel("Input Level"), "span");

        HBox hBox = new HBox(5.0);
        hBox.setAlignment(Pos.CENTER_LEFT);
        getRootLayout().add(hBox, "span");

        inputGainSpinner = controlsFactory.createDbuGainSpinner(false, 55);
        // Writes to InputSettings only when the value differs from the stored gain, so a value
        // pushed by updateInputGain does not write the same gain back. This listener does not
        // check uiListenersDisabled.
        inputGainSpinner.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            Double gain = (Double)newValue;

            InputSettings inputSettings = soundSystemService.getInputSettings();
            if (gain != inputSettings.getInputGain()) {
                inputSettings.setInputGain(gain);
            }
        });

        // The unit combo only changes how the gain spinner displays its value; InputSettings is
        // never touched by it. The first unit is preselected.
        ObservableList<Unit<?>> units = FXCollections.observableArrayList(DbUnits.DBU, DbUnits.DBV, DbUnits.VU);

        ComboBox<Unit<?>> inputUnitsCombo = controlsFactory.createCenteredComboBox(units, 60);
        inputUnitsCombo.getSelectionModel().selectFirst();
        inputUnitsCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Unit<?>>) (observable, oldValue, newValue) -> {
            inputGainSpinner.setUnit(newValue);
        });

        // Its value is set only by updateGainMeter.
        gainMeter = controlsFactory.createGainLimitMeter();
        
        gainMeter.setMinHeight(21);
        gainMeter.setMaxHeight(21);
        gainMeter.getStyleClass().add("gain-meter");

        Button maxSplButton = controlsFactory.createButton();
        // The button's behaviour comes from FindMaxSPLAction through the actions registry.
        actionsRegistry.bindAction(maxSplButton, FindMaxSPLAction.class);
        maxSplButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(maxSplButton, Priority.ALWAYS);

        hBox.getChildren().addAll(inputGainSpinner, inputUnitsCombo, gainMeter, maxSplButton);
    }

    private void initInputSpectrumControls() {
        ObservableList<String> spectrumTypes = deviceDataUIService.getSpectrumTypes();
        // Axis labels come from the first spectrum type, or from null when there are none; they
        // are fixed here and do not change when another type is selected.
        String[] spectrumFreqsAsString = deviceDataUIService.getSpectrumFrequencyLabels(spectrumTypes.isEmpty() ? null : spectrumTypes.get(0));

        SpectrumChartModel model = new SpectrumChartModel(spectrumFreqsAsString, BASE_SPECTRUM_VALUE, MAX_SPECTRUM_VALUE);
        SpectrumChart chart = new SpectrumChart(model);
        chart.setMinHeight(145); 
        chart.setMaxHeight(145);

        TitledPane inputSpectrumCollapsible = new TitledPane("Input Spectrum", chart);
        inputSpectrumCollapsible.getStyleClass().add("collapsible-widget-content");
        inputSpectrumCollapsible.setExpanded(false);

        getRootLayout().add(inputSpectrumCollapsible, "span");

        spectrumCombo = new ComboBox<String>(spectrumTypes);
        // Stores the chosen type in InputSettings and reloads the chart. It is not guarded, so
        // when attach or a model event selects the stored type, the same type is written back and
        // the chart refreshes.
        spectrumCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            String spectrumType = newValue;
            soundSystemService.getInputSettings().setSpectrumType(spectrumType);
            updateSpectrumValues(model, spectrumType);
        });
        getRootLayout().add(spectrumCombo, "span");
    }

    private void initBandwidthControls() {
        MigPane collapsibleContents = createPaneLayout();
        TitledPane bandwidthCollapsible = new TitledPane("Bandwidth", collapsibleContents);
        bandwidthCollapsible.getStyleClass().add("collapsible-widget-content");
        bandwidthCollapsible.setExpanded(false);

        getRootLayout().add(bandwidthCollapsible, "span");

        // Add the SPL Presets combo
        SPLPresetData[] splPresets = userConfig.splPresets();
        // The preset combo is created only when user config holds presets; otherwise
        // splPresetCombo stays null, which resetSPLPresetCombo checks.
        if (splPresets != null && splPresets.length > 0) {
            HBox splPresetsHBox = new HBox(5.0);
            splPresetsHBox.setAlignment(Pos.CENTER_LEFT);
            collapsibleContents.add(splPresetsHBox, "span");

            Label splPresetLabel = controlsFactory.createLabel("Bandwidth Preset");

            splPresetCombo = new ComboBox<SPLPresetData>(FXCollections.observableArrayList(splPresets));
            // Selects the first entry before the listener below exists, so nothing is applied at
            // build time.
            resetSPLPresetCombo();
            // A user pick applies the preset; selections made inside resetSPLPresetCombo run under
            // the guard and are not applied.
            splPresetCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<SPLPresetData>) (observable, oldValue, newValue) -> {
                if (!uiListenersDisabled) {
                    applySPLPreset(newValue);
                }
            });

            // "width 120:120:" sets a 120 px minimum and preferred width, aligning this label with
            // the other label column entries.
            collapsibleContents.add(splPresetLabel, "width 120:120:").add(splPresetCombo, "span");
        }

        resolutionCombo = new ComboBox<Resolution>(FXCollections.observableArrayList(Resolution.values()));
        // The initial selection is made before the listener is added, so it does not call
        // setResolution.
        resolutionCombo.getSelectionModel().select(uiModel.getSplSettings().getResolution());
        // A manual resolution change no longer matches any preset, so the preset combo is reset
        // after applying it.
        resolutionCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Resolution>) (observable, oldValue, newValue) -> {
            if (!uiListenersDisabled) {
                setResolution(newValue);
                resetSPLPresetCombo();
            }
        });

        collapsibleContents
            .add(controlsFactory.createLabel("Resolution"), "width 120:120:")
            .add(resolutionCombo, "span");

        lowerLimitSpinner = (Spinner<Double>)controlsFactory.createButtonlessFreqSpinner(MIN_FREQ, MAX_FREQ, 10);
        lowerLimitSpinner.visibleProperty().bind(broadbandMode);
        lowerLimitSpinner.managedProperty().bind(broadbandMode);

        // Keeps the range at least one octave wide: the start is capped at half the stored stop.
        // Example: stop 1000 Hz, user enters 800 → 500 is stored, and the resulting freqStart
        // event moves the spinner itself to 500.
        lowerLimitSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> {
            if (uiListenersDisabled) {
                return;
            }
            
            double freqStop = soundSystemService.getInputSettings().getFreqStop();

            Double freqStart = newValue;
            if (freqStart > freqStop/2) {
                freqStart = freqStop/2;
            }

            setLowFreqLimit(freqStart);
            resetSPLPresetCombo();
        });

        upperLimitSpinner = (Spinner<Double>)controlsFactory.createButtonlessFreqSpinner(MIN_FREQ, MAX_FREQ, 10);
        upperLimitSpinner.visibleProperty().bind(broadbandMode);
        upperLimitSpinner.managedProperty().bind(broadbandMode);

        // Mirror of the lower spinner: the stop is raised to at least twice the stored start.
        // Example: start 100 Hz, user enters 150 → 200 is stored and shown.
        upperLimitSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> {
            if (uiListenersDisabled) {
                return;
            }

            double freqStart = soundSystemService.getInputSettings().getFreqStart();

            Double freqStop = newValue;
            if (freqStop < freqStart * 2) {
                freqStop = freqStart * 2;
            }

            setHighFreqLimit(freqStop);
            resetSPLPresetCombo();
        });

        Label freqRangeLabel = controlsFactory.createLabel("Frequency Range");
        freqRangeLabel.visibleProperty().bind(broadbandMode);
        freqRangeLabel.managedProperty().bind(broadbandMode);

        Label toLabel = controlsFactory.createLabel("to");
        toLabel.setAlignment(Pos.CENTER);
        toLabel.setMinWidth(20);
        toLabel.visibleProperty().bind(broadbandMode);
        toLabel.managedProperty().bind(broadbandMode);

        collapsibleContents
            .add(freqRangeLabel)
            .add(lowerLimitSpinner)
            .add(toLabel)
            .add(upperLimitSpinner);

        // Starts checked. Toggling rebuilds the centre-frequency value factory for the current
        // resolution and recomputes the band limits.
        usePrefFreqCheckbox = new CheckBox("Use preferred frequencies");
        usePrefFreqCheckbox.setSelected(true);
        usePrefFreqCheckbox.visibleProperty().bind(Bindings.not(broadbandMode));
        usePrefFreqCheckbox.managedProperty().bind(Bindings.not(broadbandMode));
        usePrefFreqCheckbox.setOnAction(e -> {
            updateOctaveOptions(resolutionCombo.getValue());
        });    

        collapsibleContents.add(usePrefFreqCheckbox, "span");

        // Starts with an empty list; updateOctaveOptions later replaces its value factory whenever
        // a non-broadband resolution is set or the checkbox changes.
        centerFreqSpinner = controlsFactory.createListSpinner(FXCollections.observableArrayList());
        centerFreqSpinner.visibleProperty().bind(Bindings.not(broadbandMode));
        centerFreqSpinner.managedProperty().bind(Bindings.not(broadbandMode));
        // Band limits are recomputed even under the guard, so a centre set by applySPLPreset still
        // moves freqStart and freqStop. The preset combo is cleared only for unguarded changes, so
        // an applied preset stays selected. A null value is ignored.
        centerFreqSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            Double centerFreq = newValue;
            if (centerFreq == null) {
                return;
            }

            Resolution resol = resolutionCombo.getSelectionModel().getSelectedItem();
            if (resol != null) {
                updateBandLimits(resol.getBandsPerOctave(), centerFreq);
            }

            if(!uiListenersDisabled) {
                resetSPLPresetCombo();
            }
        });

        Label centerFreqLabel = controlsFactory.createLabel("Centre Frequency");
        centerFreqLabel.visibleProperty().bind(Bindings.not(broadbandMode));
        centerFreqLabel.managedProperty().bind(Bindings.not(broadbandMode));

        collapsibleContents.add(centerFreqLabel).add(centerFreqSpinner, "span");

        weightingCombo = new ComboBox<Weighting>(FXCollections.observableArrayList(Weighting.values()));
        // Any non-null weighting is written straight to InputSettings without a guard; null
        // selections are skipped.
        weightingCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Weighting>) (observable, oldValue, newValue) -> {
            Weighting weighting = newValue;
            if (weighting != null) {
                setWeighting(weighting);
            }
        });

        collapsibleContents
            .add(controlsFactory.createLabel("Weighting"))
            .add(weightingCombo, "span");

        // setResolution sets this property to false before updateOctaveOptions runs, so the free
        // range is saved here before updateBandLimits overwrites it. Returning to broadband then
        // restores the saved range.
        broadbandMode.addListener((observable, oldValue, newValue) -> {
            Boolean broadbandEnabled = newValue;

            if (broadbandEnabled) {
                // Swapping to broadband mode
                InputSettings inputSettings = soundSystemService.getInputSettings();
                inputSettings.setFreqStart(lastBroadbandFrStart);
                inputSettings.setFreqStop(lastBroadbandFrStop);
            } else {
                // Saving broadband frequency range
                InputSettings inputSettings = soundSystemService.getInputSettings();
                this.lastBroadbandFrStart = inputSettings.getFreqStart();
                this.lastBroadbandFrStop = inputSettings.getFreqStop();
            }
        });

        initFreeRangeControls();
    }

    private void initFreeRangeControls() {
        // Spans 20 Hz to 20 kHz on a logarithmic scale; its low and high thumbs track freqStart
        // and freqStop.
        freqRangeSlider = new LogRangeSlider(20.0, 20000.0);
        // A drag brackets a begin/end interaction on the UI model's indicators, one call each way
        // per drag.
        freqRangeSlider.dragInProgressProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
            Boolean isDragging = newValue;

            if (isDragging) {
                uiModel.getIndicators().beginInteraction();
            } else {
                uiModel.getIndicators().endInteraction();
            }
        });
        // Outside broadband mode the slider still shows the band limits but ignores the mouse, and
        // its thumbs are hidden through a style class.
        freqRangeSlider.mouseTransparentProperty().bind(Bindings.not(broadbandMode));
        Tooltip freeRangeSliderTooltip = new Tooltip("Drag endpoints to manually adjust bandwidth.");

        // Reacts only to changes of broadbandMode; the style class and tooltip are toggled
        // together.
        broadbandMode.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
            Boolean broadbandVisible = newValue;
            if (broadbandVisible) {
                freqRangeSlider.getStyleClass().remove("hide-range-slider-thumbs");
                Tooltip.install(freqRangeSlider, freeRangeSliderTooltip);
            } else {
                freqRangeSlider.getStyleClass().add("hide-range-slider-thumbs");
                Tooltip.uninstall(freqRangeSlider, freeRangeSliderTooltip);
            }
        });

        // Slider moves write straight to InputSettings with no one-octave minimum, unlike the
        // spinners. Under the guard (model-driven updates), nothing is written back.
        freqRangeSlider.lowValueProperty().addListener((observable, oldValue, newValue) -> {
            if (uiListenersDisabled) {
                return;
            }
            double lowFreq = freqRangeSlider.getLowLogValue();
            setLowFreqLimit(lowFreq);
        });

        freqRangeSlider.highValueProperty().addListener((observable, oldValue, newValue) -> {
            if (uiListenersDisabled) {
                return;
            }
            double highFreq = freqRangeSlider.getHighLogValue();
            setHighFreqLimit(highFreq);
        });

        getRootLayout().add(freqRangeSlider, "align center, span");

        // Labels and positions pair element by element, so both arrays must keep the same length
        // (eleven each here).
        String[] labels = { "20", "40", "80", "160", "325", "630", "1.25k", "2.5k", "5k", "10k", "20k" };
        double[] positions = { 0.02, 0.113, 0.213, 0.303, 0.403, 0.493, 0.593, 0.69, 0.78, 0.875, 0.97 };
        TextScaleControl scale = new TextScaleControl(labels, positions);
        // The scale's width follows the slider's width.
        scale.widthProperty().bind(freqRangeSlider.widthProperty());
        getRootLayout().add(scale, "growx, span");
    }

    /**
     * Fills every control under the guard, then saves the current range as the broadband range and
     * forces BROADBAND. Model listeners are registered only afterwards, so these updates raise no
     * change events in this widget. The unguarded spectrum, weighting and gain listeners may still
     * write equal values back.
     */
    @Override
    public void attach(Project project) {
        super.attach(project);

        SoundSystem soundSystem = project.getSoundSystem();
        InputSettings inputSettings = soundSystem.getInputSettings();

        try {
            uiListenersDisabled = true;
            
            // Start is applied before stop; each slider update method keeps low ≤ high by itself.
            updateSpectrumCombo(inputSettings);
            updateFreqRangeSliderStart(inputSettings);
            updateFreqRangeSliderStop(inputSettings);
            updateLowerLimitSpinner(inputSettings);
            updateUpperLimitSpinner(inputSettings);
            updateWeightingCombo(inputSettings);
            updateInputGain(inputSettings);            

            // Saved before setResolution so that, if broadbandMode switches to true, its listener
            // restores exactly these values.
            lastBroadbandFrStart = inputSettings.getFreqStart();
            lastBroadbandFrStop = inputSettings.getFreqStop();

            setResolution(Resolution.BROADBAND);
            // The combo listener is guarded here, so selecting BROADBAND does not call
            // setResolution a second time.
            resolutionCombo.getSelectionModel().select(Resolution.BROADBAND);
        } finally {
            uiListenersDisabled = false;
        }        

        // Existing setups are subscribed for headroom and disabled changes; setups added later are
        // caught by handleChildAddedEvent through the structure listener.
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            setup.addEntityChangedListener(this);
        }

        soundSystem.addStructureListener(this);
        inputSettings.addEntityChangedListener(this);
    }

    @Override
    public void detach(Project project) {
        // Undoes each registration made in attach; control values are left as they are.
        super.detach(project);

        SoundSystem soundSystem = project.getSoundSystem();
        InputSettings inputSettings = soundSystem.getInputSettings();
        
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            setup.removeEntityChangedListener(this);
        }

        soundSystem.removeStructureListener(this);
        inputSettings.removeEntityChangedListener(this);
    }

    /**
     * Sets the guard while selecting so the preset listener does not apply the first entry. It
     * acts only when the guard is off, so changes made during attach, preset application or model
     * updates leave the preset selected. Restoring false equals the entry state.
     */
    private void resetSPLPresetCombo() {
        // The preset combo only exists when presets are configured
        if (!uiListenersDisabled && splPresetCombo != null) {
            try {
                LOGGER.trace(String.format("Updating SPL Preset Combo to value - None - (uiListenersDisabled=%s)", uiListenersDisabled));
                uiListenersDisabled = true;
                splPresetCombo.getSelectionModel().selectFirst();
            } finally {
                uiListenersDisabled = false;
            }
        }
    }

    /**
     * Returns true only when lower limit, upper limit and resolution are all set; applySPLPreset
     * does nothing for any other preset.
     */
    private boolean isSPLPresetDataPopulated(SPLPresetData splPresetData) {
        return splPresetData.getLowerLimit() != null && splPresetData.getUpperLimit() != null && splPresetData.getResolution() != null;
    }

    /**
     * The centre becomes the arithmetic mean of the preset limits (100 and 200 Hz → 150). A
     * non-broadband resolution then rebuilds the centre options, snapping to the closest preferred
     * frequency when the checkbox is checked, and derives the limits from that centre. The
     * preset's own limits are written only in broadband mode, after setResolution may have
     * restored the saved range. The previous guard value is restored afterwards.
     */
    private void applySPLPreset(SPLPresetData splPresetData) {
        if (isSPLPresetDataPopulated(splPresetData)) {

            boolean previousUIListenersDisabled = uiListenersDisabled;

            try {
                uiListenersDisabled = true;

                LOGGER.trace(String.format("Applying SPL Preset %s (uiListenersDisabled=%s)", splPresetData, uiListenersDisabled));

                centerFreqSpinner.getValueFactory().setValue((splPresetData.getLowerLimit() + splPresetData.getUpperLimit()) / 2.0);
                setResolution(splPresetData.getResolution());
                if (broadbandMode.get()) {
                    setLowFreqLimit(splPresetData.getLowerLimit());
                    setHighFreqLimit(splPresetData.getUpperLimit());
                }

                resolutionCombo.getSelectionModel().select(uiModel.getSplSettings().getResolution());

            } finally {
                uiListenersDisabled = previousUIListenersDisabled;
            }
        }
    }

    /**
     * Writes only on an actual change, so callers that pass the stored value raise no freqStart
     * event. setHighFreqLimit below does the same for freqStop.
     */
    private void setLowFreqLimit(double lowFreq) {
        InputSettings inputSettings = soundSystemService.getInputSettings();

        if (lowFreq != inputSettings.getFreqStart()) {
            inputSettings.setFreqStart(lowFreq);
        }
    }

    private void setHighFreqLimit(double highFreq) {
        InputSettings inputSettings = soundSystemService.getInputSettings();
        if (highFreq != inputSettings.getFreqStop()) {
            inputSettings.setFreqStop(highFreq);
        }
    }

    /**
     * Writes unconditionally; the caller already skips null.
     */
    private void setWeighting(Weighting newVal) {
        InputSettings inputSettings = soundSystemService.getInputSettings();
        inputSettings.setWeighting(newVal);
    }

    /**
     * A null resolution is ignored. The resolution is stored in the UI model's SPL settings before
     * broadbandMode changes; non-broadband resolutions also rebuild the centre options and the
     * band limits.
     */
    private void setResolution(Resolution resolution) {
        if (resolution == null) {
            return;
        }

        uiModel.getSplSettings().setResolution(resolution);

        if (resolution == Resolution.BROADBAND) {
            broadbandMode.set(true);
        }
        else {
            broadbandMode.set(false);
            updateOctaveOptions(resolution);
        }
    }

    
    /**
     * The current centre is kept, or 125 Hz when the spinner has no value. With preferred
     * frequencies the spinner becomes a read-only list of the resolution's frequencies and snaps
     * to the nearest one; otherwise it becomes a free, editable 20–20000 range. The limits are
     * then derived from the spinner's value after the factory swap.
     */
    private void updateOctaveOptions(Resolution resolution) {
        Double lastValue = centerFreqSpinner.getValue();
        if (lastValue == null) {
            lastValue = 125.0;
        }

        if (usePrefFreqCheckbox.isSelected()) {
            SpinnerValueFactory.ListSpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory.ListSpinnerValueFactory<Double>(FXCollections.observableList(resolution.getFrequencyList()));
            valueFactory.setConverter(new SpinnerKFormatConverter(valueFactory));
            centerFreqSpinner.setValueFactory(valueFactory);
            centerFreqSpinner.setEditable(false);
            centerFreqSpinner.getValueFactory().setValue(MathUtils.getClosestValue(lastValue, resolution.getFrequencies()));
        } else {
            SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(20d, 20000d);
            valueFactory.setConverter(new SpinnerDoubleConverter(valueFactory));
            centerFreqSpinner.setValueFactory(valueFactory);
            centerFreqSpinner.setEditable(true);
            centerFreqSpinner.getValueFactory().setValue(lastValue);
        }

        updateBandLimits(resolution.getBandsPerOctave(), centerFreqSpinner.getValue());
    }

    /**
     * g = 10^0.3 ≈ 1.995, and each limit lies a factor g^(1/(2·bpo)) from the centre. Example: 1
     * band per octave, centre 1000 Hz → factor ≈ 1.4125, limits ≈ 708 and 1413 Hz; 3 bands →
     * factor ≈ 1.122, limits ≈ 891 and 1122 Hz. Both are clamped to 20–20000, so a 20 kHz centre
     * at 1 band per octave gets upper 20000. The centre is stored first, then stop before start.
     */
    private void updateBandLimits(int bandsPerOctave, double centerFrequency) {
        uiModel.getSplSettings().setCenterFrequency(centerFrequency);
        double g = Math.pow(10, 3.0/10.0); // +3.0dB of gain is approx. 2 times original power, the lower limit is Fc * (1/g)**(1/(2*bpo))
        double lowerLimit = centerFrequency / Math.pow(g, 1.0/(2.0*bandsPerOctave));
        lowerLimit = Doubles.constrainToRange(lowerLimit, 20, 20000);
        double upperLimit = Math.pow(g, 1.0/(2.0*bandsPerOctave)) * centerFrequency;
        upperLimit = Doubles.constrainToRange(upperLimit, 20, 20000);

        setHighFreqLimit(upperLimit);
        setLowFreqLimit(lowerLimit);
    }

    /**
     * The gain spinner's listener then sees an equal stored gain and does not write back.
     */
    private void updateInputGain(InputSettings inputSettings) {
        double inputGain = inputSettings.getInputGain();
        inputGainSpinner.getValueFactory().setValue(inputGain);
    }

    /**
     * Shows the negated system headroom, e.g. 6 → −6; when the limiter service reports none, the
     * meter drops to its minimum.
     */
    private void updateGainMeter() {
        Optional<Double> systemHeadroom = limiterService.getSystemHeadroom();

        if (systemHeadroom.isPresent()) {
            gainMeter.setValue(-systemHeadroom.get());
        } else {
            gainMeter.setValue(gainMeter.getMinValue());
        }
    }

    /**
     * Only the row at index 1 of the returned array is charted. A null result, a null row or a
     * null type leaves the chart unchanged, and an OptCoreException is logged instead of
     * propagated.
     */
    private void updateSpectrumValues(SpectrumChartModel model, String spectrumType) {
        try {
            if (spectrumType != null) {
                float[][] spectrum = optCoreService.getThirdOctSpectrumValues(spectrumType);
                if (spectrum != null && spectrum[1] != null) {
                    model.setData(spectrum[1]);
                }
            }
        } catch (OptCoreException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    
    /**
     * A null stored type leaves the current selection; selecting fires the spectrum combo
     * listener.
     */
    private void updateSpectrumCombo(InputSettings inputSettings) {
        String currentSpectrumType = inputSettings.getSpectrumType();
        if (currentSpectrumType != null) {
            spectrumCombo.getSelectionModel().select(currentSpectrumType);
        }
    }

    /**
     * Example: slider at 100–200 Hz and a new start of 500 → high moves to 500 first, then low to
     * 500.
     */
    private void updateFreqRangeSliderStart(InputSettings inputSettings) {
        double startFreq = inputSettings.getFreqStart();

        // raise high value BEFORE updating low value to avoid low value > high value
        if (freqRangeSlider.getHighLogValue() < startFreq) {
            freqRangeSlider.setHighLogValue(startFreq);
        }

        // only update if not the same to avoid feedback loop
        if (!MathUtils.areEqual(freqRangeSlider.getLowLogValue(), startFreq, 0.01)) {
            freqRangeSlider.setLowLogValue(startFreq);
        }
    }

    private void updateFreqRangeSliderStop(InputSettings inputSettings) {
        double stopFreq = inputSettings.getFreqStop();

        // lower low value BEFORE updating high value to avoid high value < low value
        if (freqRangeSlider.getLowLogValue() > stopFreq) {
            freqRangeSlider.setLowLogValue(stopFreq);
        }

        // only update if not the same to avoid feedback loop
        if (!MathUtils.areEqual(freqRangeSlider.getHighLogValue(), stopFreq, 0.01)) {
            freqRangeSlider.setHighLogValue(stopFreq);
        }
    }

    /**
     * Values are compared exactly, unlike the slider's 0.01 tolerance. updateLowerLimitSpinner
     * below does the same for the start.
     */
    private void updateUpperLimitSpinner(InputSettings inputSettings) {
        double stopFreq = inputSettings.getFreqStop();

        // only update value if not the same to avoid feedback loop
        if (upperLimitSpinner.getValue() != stopFreq) {
            upperLimitSpinner.getValueFactory().setValue(stopFreq);
        }
    }

    private void updateLowerLimitSpinner(InputSettings inputSettings) {
        double startFreq = inputSettings.getFreqStart();

        // only update value if not the same to avoid feedback loop
        if (lowerLimitSpinner.getValue() != startFreq) {
            lowerLimitSpinner.getValueFactory().setValue(startFreq);
        }
    }

    private void updateWeightingCombo(InputSettings inputSettings) {
        Weighting weighting = inputSettings.getWeighting();
        if (weighting != null) {
            weightingCombo.getSelectionModel().select(weighting);
        }
    }

    /**
     * Newly added speaker setups get the same entity listener as those registered in attach; other
     * child types are ignored.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        if (args.getEntity() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup) args.getEntity();
            setup.addEntityChangedListener(this);
        }
    }

    /**
     * Unsubscribes a removed setup and refreshes the headroom meter.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        if (args.getEntity() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup) args.getEntity();
            setup.removeEntityChangedListener(this);

            updateGainMeter();
        }
    }

    /**
     * Changes from InputSettings go to the matching control, and headroom or disabled changes on
     * any speaker setup refresh the meter. Property names not listed fall through with no effect.
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        if (args.getSource() instanceof InputSettings) {
            boolean previousUIListenersDisabled = uiListenersDisabled;

            InputSettings inputSettings = (InputSettings)args.getSource();
            switch (args.getPropertyName()) {
                // Not guarded: selecting the type fires the combo listener, which writes it back
                // and reloads the chart.
                case "spectrumType":
                    updateSpectrumCombo(inputSettings);
                    break;
                case "freqStart":
                    // The guard keeps the slider and spinner listeners from writing the value
                    // back. After the previous guard value is restored, the preset is cleared only
                    // when that value is false, so a change caused by applying a preset keeps the
                    // preset selected. freqStop below follows the same pattern.
                    try {
                        LOGGER.trace(String.format("freqStart updated to %s (uiListenersDisabled=%s)", inputSettings.getFreqStart(), uiListenersDisabled));
                        uiListenersDisabled = true;
                        updateFreqRangeSliderStart(inputSettings);
                        updateLowerLimitSpinner(inputSettings);
                    } finally {
                        uiListenersDisabled = previousUIListenersDisabled;
    
                        resetSPLPresetCombo();
                    }
                    break;
                case "freqStop":
                    try {
                        LOGGER.trace(String.format("freqStop updated to %s (uiListenersDisabled=%s)", inputSettings.getFreqStop(), uiListenersDisabled));
                        uiListenersDisabled = true;
                        updateFreqRangeSliderStop(inputSettings);
                        updateUpperLimitSpinner(inputSettings);
                    } finally {
                        uiListenersDisabled = previousUIListenersDisabled;

                        resetSPLPresetCombo();
                    }
                    break;
                case "inputGain":
                    updateInputGain(inputSettings);
                    break;
                case "weighting":
                    updateWeightingCombo(inputSettings);
                    break;
            }
        } else if (args.getSource() instanceof SpeakerSetup) {
            switch (args.getPropertyName()) {
                case "headroom":
                case "disabled":
                    updateGainMeter();
                    break;
            }
        }
    }
}
