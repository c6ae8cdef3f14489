package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * Widget for SubArraySetup that allows selection of input configurations
 * (presets) and manual low-pass frequency adjustment for presets
 * that support it.
 * <p>
 * The preset combo shows the available input configurations for the current
 * sub array setup.
 * <p>
 * A frequency row (LPF spinner range 10-500 Hz) is shown when the selected
 * preset has an LPF.
 * <p>
 * Listens to {@code lpfFreq}, {@code rearranged} and {@code selectedPreset}
 * property changes to refresh the UI.
 */
class SubXoverWidget extends AbstractSubArrayWidget {

    /**
     * Only trace-level logging is used, tagged for following LPF values.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SubXoverWidget.class);

    @Inject
    private SubArraySetupService subSetupService;

    private final MigPane propertiesLayout;

    /** ComboBox for selecting input configuration preset (internal name) */
    private ComboBox<InputConfigurationsType.InputConfiguration> presetCombo;

    /** Label for the frequency row (visible only when preset has LPF) */
    private Label freqLabel;

    /** Double spinner for adjusting low-pass frequency (visible only when preset has LPF) */
    private Spinner<Double> freqSpinner;

    /** Flag to suppress event handling during programmatic UI updates */
    private boolean disableUIListeners = false;

    /** Track frequency row visibility to avoid unnecessary layout changes */
    private boolean frequencyRowVisible = false;


    public SubXoverWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
        setTitle("Filters");
        propertiesLayout = layoutFactory.createPropertyWidgetLayout();
        rootLayout.getChildren().addAll(propertiesLayout);
    }


    @Override
    public void setSelection(SpeakerSetup setup) {
        super.setSelection(setup);

        LOGGER.trace("[LPF-DEBUG]SubXoverWidget.setSelection() called with setup: {}",
            setup != null ? setup.getClass().getSimpleName() : "null");

        if(setup == null)
            return;

        // getSubArraySetup may return null even when a setup is given, for example if it is not a
        // SubArraySetup, and then the widget stays as it was.
        SubArraySetup subSetup = getSubArraySetup();
        if(subSetup == null)
            return;

        LOGGER.trace("[LPF-DEBUG]SubXoverWidget.setSelection(): subSetup.lpfFreq={}, selectedPreset='{}'",
            subSetup.getLpfFreq(), subSetup.getSelectedPreset());

        propertiesLayout.getChildren().clear();
        // The cleared layout no longer holds the frequency row, so the flag is reset to match.
        frequencyRowVisible = false;

        // Preset combo box
        Label presetLabel = controlsFactory.createPropertyLabel("Preset");
        presetCombo = controlsFactory.createComboBox(FXCollections.observableArrayList());
        propertiesLayout.add(presetLabel).add(presetCombo);

        // Configure combo box display
        configurePresetCombo();

        // Frequency row (initially hidden - added only when preset has LPF)
        freqLabel = controlsFactory.createPropertyLabel("Low Pass Frequency");
        // The spinner runs from 10 to 500 Hz in 1 Hz steps. A stored LPF outside that range is
        // left to the value factory to handle.
        freqSpinner = controlsFactory.createFreqSpinner(10, 500, 1);
        // The initial value is set before the listener is attached so that filling in the spinner
        // does not write back a change.
        freqSpinner.getValueFactory().setValue(subSetup.getLpfFreq());
        // A new spinner is built on every selection. clearSelection detaches the listener from the
        // old one, but a reselection without clearSelection leaves it attached.
        freqSpinner.getValueFactory().valueProperty().addListener(freqChangeListener);

        // Update combo box selection and visibility
        updatePresetCombo();
    }


    /**
     * Configure the preset combo box to show human-readable names.
     */
    private void configurePresetCombo() {
        presetCombo.setConverter(new StringConverter<InputConfigurationsType.InputConfiguration>() {
            @Override
            public String toString(InputConfigurationsType.InputConfiguration config) {
                if (config == null)
                    return "";
                // Use best available display name
                String displayName = config.getDisplayName();
                // When a config has no display name, its internal name is shown instead, for
                // example "" only if both are empty.
                return (displayName != null) ? displayName : config.getInternalName();
            }
            @Override
            public InputConfigurationsType.InputConfiguration fromString(String string) {
                // Returning null is enough because the combo is not editable, so no text is ever
                // parsed back.
                return null; // Not used for combo box
            }
        });

        // Configure cell factory for the dropdown list
        presetCombo.setCellFactory(listView -> new ListCell<InputConfigurationsType.InputConfiguration>() {
            @Override
            protected void updateItem(InputConfigurationsType.InputConfiguration config, boolean empty) {
                super.updateItem(config, empty);
                if (empty || config == null) {
                    setText(null);
                } else {
                    String displayName = config.getDisplayName();
                    setText((displayName != null) ? displayName : config.getInternalName());
                }
            }
        });

        // Handle preset selection
        presetCombo.setOnAction(e -> {
            if (disableUIListeners) {
                return;
            }
            InputConfigurationsType.InputConfiguration selectedConfig = presetCombo.getSelectionModel().getSelectedItem();
            SubArraySetup subSetup = getSubArraySetup();
            if (selectedConfig != null && subSetup != null) {
                LOGGER.trace("[LPF-DEBUG]SubXoverWidget: User selected preset '{}'", selectedConfig.getDisplayName());
                subSetupService.changePreset(subSetup, selectedConfig);
                // The preset change goes to the model first, so presetHasLpf is checked against
                // the new selection.
                updateFrequencyRowVisibility();
            }
        });
    }


    /**
     * Update the preset combo box with available presets for current configuration.
     */
    private void updatePresetCombo() {
        SubArraySetup subSetup = getSubArraySetup();
        if (subSetup == null || presetCombo == null) {
            return;
        }

        // The flag is reset in finally so that a service exception cannot leave all listeners
        // muted.
        disableUIListeners = true;
        try {
            // Get available presets
            List<InputConfigurationsType.InputConfiguration> presets =
                subSetupService.getAvailablePresets(subSetup);

            // The log says "non-cardioid", but the list is whatever getAvailablePresets returns.
            LOGGER.trace("[LPF-DEBUG]SubXoverWidget.updatePresetCombo(): Found {} non-cardioid presets", presets.size());

            // Populate combo
            presetCombo.getItems().clear();
            presetCombo.getItems().addAll(presets);

            // Select current preset by internalName (or first if not set)
            String selectedPresetId = subSetup.getSelectedPreset();
            InputConfigurationsType.InputConfiguration toSelect = null;
            if (selectedPresetId != null) {
                toSelect = presets.stream()
                    .filter(c -> selectedPresetId.equals(c.getInternalName()))
                    .findFirst()
                    .orElse(null);
            }
            // If the stored preset id is missing or unknown, the first preset is shown. This shows
            // it only and does not write it to the model.
            if (toSelect == null && !presets.isEmpty()) {
                toSelect = presets.get(0);
            }
            if (toSelect != null) {
                presetCombo.getSelectionModel().select(toSelect);
                LOGGER.trace("[LPF-DEBUG]SubXoverWidget.updatePresetCombo(): Selected preset '{}'", toSelect.getDisplayName());
            }
        } finally {
            disableUIListeners = false;
        }

        // This runs after the flag is cleared and is needed even if nothing is selected, so a
        // stale frequency row is removed.
        updateFrequencyRowVisibility();
    }


    /**
     * Updates the visibility of the frequency row based on whether the selected
     * preset has an LPF available.
     */
    private void updateFrequencyRowVisibility() {
        // This guard allows the method to be called before setSelection has built the controls.
        if (presetCombo == null || freqSpinner == null || freqLabel == null) {
            return;
        }

        // Show frequency row only if selected preset has LPF
        InputConfigurationsType.InputConfiguration selected = presetCombo.getSelectionModel().getSelectedItem();
        SubArraySetup subSetup = getSubArraySetup();
        boolean shouldShow = (selected != null && subSetup != null &&
            subSetupService.presetHasLpf(subSetup.getLibraryId(), selected));

        LOGGER.trace("[LPF-DEBUG]SubXoverWidget.updateFrequencyRowVisibility(): preset='{}', shouldShow={}, currentlyVisible={}",
            selected != null ? selected.getDisplayName() : "null", shouldShow, frequencyRowVisible);

        if (shouldShow && !frequencyRowVisible) {
            // Add frequency row after the preset combo row
            propertiesLayout.add(freqLabel).add(freqSpinner);
            frequencyRowVisible = true;
            LOGGER.trace("[LPF-DEBUG]SubXoverWidget: Added frequency row to layout");
        } else if (!shouldShow && frequencyRowVisible) {
            // Remove frequency row
            propertiesLayout.getChildren().removeAll(freqLabel, freqSpinner);
            frequencyRowVisible = false;
            LOGGER.trace("[LPF-DEBUG]SubXoverWidget: Removed frequency row from layout");
        }
    }


    /**
     * Change listener for the frequency spinner's value.
     */
    private final ChangeListener<? super Double> freqChangeListener = (obs, oldV, freq) -> {
        // Setting the value programmatically on an "lpfFreq" event would otherwise send the same
        // frequency back to the service.
        if (disableUIListeners) {
            return;
        }
        SubArraySetup currentSubSetup = getSubArraySetup();
        if (currentSubSetup != null && freq != null) {
            subSetupService.changeLPFFrequency(currentSubSetup, freq);
        }
    };


    @Override
    public void clearSelection() {
        if (freqSpinner != null) {
            // The listener is removed so that a spinner no longer shown cannot keep changing the
            // setup's LPF.
            freqSpinner.getValueFactory().valueProperty().removeListener(freqChangeListener);
        }
        super.clearSelection();
        propertiesLayout.getChildren().clear();
        frequencyRowVisible = false;
    }


    @Override
    protected boolean isWidgetVisible() {
        return true; // Always visible
    }

    @Override
    protected void patternChanged(Pattern pattern) {
        // Not used
    }

    @Override
    protected void subGroupAdded(SubGroup subGroup) {
        // Not used
    }

    @Override
    protected void subGroupRemoved(SubGroup subGroup) {
        // Not used
    }

    @Override
    protected void subAdded(Loudspeaker sub) {
    }

    @Override
    protected void subRemoved(Loudspeaker sub) {
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        super.handleEntityChangedEvent(args);

        LOGGER.trace("[LPF-DEBUG]SubXoverWidget.handleEntityChangedEvent: source={}, property='{}', old={}, new={}",
            args.getSource().getClass().getSimpleName(), args.getPropertyName(), args.getOldValue(), args.getNewValue());

        // Only events from the SubArraySetup itself matter. Events from child groups or speakers
        // are ignored here.
        if (args.getSource() instanceof SubArraySetup) {
            String property = args.getPropertyName();

            if ("lpfFreq".equals(property)) {
                // Update spinner when changed from any source
                if (freqSpinner != null) {
                    disableUIListeners = true;
                    try {
                        // The new value is assumed to be a Double or null. A null is passed to the
                        // value factory unchanged.
                        Double newLpfFreq = (Double) args.getNewValue();
                        LOGGER.trace("[LPF-DEBUG]SubXoverWidget: Updating spinner from {} to {}", freqSpinner.getValue(), newLpfFreq);
                        freqSpinner.getValueFactory().setValue(newLpfFreq);
                    } finally {
                        disableUIListeners = false;
                    }
                }
            }
            else if ("rearranged".equals(property)) {
                // Refresh the preset combo list
                LOGGER.trace("[LPF-DEBUG]SubXoverWidget: Received 'rearranged' event - refreshing preset combo");
                // A "rearranged" event can change which presets apply, so the list is rebuilt and
                // the selection falls back to the first preset if needed.
                updatePresetCombo();
            }
            else if ("selectedPreset".equals(property)) {
                // Preset changed externally
                // Update combo selection and frequency row visibility
                if (presetCombo != null) {
                    disableUIListeners = true;
                    try {
                        String newPresetId = (String) args.getNewValue();
                        // Find config by internalName
                        InputConfigurationsType.InputConfiguration toSelect = presetCombo.getItems().stream()
                            .filter(c -> newPresetId != null && newPresetId.equals(c.getInternalName()))
                            .findFirst()
                            .orElse(null);
                        // If the id is not in the current list, the old selection stays, but the
                        // frequency row is still recomputed for it.
                        if (toSelect != null) {
                            presetCombo.getSelectionModel().select(toSelect);
                        }
                    } finally {
                        disableUIListeners = false;
                    }
                    updateFrequencyRowVisibility();
                }
            }
        }
    }
}
