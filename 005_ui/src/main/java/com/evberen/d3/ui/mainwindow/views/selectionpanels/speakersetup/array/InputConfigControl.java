/*
 * Keeps a speaker setup's input configuration in sync with a set of combo boxes, so that every
 * cabinet in the array uses the configuration the user picks. init stores the setup, loads the
 * categorised MLA2 configurations for MLA2 setups, and listens on the first speaker; addToLayout
 * must run next to create the combos, then refreshItems fills them and refreshSelection selects
 * values from the model. MLA2 setups get a type combo with symmetric, asymmetric left/right and
 * special sub-combos, while WP setups get one plain list; setups in neither family get no
 * controls. Every refresh detaches the combo value listeners and reattaches them afterwards, so
 * filling or selecting in code writes nothing back through the ArraySetupService.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.MLA2DataUIService;
import com.evberen.d3.ui.base.services.MLA2DataUIService.MLA2InputConfigurationCategory;
import com.evberen.d3.ui.base.services.MLA2DataUIService.MLA2InputConfigurationType;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.apache.logging.log4j.util.Strings;
import org.tbee.javafx.scene.layout.MigPane;

public class InputConfigControl {

    /**
     * Setup whose library id picks MLA2 or WP handling and whose boxes receive every configuration
     * change.
     */
    private SpeakerSetup setup;

    @Inject
    private ControlsFactoryUIService controlsFactory;

    @Inject
    private ArraySetupService arrayService;

    @Inject
    private ISpeakerLibrary speakerLibrary;

    @Inject
    private MLA2DataUIService mla2DataUIService;

    /**
     * Created only by addToLayout, so the combo fields stay null until then and are only set for
     * the matching family.
     */
    private ComboBox<InputConfigurationsType.InputConfiguration> genericConfigComboBox; // For WP
    private ComboBox<MLA2DataUIService.MLA2InputConfigurationType> mla2ConfigCombo; // For MLA2
    private ComboBox<InputConfigComboItem> mla2SymCombo;
    private ComboBox<AngleComboItem> mla2AsymLeftCombo;
    private ComboBox<AngleComboItem> mla2AsymRightCombo;
    private ComboBox<InputConfigComboItem> mla2SpecialCombo;

    /**
     * Loaded only in init and only for MLA2 setups; the MLA2 item lists and the lookups in the
     * MLA2 listeners all read from it.
     */
    private List<MLA2InputConfigurationCategory> mla2InputConfigCategories;

    /**
     * Reacts only to the "inputRoutingId" property of the first speaker and defers
     * refreshSelection to the JavaFX application thread, because the model event may arrive on
     * another thread.
     */
    private final PropertyChangedListener inputConfigListener = args -> {
        if (args.getPropertyName().equals("inputRoutingId")) {
            Platform.runLater(() -> refreshSelection());
        }
    };

    /**
     * Applies the picked WP configuration to all boxes by its internal name.
     */
    private final ChangeListener<InputConfigurationsType.InputConfiguration> genericConfigValueListener = (observable, oldValue, newValue) -> {
        arrayService.changeInputConfigAllBoxes(setup, newValue.getInternalName());
    };

    /**
     * On a type change, applies the first category of that type in list order, so switching to
     * SYMMETRIC writes whichever symmetric entry comes first. The combo items are built from the
     * same categories, so the exception only fires if the two drift apart.
     */
    private final ChangeListener<MLA2InputConfigurationType> mla2ConfigComboValueListener = (observable, oldValue, newValue) -> {
        MLA2InputConfigurationType selectedCategoryType = mla2ConfigCombo.getSelectionModel().getSelectedItem();
        if (selectedCategoryType != oldValue) {
            MLA2InputConfigurationCategory selectedCategory = mla2InputConfigCategories.stream()
                    .filter(c -> c.getType() == selectedCategoryType)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No input configuration of type " + selectedCategoryType));
            arrayService.changeInputConfigAllBoxes(setup, selectedCategory.getConfiguration().getInternalName());
        }
    };

    /**
     * The null and same-value checks skip the clears that refreshMLA2ComboSelection makes with
     * select(null).
     */
    private final ChangeListener<InputConfigComboItem> mla2SymComboValueListener = (observable, oldValue, newValue) -> {
        if (newValue != null && newValue != oldValue) {
            arrayService.changeInputConfigAllBoxes(setup, newValue.getInputConfig().getInternalName());
        }
    };

    private final ChangeListener<InputConfigComboItem> mla2SpecialComboValueListener = (observable, oldValue, newValue) -> {
        if (newValue != null && newValue != oldValue) {
            arrayService.changeInputConfigAllBoxes(setup, newValue.getInputConfig().getInternalName());
        }
    };

    /**
     * Shared by the left and right combos, so a change on either side rebuilds the pair. Both
     * sides must be selected; for example left 10 and right 20 applies the asymmetric category
     * whose angles are {10, 20}. If no category has that exact pair, the model is left unchanged.
     */
    private final ChangeListener<AngleComboItem> mla2AsymComboValueListener = (observable, oldValue, newValue) -> {
        if (newValue != null && newValue != oldValue) {
            AngleComboItem newLeftAngle = mla2AsymLeftCombo.getSelectionModel().getSelectedItem();
            AngleComboItem newRightAngle = mla2AsymRightCombo.getSelectionModel().getSelectedItem();
            if (newLeftAngle != null && newRightAngle != null) {
                mla2InputConfigCategories.stream()
                        .filter(cat -> cat.getType() == MLA2InputConfigurationType.ASYMMETRIC)
                        .filter(cat -> cat.getAngles()[0] == newLeftAngle.getAngle() && cat.getAngles()[1] == newRightAngle.getAngle())
                        .findFirst()
                        .ifPresent(c -> arrayService.changeInputConfigAllBoxes(setup, c.getConfiguration().getInternalName()));
            }
        }
    };

    /**
     * Must run before the other methods, since isMLA2 and isWP read the setup stored here.
     */
    public void init(SpeakerSetup setup) {
        this.setup = setup;
        if (isMLA2()) {
            mla2InputConfigCategories = mla2DataUIService.getCategorisedMLA2InputConfigurations(setup);
        }

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(this.setup);
        // The listener sits only on the first speaker, so the combos are refreshed only from that
        // speaker's changes.
        wrapper.getFirstSpeaker().addEntityChangedListener(inputConfigListener);
    }

    /**
     * Detaches the same listener instance that init added; a fresh wrapper is built over the same
     * setup to reach the first speaker.
     */
    public void dispose() {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(this.setup);
        wrapper.getFirstSpeaker().removeEntityChangedListener(inputConfigListener);
        // Reads the combo fields, so addToLayout must have run before dispose.
        removeListeners();
    }

    /**
     * Adds nothing for setups outside both families.
     */
    public void addToLayout(MigPane pane) {
        if (isMLA2()) {
            Label configLabel = controlsFactory.createPropertyLabel("Config");
            pane.add(configLabel);
            mla2ConfigCombo = controlsFactory.createComboBox();
            pane.add(mla2ConfigCombo);

            mla2SymCombo = controlsFactory.createComboBox();
            Label angleLabel = controlsFactory.createPropertyLabel("Angle");
            // Tying managed to visible makes a hidden combo and its label give up their space in
            // the MigPane instead of leaving a gap.
            mla2SymCombo.managedProperty().bind(mla2SymCombo.visibleProperty());
            angleLabel.visibleProperty().bind(mla2SymCombo.visibleProperty());
            angleLabel.managedProperty().bind(mla2SymCombo.visibleProperty());
            pane.add(angleLabel).add(mla2SymCombo);

            mla2AsymLeftCombo = controlsFactory.createComboBox();
            mla2AsymRightCombo = controlsFactory.createComboBox();
            Label anglesLabel = controlsFactory.createPropertyLabel("Angles L/R");
            mla2AsymLeftCombo.managedProperty().bind(mla2AsymLeftCombo.visibleProperty());
            mla2AsymRightCombo.managedProperty().bind(mla2AsymRightCombo.visibleProperty());
            anglesLabel.visibleProperty().bind(mla2AsymLeftCombo.visibleProperty());
            anglesLabel.managedProperty().bind(mla2AsymLeftCombo.visibleProperty());
            // "split 2" puts the left and right angle combos in one cell after the shared label;
            // that label follows only the left combo's visibility.
            pane.add(anglesLabel).add(mla2AsymLeftCombo, "split 2").add(mla2AsymRightCombo);

            mla2SpecialCombo = controlsFactory.createComboBox();
            Label specialLabel = controlsFactory.createPropertyLabel("Special");
            mla2SpecialCombo.managedProperty().bind(mla2SpecialCombo.visibleProperty());
            specialLabel.visibleProperty().bind(mla2SpecialCombo.visibleProperty());
            specialLabel.managedProperty().bind(mla2SpecialCombo.visibleProperty());
            pane.add(specialLabel).add(mla2SpecialCombo);
        } else if (isWP()) {
            Label configLabel = controlsFactory.createPropertyLabel("Config");
            pane.add(configLabel);
            genericConfigComboBox = controlsFactory.createComboBox();
            // Only the WP combo's visibility is set later, in refreshGenericComboItems, and the
            // Config label follows it.
            genericConfigComboBox.managedProperty().bind(genericConfigComboBox.visibleProperty());
            configLabel.visibleProperty().bind(genericConfigComboBox.visibleProperty());
            configLabel.managedProperty().bind(genericConfigComboBox.visibleProperty());
            pane.add(genericConfigComboBox);
        }
    }

    /**
     * Removing a listener that is not registered has no effect in JavaFX, so this is harmless on
     * the first refresh.
     */
    private void removeListeners() {
        if (isMLA2()) {
            mla2ConfigCombo.valueProperty().removeListener(mla2ConfigComboValueListener);
            mla2SymCombo.valueProperty().removeListener(mla2SymComboValueListener);
            mla2SpecialCombo.valueProperty().removeListener(mla2SpecialComboValueListener);
            mla2AsymLeftCombo.valueProperty().removeListener(mla2AsymComboValueListener);
            mla2AsymRightCombo.valueProperty().removeListener(mla2AsymComboValueListener);
        } else if (isWP()) {
            genericConfigComboBox.valueProperty().removeListener(genericConfigValueListener);
        }
    }

    /**
     * This is the only place the value listeners are attached, so the combos write to the model
     * only after a refresh has run.
     */
    private void registerListeners() {
        if (isMLA2()) {
            mla2ConfigCombo.valueProperty().addListener(mla2ConfigComboValueListener);
            mla2SymCombo.valueProperty().addListener(mla2SymComboValueListener);
            mla2SpecialCombo.valueProperty().addListener(mla2SpecialComboValueListener);
            mla2AsymLeftCombo.valueProperty().addListener(mla2AsymComboValueListener);
            mla2AsymRightCombo.valueProperty().addListener(mla2AsymComboValueListener);
        } else if (isWP()) {
            genericConfigComboBox.valueProperty().addListener(genericConfigValueListener);
        }
    }

    /**
     * Must come before refreshSelection, which looks up the selected values in the items set here.
     */
    public void refreshItems() {
        if (isMLA2()) {
            refreshMLA2ComboItems();
        } else if (isWP()) {
            refreshGenericComboItems();
        }
    }

    private void refreshGenericComboItems() {
        removeListeners();

        String systemId = setup.getLibraryId();

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(this.setup);
        List<String> boxTypes = wrapper.getAllBoxTypes();
        // WP configurations are read for the first box type only and shown as valid for every box.
        String firstBoxTypeId = CollectionUtils.getFirstItem(boxTypes);

        List<InputConfigurationsType.InputConfiguration> inputConfigs = speakerLibrary.getAllInputConfigs(systemId, firstBoxTypeId);

        genericConfigComboBox.setItems(FXCollections.observableArrayList(inputConfigs));
        // With one configuration or none there is nothing to choose, so the combo and its label
        // are hidden.
        genericConfigComboBox.setVisible(inputConfigs.size() > 1);

        registerListeners();
    }

    private void refreshMLA2ComboItems() {
        removeListeners();

        // SPECIAL is left out of the type list, so special configurations cannot be picked from
        // it; distinct keeps one entry per type.
        ObservableList<MLA2InputConfigurationType> configItems = mla2InputConfigCategories.stream()
                .map(MLA2InputConfigurationCategory::getType)
                .filter(type -> type != MLA2InputConfigurationType.SPECIAL)
                .distinct()
                .collect(Collectors.toCollection(FXCollections::observableArrayList));
        mla2ConfigCombo.setItems(configItems);

        // Each symmetric entry is shown by its first angle, formatted by formatAngle.
        ObservableList<InputConfigComboItem> symItems = mla2InputConfigCategories.stream()
                .filter(c -> c.getType() == MLA2InputConfigurationType.SYMMETRIC)
                .map(c -> new InputConfigComboItem(c.getConfiguration(), formatAngle(c.getAngles()[0])))
                .collect(Collectors.toCollection(FXCollections::observableArrayList));
        mla2SymCombo.setItems(symItems);

        // Special entries are shown by the configuration's display name.
        ObservableList<InputConfigComboItem> specialItems = mla2InputConfigCategories.stream()
                .filter(c -> c.getType() == MLA2InputConfigurationType.SPECIAL)
                .map(c -> new InputConfigComboItem(c.getConfiguration(), c.getConfiguration().getDisplayName()))
                .collect(Collectors.toCollection(FXCollections::observableArrayList));
        mla2SpecialCombo.setItems(specialItems);

        // Left and right angles are deduplicated on their double values, so each combo lists every
        // angle found on that side once; the two lists are independent of which pairs exist.
        ObservableList<AngleComboItem> asymLeftAngles = mla2InputConfigCategories.stream()
                .filter(c -> c.getType() == MLA2InputConfigurationType.ASYMMETRIC)
                .map(c -> c.getAngles()[0])
                .distinct()
                .map(angle -> new AngleComboItem(angle))
                .distinct()
                .collect(Collectors.toCollection(FXCollections::observableArrayList));
        mla2AsymLeftCombo.setItems(asymLeftAngles);

        ObservableList<AngleComboItem> asymRightAngles = mla2InputConfigCategories.stream()
                .filter(c -> c.getType() == MLA2InputConfigurationType.ASYMMETRIC)
                .map(c -> c.getAngles()[1])
                .distinct()
                .map(angle -> new AngleComboItem(angle))
                .collect(Collectors.toCollection(FXCollections::observableArrayList));
        mla2AsymRightCombo.setItems(asymRightAngles);

        registerListeners();
    }

    /**
     * Rebuilds the combo selection from the first speaker's stored configuration id.
     */
    public void refreshSelection() {
        if (isMLA2()) {
            refreshMLA2ComboSelection();
        } else if (isWP()) {
            refreshGenericComboSelection();
        }

    }

    private void refreshGenericComboSelection() {
        removeListeners();
        // Selecting null clears the combo when the first speaker has no configuration id.
        InputConfigurationsType.InputConfiguration inputConfig = getSelectedSpeakerSetupFirstSpeakerInputConfiguration();

        if (inputConfig == null) {
            genericConfigComboBox.getSelectionModel().select(null);
        } else {
            genericConfigComboBox.getSelectionModel().select(inputConfig);
        }
        registerListeners();
    }

    private void refreshMLA2ComboSelection() {
        removeListeners();

        InputConfigurationsType.InputConfiguration inputConfig = getSelectedSpeakerSetupFirstSpeakerInputConfiguration();
        // Copied into an effectively final variable so the filter lambda can capture it; cat and
        // effectiveInputConfig below are copied for the same reason.
        InputConfigurationsType.InputConfiguration selectedInputConfig = inputConfig;
        MLA2InputConfigurationCategory selectedCategory = mla2InputConfigCategories.stream()
                .filter(cat -> cat.getConfiguration().equals(selectedInputConfig))
                .findFirst()
                .orElse(null);

        // An unknown configuration or a SPECIAL one cannot be shown in the type combo, so the
        // default selectable configuration replaces it. That default is written to every box,
        // which makes this refresh change the model.
        if (selectedCategory == null || selectedCategory.getType() == MLA2InputConfigurationType.SPECIAL) {
            selectedCategory = mla2DataUIService.getDefaultSelectableInputConfiguration(setup).orElse(null);
            if (selectedCategory != null) {
                inputConfig = selectedCategory.getConfiguration();
                // update the input config
                arrayService.changeInputConfigAllBoxes(setup, inputConfig.getInternalName());
            }
        }

        // If neither the stored configuration nor a default resolves, the combos keep their
        // previous selection and visibility.
        if (selectedCategory != null) {
            MLA2InputConfigurationCategory cat = selectedCategory;
            InputConfigurationsType.InputConfiguration effectiveInputConfig = inputConfig;
            mla2ConfigCombo.getSelectionModel().select(cat.getType());

            switch (cat.getType()) {
                case SYMMETRIC: {
                    // A value is shown only when every cabinet shares one configuration; mixed
                    // arrays get a blank sub-combo. The item is found by its configuration because
                    // the combo items are separate objects with no equals override.
                    if (allCabinetsSameInputConfig()) {
                        mla2SymCombo.getItems().stream()
                                .filter(i -> i.getInputConfig().equals(effectiveInputConfig))
                                .findFirst()
                                .ifPresent(i -> mla2SymCombo.getSelectionModel().select(i));
                    } else {
                        mla2SymCombo.getSelectionModel().select(null);
                    }
                    break;
                }
                case ASYMMETRIC: {
                    if (allCabinetsSameInputConfig()) {
                        // Angles are matched by exact double equality against the ones copied into
                        // the items in refreshMLA2ComboItems.
                        mla2AsymLeftCombo.getItems().stream()
                                .filter(i -> i.angle == cat.getAngles()[0])
                                .findFirst()
                                .ifPresent(i -> mla2AsymLeftCombo.getSelectionModel().select(i));

                        mla2AsymRightCombo.getItems().stream()
                                .filter(i -> i.angle == cat.getAngles()[1])
                                .findFirst()
                                .ifPresent(i -> mla2AsymRightCombo.getSelectionModel().select(i));
                    } else {
                        mla2AsymLeftCombo.getSelectionModel().select(null);
                        mla2AsymRightCombo.getSelectionModel().select(null);
                    }
                    break;
                }
                default:
                    break;
            }
            mla2SymCombo.setVisible(cat.getType() == MLA2InputConfigurationType.SYMMETRIC);
            mla2AsymLeftCombo.setVisible(cat.getType() == MLA2InputConfigurationType.ASYMMETRIC);
            mla2AsymRightCombo.setVisible(cat.getType() == MLA2InputConfigurationType.ASYMMETRIC);
            // The special combo is always hidden here, because a SPECIAL selection was replaced by
            // the default above.
            mla2SpecialCombo.setVisible(false);
        }
        registerListeners();
    }

    /**
     * Returns null when the first speaker's id is blank (null, empty or whitespace); otherwise
     * resolves it through the setup's library id and the first speaker's box type.
     */
    private InputConfigurationsType.InputConfiguration getSelectedSpeakerSetupFirstSpeakerInputConfiguration() {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(this.setup);
        String boxTypeId = wrapper.getFirstSpeaker().getLibraryId();
        String inputConfigId = wrapper.getFirstSpeaker().getInputConfigId();

        if (!Strings.isBlank(inputConfigId)) {
            return speakerLibrary.getInputConfiguration(setup.getLibraryId(), boxTypeId, inputConfigId);
        }
        return null;
    }

    /**
     * Compares each speaker's id with the first speaker's id by string equality; true means one
     * configuration covers the whole array.
     */
    public boolean allCabinetsSameInputConfig() {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(this.setup);
        String firstSpeakerInputConfigId = wrapper.getFirstSpeaker().getInputConfigId();

        return wrapper.getSpeakerFlatList().stream().allMatch(s -> s.getInputConfigId().equals(firstSpeakerInputConfigId));
    }

    /**
     * Rounds to a whole number and adds a degree sign, for example 10.0 becomes "10°" and 12.6
     * becomes "13°".
     */
    private String formatAngle(double angle) {
        return String.format("%.0f", angle) + "\u00b0";
    }

    /**
     * Family membership comes from the setup's library id; one setup is tested for MLA2 first, so
     * MLA2 wins if an id were in both lists.
     */
    private boolean isMLA2() {
        return SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(setup.getLibraryId());
    }

    private boolean isWP() {
        return SystemId.SystemFamilyId.WP.getLibraryIds().contains(setup.getLibraryId());
    }

    /**
     * Pairs a configuration with the text the combo shows through toString; equality is identity,
     * so lookups must go through getInputConfig.
     */
    private class InputConfigComboItem {
        private InputConfigurationsType.InputConfiguration inputConfig;
        private String label;

        public InputConfigComboItem(InputConfigurationsType.InputConfiguration inputConfig, String label) {
            this.inputConfig = inputConfig;
            this.label = label;
        }

        public InputConfigurationsType.InputConfiguration getInputConfig() { return this.inputConfig; }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds one side's angle for the asymmetric combos and shows it through formatAngle; the
     * listeners and the selection code compare the raw double.
     */
    private class AngleComboItem {
        private double angle;

        public AngleComboItem(double angle) {
            this.angle = angle;
        }

        public double getAngle() { return this.angle; }

        @Override
        public String toString() {
            return formatAngle(angle);
        }
    }
}
