/*
 * Shows the selected speaker setup's device type, its input-configuration choices and its total
 * weight in the inspector panel, and writes the user's input-configuration choice back to the
 * model. The input-configuration controls form a cascade of five filters: orientation, cardioid,
 * preset, transformer and config name. Each control's handler passes the values down to its own
 * level into updateControlsAndSelectInputConfig. That method calls updateControls to repopulate,
 * hide and narrow the controls, then applies the single remaining configuration through the
 * loudspeaker setup service. The shared ignoreEvents flag keeps handlers fired during that
 * repopulation from re-entering the cascade. Listeners on the setup, its frames and the user
 * config keep the weight label current while a setup is selected.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.google.inject.Inject;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration;
import com.evberen.common.ui.utils.DialogFactoryService;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.LoudspeakerSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.ChangeSpeakerSetupTypeAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractPropertyWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspector for exactly one SpeakerSetup at a time; it is also registered as a java.beans listener
 * on the user config so unit changes reach propertyChange.
 */
class PropertyWidget
	extends AbstractPropertyWidget<SpeakerSetup>
	implements SelectionWidget<SpeakerSetup>, PropertyChangeListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyWidget.class);

	/**
	 * Guice fills these fields after the constructor runs, so they are still null inside the
	 * constructor and can only be used from the selection and control callbacks.
	 */
	@Inject
	private RiggingService riggingService;
	@Inject
	private DeviceLibraryService libraryService;
	@Inject
	private D3UserConfig userConfig;
	@Inject
	private ActionsRegistry actionsRegistry;
	@Inject
	private SpeakerSetupServiceFactory serviceFactory;
	@Inject
	private DialogFactoryService dialogService;

	/**
	 * Created in initControls and nulled in clearSelection; the five input-configuration controls
	 * below stay null when the speaker is not a loudspeaker type or its box type offers at most
	 * one input configuration.
	 */
	private Label speakerTypeLabel;
	private Label speakerWeightLabel;
	private Label speakerPickPointLabel;
	private ComboBox<String> orientationCombo;
	private CheckBox cardioidCheckbox;
	private ComboBox<PresetItem> presetCombo;
	private CheckBox transformerCheckbox;
	private ComboBox<String> configCombo;
	/**
	 * True only while updateControls is repopulating controls, so the action handlers fired by its
	 * programmatic selections return at once instead of recursing into the cascade; the finally
	 * block in updateControls resets it.
	 */
	private boolean ignoreEvents = false;

	private PropertyChangedListener entityPropertyListener = args -> {
		if (args.getPropertyName().equals("pickPointIndex")) {
		}else if (args.getPropertyName().equals("deployment")) {
		}
	};
	/**
	 * Keeps the weight label and frame listeners in step with the setup's structure: added frames
	 * gain entityPropertyListener and removed frames lose it, and a MultiFrame is handled through
	 * its SingleFrame sub-parts, not itself.
	 */
	private TreeStructureChangedListener setupStructureListener = new TreeStructureChangedListener() {
		@Override
		public void handleChildAddedEvent(StructureChangedArgs<?> args) {
			// Runs before the type checks, so any child added, frame or not, refreshes the weight.
			updateSpeakerWeight();
			//if its a multi-frame, listen for the attachment of its child frames
			if(args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for(SingleFrame singleFrame : multiFrame.getSubParts()) {
					singleFrame.addEntityChangedListener(entityPropertyListener);
				}
			}else if(args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.addEntityChangedListener(entityPropertyListener);
			}
		}
		@Override
		public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
			updateSpeakerWeight();
			//if its a multi-frame, listen for the removal of its child frames
			if(args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for(SingleFrame singleFrame : multiFrame.getSubParts()) {
					singleFrame.removeEntityChangedListener(entityPropertyListener);
				}
			}else if(args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.removeEntityChangedListener(entityPropertyListener);
			}
		}
	};

	/**
	 * Accepts only SpeakerSetup selections and uses the always-expanded widget style; the CSS
	 * class hooks the widget's styling.
	 */
	public PropertyWidget() {
		super(new Class[]{SpeakerSetup.class}, AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
		getStyleClass().add("speaker-property-widget");
		setTitle("Speaker Inspector");
	}

	@Override
	public void setSelection(SpeakerSetup selection) {
		// A selection left over from before is cleared first so its controls and listeners do not
		// leak into the new one.
		if (getSelectedEntity() != null) {
			LOGGER.warn("Property widget hadn't been cleared before new speaker was set!!");
			clearSelection();
		}
		super.setSelection(selection);
		// Relies on the type and weight labels existing once super.setSelection returns.
		String displayName = libraryService.getDeviceDisplayName(getSelectedEntity().getLibraryId());
		speakerTypeLabel.setText(displayName);
		updateSpeakerWeight();
	}

	@Override
	public void clearSelection() {
		// Dropping the control references means the next selection's initControls builds a fresh
		// set; updateSpeakerWeight must not run again until that has happened.
		super.clearSelection();
		speakerTypeLabel = null;
		speakerWeightLabel = null;
		speakerPickPointLabel = null;
		orientationCombo = null;
		cardioidCheckbox = null;
		presetCombo = null;
		transformerCheckbox = null;
		configCombo = null;
	}

	/**
	 * Adds rows to the root layout in display order: type with an edit button, then the optional
	 * input-configuration controls, then weight.
	 */
	@Override
	protected void initControls() {
		super.initControls();
		String speakerId = getSelectedEntity().getLibraryId();

		//Add type
		Label typeLabel = controlsFactory.createPropertyLabel("Type");
		speakerTypeLabel = controlsFactory.createLabel("");
		speakerTypeLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(speakerTypeLabel, Priority.ALWAYS);
		Button changeDeviceTypeButton = controlsFactory.createIconButton(FontAwesome.Glyph.PENCIL);
		// The pencil button runs ChangeSpeakerSetupTypeAction through the shared actions registry
		// rather than a local handler.
		actionsRegistry.bindAction(changeDeviceTypeButton, ChangeSpeakerSetupTypeAction.class, null);
		getRootLayout()
			.add(typeLabel)
			.add(new HBox(speakerTypeLabel, changeDeviceTypeButton));

		//Add input-configs
		if(libraryService.isLoudspeakerType(speakerId)) {
			// get(0) throws IndexOutOfBoundsException if the library returns no box ids for this
			// speaker.
			String boxTypeId   = libraryService.getBoxIds(speakerId).get(0); //assuming box types are same for all speaker box slots!
			List<InputConfiguration> inputConfigs = libraryService.getAllInputConfigs(speakerId, boxTypeId);
			if(inputConfigs.size() > 1) {
				// All five controls must exist before updateControls runs, because it reads and
				// toggles every one of them whether or not it ends up visible.
				addOrientationCombo(inputConfigs);
				addCardioidCheckbox(inputConfigs);
				addPresetCombo(inputConfigs);
				addTransformerCheckbox(inputConfigs);
				addConfigCombo(inputConfigs);

				// Set the current selection to the current speaker configuration
				SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(getSelectedEntity());
				// The current configuration is taken from the first speaker in the setup's flat
				// list; if no library configuration has that internal name, the controls are
				// created but never populated.
				String selectedInputConfigId = setupWrapper.getSpeakerFlatList().get(0).getInputConfigId();
				Optional<InputConfiguration> selectedInputConfig = inputConfigs.stream()
						.filter(c -> c.getInternalName().equals(selectedInputConfigId))
						.findFirst();
				if(selectedInputConfig.isPresent()) {
	                // 	Update controls selection based on current speaker input config
	                String selectedOrientation = selectedInputConfig.get().getOrientation();
	                Boolean selectedCardioid = selectedInputConfig.get().isCardioid();
	                String selectedPreset = selectedInputConfig.get().getPresetDfn();
	                Boolean selectedTransformer = selectedInputConfig.get().isTransformer();
	                String selectedConfig = selectedInputConfig.get().getDisplayName();

	                // Passing all five stored values makes every visible control show the current
	                // configuration; the narrowed list returned here is discarded, so opening the
	                // inspector never changes the model.
	                updateControls(inputConfigs, selectedOrientation, selectedCardioid, selectedPreset, selectedTransformer, selectedConfig);
				}
			}
		}

		//Add weight
		Label weightLabel = controlsFactory.createPropertyLabel("Weight");
		speakerWeightLabel = controlsFactory.createLabel("");
		getRootLayout()
			.add(weightLabel)
			.add(speakerWeightLabel);
	}

	/**
	 * Top of the cascade: its handler passes only the orientation, so cardioid and transformer
	 * keep their current checkbox state while preset and config fall back to their first items.
	 */
	private void addOrientationCombo(List<InputConfiguration> inputConfigs) {
		// Add orientation combo
		orientationCombo = controlsFactory.createComboBox(FXCollections.observableArrayList());
		orientationCombo.getStyleClass().add("config-combo");
		orientationCombo.setOnAction(event -> {
		    if (ignoreEvents) {
		        return;
		    }
	        updateControlsAndSelectInputConfig(inputConfigs, orientationCombo.getSelectionModel().getSelectedItem(), null, null, null, null);
		});
		Label orientLabel = controlsFactory.createPropertyLabel("Orientation");
		// Binding managed to visible makes a hidden control and its label take no layout space,
		// and the label follows the control, so updateControls only needs to toggle the control
		// itself.
		orientationCombo.managedProperty().bind(orientationCombo.visibleProperty());
		orientLabel.managedProperty().bind(orientationCombo.visibleProperty());
		orientLabel.visibleProperty().bind(orientationCombo.visibleProperty());
		getRootLayout()
			.add(orientLabel)
			.add(orientationCombo);
	}

	private void addCardioidCheckbox(List<InputConfiguration> inputConfigs) {
		// Add cardioid checkbox
		cardioidCheckbox = controlsFactory.createCheckBox("", false);
		// Passes orientation and cardioid; transformer keeps its checkbox state, and preset and
		// config restart at their first items.
		cardioidCheckbox.setOnAction(event -> {
		    if (ignoreEvents) {
		        return;
		    }
            updateControlsAndSelectInputConfig(inputConfigs, orientationCombo.getSelectionModel().getSelectedItem(), cardioidCheckbox.isSelected(), null, null, null);
		});
		Label cardLabel = controlsFactory.createPropertyLabel("Cardioid");
		cardioidCheckbox.managedProperty().bind(cardioidCheckbox.visibleProperty());
		cardLabel.managedProperty().bind(cardioidCheckbox.visibleProperty());
		cardLabel.visibleProperty().bind(cardioidCheckbox.visibleProperty());
		getRootLayout()
		    .add(cardLabel)
		    .add(cardioidCheckbox);
	}

	private void addPresetCombo(List<InputConfiguration> inputConfigs) {
		// Add preset combo
		presetCombo = controlsFactory.createComboBox(FXCollections.observableArrayList());
		presetCombo.getStyleClass().add("config-combo");
		// Add tooltip to presetCombo
		Tooltip tooltip = new Tooltip();
		presetCombo.setTooltip(tooltip);
		// A null new value, as when the items are cleared, leaves the previous tooltip text in
		// place.
		presetCombo.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Update tooltip when selection changes
					if (newValue != null) {
						tooltip.setText(newValue.getTooltip());
					}
				});
		// Passes every level down to preset; transformer keeps its checkbox state and config
		// restarts at its first name.
		presetCombo.setOnAction(event -> {
		    if (ignoreEvents) {
		        return;
		    }
            updateControlsAndSelectInputConfig(inputConfigs, orientationCombo.getSelectionModel().getSelectedItem(), cardioidCheckbox.isSelected(), getSelectedPresetFilename(), null, null);
		});
		Label presetLabel = controlsFactory.createPropertyLabel("Preset");
		presetCombo.managedProperty().bind(presetCombo.visibleProperty());
		presetLabel.managedProperty().bind(presetCombo.visibleProperty());
		presetLabel.visibleProperty().bind(presetCombo.visibleProperty());
		getRootLayout()
		    .add(presetLabel)
		    .add(presetCombo);
	}

	/**
	 * Null means nothing is selected, which updateControls treats as "use the first preset".
	 */
	private String getSelectedPresetFilename() {
	    PresetItem selected = presetCombo.getSelectionModel().getSelectedItem();
	    return selected != null ? selected.getFilename() : null;
	}

	private void addTransformerCheckbox(List<InputConfiguration> inputConfigs) {
        // Add transformer checkbox
        transformerCheckbox = controlsFactory.createCheckBox("", false);
        // Passes every level down to transformer, so only the config name falls back to its first
        // item.
        transformerCheckbox.setOnAction(event -> {
            if (ignoreEvents) {
                return;
            }
            updateControlsAndSelectInputConfig(inputConfigs, orientationCombo.getSelectionModel().getSelectedItem(), cardioidCheckbox.isSelected(), getSelectedPresetFilename(), transformerCheckbox.isSelected(), null);
        });
        Label transLabel = controlsFactory.createPropertyLabel("Transformer");
        transformerCheckbox.managedProperty().bind(transformerCheckbox.visibleProperty());
        transLabel.managedProperty().bind(transformerCheckbox.visibleProperty());
        transLabel.visibleProperty().bind(transformerCheckbox.visibleProperty());
        getRootLayout()
            .add(transLabel)
            .add(transformerCheckbox);
	}

	private void addConfigCombo(List<InputConfiguration> inputConfigs) {
		// Add config combo
		configCombo = controlsFactory.createComboBox(FXCollections.observableArrayList());
		configCombo.getStyleClass().add("config-combo");
		// Bottom of the cascade, so every control's current value is passed and nothing falls back
		// to a default.
		configCombo.setOnAction(event -> {
		    if (ignoreEvents) {
		        return;
		    }
            String selectedConfig = configCombo.getSelectionModel().getSelectedItem();
            // Find the selected configuration based on the combo selection and selected checkbox values
            updateControlsAndSelectInputConfig(inputConfigs, orientationCombo.getSelectionModel().getSelectedItem(), cardioidCheckbox.isSelected(), getSelectedPresetFilename(), transformerCheckbox.isSelected(), selectedConfig);
		});
		Label configLabel = controlsFactory.createPropertyLabel("Config");
		configCombo.managedProperty().bind(configCombo.visibleProperty());
		configLabel.managedProperty().bind(configCombo.visibleProperty());
		configLabel.visibleProperty().bind(configCombo.visibleProperty());
		getRootLayout()
		    .add(configLabel)
		    .add(configCombo);
	}

	/**
	 * Narrows a copy of the list one level at a time, and at each level shows the control only if
	 * more than one distinct value is left. A hidden control applies no filter, so the returned
	 * list can hold several configs. Orientation, preset and config values come from the
	 * already-narrowed list, while cardioid and transformer values come from the full list.
	 * Example: A(H, no cardioid, x.xml), B(H, cardioid, x.xml), C(V, no cardioid, y.xml), with H
	 * chosen and the box unticked, leaves {A,B} and then {A}, and preset, transformer and config
	 * are hidden.
	 */
	private List<InputConfiguration> updateControls(List<InputConfiguration> inputConfigs, String selectedOrientation, Boolean selectedCardioid, String selectedPreset, Boolean selectedTransformer, String selectedConfig) {
	    // Set before any control is touched; the finally block clears it even if repopulating
	    // throws.
	    ignoreEvents = true;
	    try {
	        // The copy matters because removeIf must not shrink inputConfigs, which every handler
	        // captured and reuses on later calls.
	        List<InputConfiguration> filteredConfigs = new ArrayList<>(inputConfigs);

            // Update orientation combo
            List<String> orientations = filteredConfigs.stream()
                .map(config -> config.getOrientation())
                .distinct()
                .collect(Collectors.toList());
            if (orientations.size() <= 1) {
                orientationCombo.setVisible(false);
            } else {
                orientationCombo.setVisible(true);
                orientationCombo.getItems().clear();
                orientationCombo.getItems().addAll(orientations);
                // Unlike the other levels, a null orientation applies no filter and keeps no
                // earlier selection.
                if (selectedOrientation != null) {
                    orientationCombo.getSelectionModel().select(selectedOrientation);
                    filteredConfigs.removeIf(config -> !config.getOrientation().equals(selectedOrientation));
                }
            }

            // Taken from all configs, so the checkbox's visibility does not depend on the chosen
            // orientation.
            List<Boolean> cardioids = inputConfigs.stream()
                .map(config -> config.isCardioid())
                .distinct()
                .collect(Collectors.toList());
            if (cardioids.size() <= 1) {
                cardioidCheckbox.setVisible(false);
            } else {
                cardioidCheckbox.setVisible(true);
                // Null means "keep what the box already shows", which is how a change higher in
                // the cascade preserves this checkbox.
                boolean newSelection = selectedCardioid != null ? selectedCardioid.booleanValue() : cardioidCheckbox.isSelected();
                cardioidCheckbox.setSelected(newSelection);
                filteredConfigs.removeIf(config -> config.isCardioid().booleanValue() != newSelection);
            }

            // Distinct is applied to the filename strings before wrapping, so the combo gets one
            // item per preset file.
            List<PresetItem> presetItems = filteredConfigs.stream()
                .map(config -> config.getPresetDfn())
                .distinct()
                .map(pr -> new PresetItem(pr))
                .toList();
            if (presetItems.size() <= 1) {
                presetCombo.setVisible(false);
            } else {
                presetCombo.setVisible(true);
                presetCombo.getItems().clear();
                presetCombo.getItems().addAll(presetItems);
                // A new PresetItem still selects the listed item because equals compares the
                // filename and the owning widget; for example "FR_HP.xml" matches the item built
                // from that same name.
                PresetItem newSelection = selectedPreset != null ? new PresetItem(selectedPreset) : presetCombo.getItems().get(0);
                presetCombo.getSelectionModel().select(newSelection);
                filteredConfigs.removeIf(config -> !config.getPresetDfn().equals(newSelection.getFilename()));
            }

            // Like the cardioid step, the values come from all configs, not the narrowed list.
            List<Boolean> transformers = inputConfigs.stream()
                .map(config -> config.isTransformer())
                .distinct()
                .collect(Collectors.toList());
            if (transformers.size() <= 1) {
                transformerCheckbox.setVisible(false);
            } else {
                transformerCheckbox.setVisible(true);
                boolean newSelection = selectedTransformer != null ? selectedTransformer.booleanValue() : transformerCheckbox.isSelected();
                transformerCheckbox.setSelected(newSelection);
                filteredConfigs.removeIf(config -> config.isTransformer().booleanValue() != newSelection);
            }

            List<String> configNames = filteredConfigs.stream()
                .map(config -> config.getDisplayName())
                .distinct()
                .collect(Collectors.toList());
            if (configNames.size() <= 1) {
                configCombo.setVisible(false);
            }else {
                configCombo.setVisible(true);
                // setAll replaces the items in one change instead of a clear followed by an add.
                configCombo.getItems().setAll(configNames);
                // Only the config combo's own handler supplies a name; every other caller gets the
                // first remaining name.
                String newSelection = selectedConfig != null ? selectedConfig : configCombo.getItems().get(0);
                configCombo.getSelectionModel().select(newSelection);
                filteredConfigs.removeIf(config -> !config.getDisplayName().equals(newSelection));
            }

            // The caller decides what to do with zero, one or several survivors.
            return filteredConfigs;
        } finally {
            ignoreEvents = false;
        }
    }

    /**
     * Changes the model only when exactly one configuration survives the filters. The cast to
     * LoudspeakerSetupService fits because these controls exist only for loudspeaker types.
     */
    private void updateControlsAndSelectInputConfig(List<InputConfiguration> inputConfigs, String selectedOrientation, Boolean selectedCardioid, String selectedPreset, Boolean selectedTransformer, String selectedConfig) {
        List<InputConfiguration> filteredConfigs = updateControls(inputConfigs, selectedOrientation, selectedCardioid, selectedPreset, selectedTransformer, selectedConfig);

        if (filteredConfigs.size() == 1) {
            InputConfiguration selConfig = filteredConfigs.get(0);
            SpeakerSetup setup = getSelectedEntity();
            LoudspeakerSetupService configService = (LoudspeakerSetupService) serviceFactory.createConfigService(setup.getType());
            configService.changeInputConfig(getSelectedEntity(), selConfig.getInternalName());
        } else if (filteredConfigs.size() > 1) {
            String error = "Multiple input configurations found for the selected parameters: " + filteredConfigs.stream()
                .map(InputConfiguration::getInternalName)
                .collect(Collectors.joining(", "));
            LOGGER.error(error);
            dialogService.showWarningDialog("Configuration Error", error);
        } else {
            String error = "No input configuration found for the selected parameters.";
            LOGGER.error(error);
            dialogService.showWarningDialog("Configuration Error", error);
        }
    }

    /**
     * Registered only for the "units.distance" property in registerListeners.
     */
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
		//user selected a different units unit, update the speaker weight
		updateSpeakerWeight();
	}

	/**
	 * Converts the rigging service's total mass for the setup to text using the user's
	 * distance-unit setting; it needs speakerWeightLabel, so it only works between initControls
	 * and clearSelection.
	 */
	private void updateSpeakerWeight() {
		double totalWeight = riggingService.getTotalMass(getSelectedEntity());
		String weightText = UnitsUtils.convertKilos(totalWeight, userConfig.distanceUnits());
		speakerWeightLabel.setText(weightText);
	}

	private void updatePickPoint() {
		Deployment deployment = getSelectedEntity().getDeployment();
		if(deployment != null  &&  deployment.getType() == Support.FLOWN) {
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(getSelectedEntity());
			Frame externalFrame = wrapper.getExternalFrame();
			if(externalFrame != null) {
				SingleFrame singleFrame = wrapper.getExternalSingleFrames().get(0);
				if(singleFrame.getPickPointIndex() != null) {
					String name = libraryService.getPickPointDisplayName(getSelectedEntity().getLibraryId(), singleFrame.getLibraryId(), singleFrame.getPickPointIndex());
					speakerPickPointLabel.setVisible(true);
					speakerPickPointLabel.setText(name);
					return;
				}
			}
		}
		//speaker pick point only to be used when deployment is FLOWN and speaker's pick point is set
		speakerPickPointLabel.setVisible(false);
		speakerPickPointLabel.setText("-");
	}

	/**
	 * Listens on the setup, on every external single frame present now, and on the user config;
	 * frames added later are picked up by setupStructureListener.
	 */
	@Override
	protected void registerListeners() {
		super.registerListeners();
		getSelectedEntity().addEntityChangedListener(entityPropertyListener);
		getSelectedEntity().addStructureListener(setupStructureListener);
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(getSelectedEntity());
		for(SingleFrame singleFrame : wrapper.getExternalSingleFrames()) {
			singleFrame.addEntityChangedListener(entityPropertyListener);
		}
		userConfig.addPropertyChangeListener("units.distance", this);
	}

	@Override
	protected void unregisterListeners() {
		// Mirrors registerListeners, working out the frames again from the setup's current
		// structure.
		super.unregisterListeners();
		getSelectedEntity().removeEntityChangedListener(entityPropertyListener);
		getSelectedEntity().removeStructureListener(setupStructureListener);
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(getSelectedEntity());
		for(SingleFrame singleFrame : wrapper.getExternalSingleFrames()) {
			singleFrame.removeEntityChangedListener(entityPropertyListener);
		}
		userConfig.removePropertyChangeListener(this);
	}

	/**
	 * Wraps a preset filename so the combo can show a readable name through toString while the
	 * filename is kept for filtering.
	 */
	class PresetItem {
        private String filename;

        public PresetItem(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }

        public String getDisplayName() {
            if (filename == null) return "";
            // Example: "FR_HP.xml" becomes "FR HP".
            return filename.replace("_", " ").replace(".xml", "");
        }

        public String getTooltip() {
            // Expands whole-word abbreviations in any letter case after the display cleanup; for
            // example "FR_HP.xml" becomes "FR HP" and then "Full Range High Pass".
            String cleaned = filename.replace("_", " ").replace(".xml", "");
            return cleaned
                .replaceAll("(?i)\\bFR\\b", "Full Range")
                .replaceAll("(?i)\\bHP\\b", "High Pass")
                .replaceAll("(?i)\\bBI\\b", "Bi-Amp");
        }

		/**
		 * Mixes in the owning widget's hash so it stays consistent with equals, which also
		 * compares the owning widget.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getEnclosingInstance().hashCode();
			result = prime * result + Objects.hash(filename);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PresetItem other = (PresetItem) obj;
			// Items from different widget instances are never equal, even with the same filename.
			if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
				return false;
			return Objects.equals(filename, other.filename);
		}

		private PropertyWidget getEnclosingInstance() {
			return PropertyWidget.this;
		}
    }

}
