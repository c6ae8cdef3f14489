package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.evberen.common.ui.utils.DialogFactoryService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternType;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.speakersetup.SubArraySetupUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * A widget that shows the box type, array type (castellated or line arrays) and
 * orientation (horizontal or vertical)
 */
class SubTypeWidget extends AbstractSpeakerWidget {


    /**
     * Only trace-level output is written here, tagged so LPF values can be followed across a box
     * type change.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SubTypeWidget.class);


    @Inject
    protected ControlsFactoryUIService controlsFactory;

    @Inject
    private SubArraySetupUIService subSetupUIService;

    @Inject
    private DialogFactoryService dialogService;

    private final MigPane propertiesLayout;


    private ComboBox<PatternType> arrayTypeCombo;
    private ComboBox<PatternPreset> presetCombo;
    private ComboBox<SubOrientation> orientationCombo;
    private ComboBox<String> boxTypeCombo;

    /** Preset row components - only visible for Castellated array type */
    private Label presetLabel;

    /** ListenerDisabler; used as lock */
    private boolean disableUIListeners;

    /** Track preset row visibility to avoid unnecessary layout changes */
    private boolean presetRowVisible = false;

    public SubTypeWidget() {
        setTitle("Type");
        propertiesLayout = layoutFactory.createPropertyWidgetLayout();
        rootLayout.getChildren().addAll(propertiesLayout);
        clearSelection(); // clear widget
    }


    @Override
    public void setSelection(SpeakerSetup setup) {
        super.setSelection(setup);
        if (setup == null) {
            return;
        }
        // Every selection rebuilds all controls from scratch, so handlers capture this setup and
        // earlier combos are dropped with the old children.
        propertiesLayout.getChildren().clear();
        // The layout was just cleared, so the flag must match or the preset row would never be
        // re-added.
        presetRowVisible = false; // Reset preset visibility on new selection

        // box type
        Label boxTypeLabel = controlsFactory.createPropertyLabel("Box Type");
        List<String> subIDs = libraryService.getAllSubIds();
        boxTypeCombo = controlsFactory.createComboBox(FXCollections.observableArrayList(subIDs));
        // The order matters: the box type changes first, then the array type and orientation lists
        // are refilled for the new box, and only then is the user warned.
        boxTypeCombo.setOnAction(e -> {
            if (disableUIListeners) {
                return;
            }
            String newBoxType = boxTypeCombo.getValue();
            // The cast holds because getSelectionClasses limits this widget to SubArraySetup.
            SubArraySetup subSetup = (SubArraySetup)setup;
            LOGGER.trace("[LPF-DEBUG]SubTypeWidget: Box type changing from '{}' to '{}', current LPF={}",
                setup.getLibraryId(), newBoxType, subSetup.getLpfFreq());
            subSetupUIService.changeBoxType(setup, newBoxType);
            LOGGER.trace("[LPF-DEBUG]SubTypeWidget: After changeBoxType, LPF={}", subSetup.getLpfFreq());
            // The preset row is not refreshed here; it is updated only when a "pattern" property
            // event arrives.
            updateArrayTypeCombo();
            updateOrientationCombo();
            warnIfNoActiveSources();
        });


        // Orientation
        Label orientationLabel = controlsFactory.createPropertyLabel("Orientation");
        orientationCombo = controlsFactory.createComboBox();
        orientationCombo.setOnAction(e -> {
            if (disableUIListeners) {
                return;
            }
            SubOrientation orientation = orientationCombo.getSelectionModel().getSelectedItem();
            subSetupUIService.changeOrientation(setup, orientation);
            warnIfNoActiveSources();
        });

        // Array Type
        Label arrayTypeLabel = controlsFactory.createPropertyLabel("Array Type");
        arrayTypeCombo = controlsFactory.createComboBox();
        arrayTypeCombo.setOnAction(e -> {
            if (disableUIListeners) {
                return;
            }
            PatternType patternType = arrayTypeCombo.getSelectionModel().getSelectedItem();
            // Once the pattern changes, the current box may not be in the new pattern's sub list,
            // so the box type is reset to the first listed one. An empty list leaves the box as it
            // was.
            subSetupUIService.changePattern(setup, patternType);
            // keep the current box type if the new pattern supports it, otherwise use the first available one
            List<String> availableSubIDs = getAvailableSubIDs();
            if(! availableSubIDs.isEmpty())
                if(! availableSubIDs.contains(setup.getLibraryId()))
                    subSetupUIService.changeBoxType(setup, availableSubIDs.get(0));
            // Presets and the preset row go before orientation and box type, because the preset
            // list comes from the new pattern type.
            updatePresetCombo();
            updatePresetRowVisibility();
            updateOrientationCombo();
            updateBoxTypeCombo();
            warnIfNoActiveSources();
        });


        // Preset dropdown - only visible for Castellated array type
        presetLabel = controlsFactory.createPropertyLabel("Preset");
        var presets = FXCollections.observableArrayList(PatternPreset.values());
        presetCombo = controlsFactory.createComboBox(presets);
        presetCombo.setOnAction(e -> {
            if (disableUIListeners) {
                return;
            }
            // The cast is redundant because the combo is already typed to PatternPreset.
            PatternPreset preset = presetCombo.getValue();
            subSetupUIService.changePreset(setup, preset);
        });

        // Add main controls (preset row added dynamically based on selected array type)
        propertiesLayout
            .add(boxTypeLabel).add(boxTypeCombo)
            .add(orientationLabel).add(orientationCombo)
            .add(arrayTypeLabel).add(arrayTypeCombo);

        // Update selections in combos from setup
        updateBoxTypeCombo();
        // Box type is filled before array type because the available pattern types depend on the
        // selected library id.
        updateArrayTypeCombo();
        updatePresetCombo();
        updateOrientationCombo();

        // Update preset row visibility based on selected array type
        updatePresetRowVisibility();

        // widget visibility
        setVisible(true);
        setManaged(true);
    }

    /**
     * Updates the visibility of the preset row based on the selected array type.
     * Only shows preset dropdown for CASTELLATED array type.
     */
    private void updatePresetRowVisibility() {
        // Both branches check the flag, so calling this repeatedly never adds the preset row twice
        // and never removes it when it is absent.
        PatternType selectedType = arrayTypeCombo.getSelectionModel().getSelectedItem();
        boolean shouldShow = (selectedType == PatternType.CASTELLATED);

        if (shouldShow && !presetRowVisible) {
            // Add preset row
            propertiesLayout.add(presetLabel).add(presetCombo);
            presetRowVisible = true;
        } else if (!shouldShow && presetRowVisible) {
            // Remove preset row
            propertiesLayout.getChildren().removeAll(presetLabel, presetCombo);
            presetRowVisible = false;
        }
    }



   /**
     * Update visible box types list.
     */
    private void updateBoxTypeCombo() {
        // Refilling the items and selecting programmatically can fire onAction. The flag stops
        // that from being written back to the model.
        disableUIListeners = true;
        List<String> libIDs = getAvailableSubIDs();
        boxTypeCombo.getItems().setAll(libIDs);
        String boxId = setup.getLibraryId();
        // If the current library id is not in the pattern's list, select leaves the combo with no
        // selection.
        boxTypeCombo.getSelectionModel().select(boxId);
        disableUIListeners = false;
    }


    /**
     * Update visible preset list. Depends on which array type is selected.
     */
    private void updatePresetCombo() {
        disableUIListeners = true;
        PatternType patternType = subSetupUIService.getPatternType(setup);
        // The presets come from the model's pattern type rather than the combo, so they still
        // reflect the stored state during a pattern event.
        PatternPreset[] presets = patternType.getPresets();
        PatternPreset preset = subSetupUIService.getPreset(setup);
        presetCombo.setItems(FXCollections.observableArrayList(presets));
        presetCombo.getSelectionModel().select(preset);
        disableUIListeners = false;
    }


    /**
     * Update visible array type list.
     */
    private void updateArrayTypeCombo() {
        disableUIListeners = true;
        // The array types are taken from the library id, which is why box type changes call this
        // method.
        List<PatternType> availableTypes = subSetupUIService.getAvailablePatternTypes(setup.getLibraryId());
        arrayTypeCombo.setItems(FXCollections.observableArrayList(availableTypes));
        PatternType patternType = subSetupUIService.getPatternType(setup);
        arrayTypeCombo.getSelectionModel().select(patternType);
        disableUIListeners = false;
    }


    /**
     * Update visible orientation list.
     */
    private void updateOrientationCombo() {
        disableUIListeners = true;
        List<SubOrientation> orientations = subSetupUIService.getAvailableOrientations(setup);
        orientationCombo.setItems(FXCollections.observableArrayList(orientations));
        SubOrientation orientation = subSetupUIService.getOrientation(setup);
        orientationCombo.getSelectionModel().select(orientation);
        disableUIListeners = false;
    }



    /**
     * This returns the sub library ids allowed for the setup's current pattern type.
     */
    private List<String> getAvailableSubIDs() {
        PatternType patternType = subSetupUIService.getPatternType(setup);
        return subSetupUIService.getSubLibraryIDs(patternType);
    }

    /**
     * Checks if the current configuration has active sources.
     * If not, displays a warning dialog to the user.
     */
    private void warnIfNoActiveSources() {
        // The check is made only when the setup has speakers. An empty setup gives no warning even
        // if it has no active sources.
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        if(wrapper.getTotalSpeakersCount() > 0) {
            var sources = wrapper.getAllActiveSources();
            if(sources.isEmpty()) {
                PatternType patternType = subSetupUIService.getPatternType(setup);
                SubOrientation orientation = subSetupUIService.getOrientation(setup);
                dialogService.showWarningDialog("Configuration Warning",
                     "No valid input configuration found for '" + setup.getLibraryId() +
                     "' with " + patternType + " / " + orientation.getName() +
                     ". SPL calculation will not be available.");
            }
        }
    }



    // AbstractSpeakerWidget interface implementation

    @Override
    public void clearSelection() {
        propertiesLayout.getChildren().clear();
        presetRowVisible = false;
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // refresh only when the pattern changes (i.e when array type is changed, or from outside)
        String propertyName = args.getPropertyName();
        if ("pattern".equals(propertyName)) {
            // Each update method resets the flag to false when it finishes, so the flag is not
            // held through updatePresetRowVisibility.
            disableUIListeners = true;
            updateArrayTypeCombo();
            updatePresetCombo();
            updatePresetRowVisibility();
            disableUIListeners = false;
        }
    }

    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        // No children in sub array setup
    }

    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        // No children in sub array setup
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<SubArraySetup>[] getSelectionClasses() {
        // This is an unchecked generic array creation, which is why the annotation is needed.
        return new Class[] { SubArraySetup.class };
    }

    @Override
    public boolean containsSelection() {
        // Returning false means the widget holds no nested selection.
        return false; // No nested selection
    }

}
