/*
 * Builds the JavaFX graphic of one speaker setup's row in the sources tree and keeps it in step
 * with its SpeakerItemModel. The constructor lays out two rows. The top row holds the type symbol,
 * type name, editable name and mute/solo/hide toggles. The bottom row holds polarity,
 * filter/optimisation actions, gain and delay spinners and a gain meter. Most button actions go
 * through SourcesWidgetService. The constructor also registers listeners on selection, session
 * debug settings and the setup's entity changes, which dispose later detaches. initialize then
 * pushes model state into the controls and listens to model properties. Gain and delay are shown
 * as local values, and each total is the local value plus the gain or delay of every D3InputGroup
 * that contains the setup.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.javafx.components.unitsspinner.AbstractSpinner;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.DeviceDataUIService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.SpeakerItemModel;

import eu.hansolo.medusa.Gauge;

import java.util.Arrays;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SpeakerItem extends AbstractItem {
    /**
     * Each "inputFilterSet" event restarts this timer, so a burst of filter edits produces one
     * redraw 400 ms after the last event, not one per event.
     */
    private static final Duration INPUT_EQ_REDRAW_DELAY = Duration.millis(400);
    private static final double ROW_CONTROL_GAP = 2.0;
    private static final double GAIN_METER_MIN_WIDTH = 60.0;

    /**
     * Controls are created in the constructor and only filled from the model in initialize, so
     * refresh methods rely on the constructor having run first.
     */
    private ToggleButton polarityButton;
    private ToggleButton muteButton;
    private Spinner<Double> delaySpinner;
    private ToggleButton soloButton;
    private ToggleButton hideButton;
    private Gauge gainMeter;
    private Spinner<Double> gainSpinner;

    private SourcesWidgetService service;
    private DeviceDataUIService dataService;
    private SelectionUIService selectionUIService;
    private final ChangeListener<Selectable> selectionListener;
   	private final PropertyChangedListener inputEqChangedListener;
    private final ChangeListener<Boolean> showFactoryVoicingListener;
    private final ChangeListener<Boolean> inputEqEnabledListener;
    private final SessionDebugSettings sessionDebugSettings;
    private final PauseTransition inputEqRedrawDebounce;
    /**
     * Set by dispose and checked by the debounce and voicing callbacks, so a redraw already queued
     * or a late property event does not touch the filter button afterwards.
     */
    private boolean disposed;

    private SoundSystem soundSystem;
    private UIModel uiModel;

	/**
	 * Services are pulled from the injector up front. The model must already carry a SpeakerSetup,
	 * because it is read throughout construction.
	 */
	public SpeakerItem(SourcesWidget sourcesWidget, SoundSystem soundSystem, SpeakerItemModel model, TreeView<AbstractItemModel> treeView, Injector injector) {
		super(model, treeView);
        this.service = injector.getInstance(SourcesWidgetService.class);
        this.dataService = injector.getInstance(DeviceDataUIService.class);
        this.selectionUIService = injector.getInstance(SelectionUIService.class);
        this.uiModel = injector.getInstance(UIModel.class);
        this.soundSystem = soundSystem;

        ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        SourcesWidgetFactory factory = injector.getInstance(SourcesWidgetFactory.class);

		// root to dive whole item** vertically (top & down blocks) **
		VBox root = new VBox(0);
		root.setPadding(new Insets(0.0));
        root.getStyleClass().add("speaker-item");

		// topHbox is top block **horizontally**
		HBox topHbox = new HBox(3);
		topHbox.setPadding(new Insets(0.0));
		topHbox.setAlignment(Pos.CENTER_LEFT);
        topHbox.setPrefWidth(100.0);
		root.getChildren().add(topHbox);

	    Label typeNameLabel = factory.createLabel(root, true);
		typeNameLabel.textProperty().bind(model.typeNameProperty());

	    EditableLabel nameField = factory.createEditableLabel(root, true);
		nameField.getStyleClass().add("editable-name-label");
		nameField.textProperty().bindBidirectional(model.nameProperty());
		HBox.setHgrow(nameField, Priority.ALWAYS);

		gainMeter = uiControlsFactory.createGainLimitMeter();
        gainMeter.getStyleClass().add("gain-meter");
        gainMeter.setMinWidth(GAIN_METER_MIN_WIDTH);

        polarityButton = factory.createPolarityButton();
        // Polarity writes straight to the model. refreshPolarityControls, through the
        // invertedProperty listener added in initialize, then re-syncs the button.
        polarityButton.setOnAction(ae -> getModel().setInverted(polarityButton.isSelected()));

		// botHbox is bottom block
		HBox botHbox = new HBox(ROW_CONTROL_GAP);
		botHbox.setPadding(new Insets(0.0));
		botHbox.setAlignment(Pos.CENTER_LEFT);
        botHbox.setPrefWidth(100.0);
        botHbox.setMinWidth(0.0);
		root.getChildren().add(botHbox);

		muteButton = factory.createMuteButton();
		// Mute, solo and hide only ask the service to change the setup. The buttons' final
		// selected state comes back through the model property listeners registered in initialize.
		muteButton.setOnAction(ae -> mute(muteButton.isSelected()));
		soloButton = factory.createSoloButton();
		soloButton.setOnAction(ae -> solo(soloButton.isSelected()));
		hideButton = factory.createHideButton();
		hideButton.setOnAction(ae -> hide(hideButton.isSelected()));
		HBox eqButtonBox = new HBox(6);
		eqButtonBox.setAlignment(Pos.CENTER);
		eqButtonBox.setPadding(new Insets(0.0));
		eqButtonBox.getChildren().addAll(muteButton, soloButton, hideButton);

		gainSpinner = factory.createGainSpinner();
        GridPane.setHgrow(gainSpinner, Priority.ALWAYS);
        GridPane.setHalignment(gainSpinner, HPos.RIGHT);

		delaySpinner = factory.createDelaySpinner();

        // Only spinners that are AbstractSpinner instances expose editInProgress. While a value is
        // being typed, the UI indicators are held in an interaction between beginInteraction and
        // endInteraction.
        for (Spinner<?> spinner : new Spinner[] { gainSpinner, delaySpinner }) {
			if (spinner instanceof AbstractSpinner<?> abstractSpinner) {
				abstractSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
					if (isEditing) {
						this.uiModel.getIndicators().beginInteraction();
					} else {
						this.uiModel.getIndicators().endInteraction();
					}
				});
			}
		}

        D3AppConfig appConfig = injector.getInstance(D3AppConfig.class);
        // Outside production, hovering a spinner prints the setup's total input delay or gain to
        // standard output.
        if (!appConfig.isProduction()) {
            delaySpinner.setOnMouseEntered(e -> System.out.println("Total delay="+model.getSetup().getInputDelay()));
            gainSpinner.setOnMouseEntered(e -> System.out.println("Total gain="+model.getSetup().getInputGain()));
        }

		HBox spinnerBox = new HBox(2);
		spinnerBox.setPadding(new Insets(0.0));
		spinnerBox.setAlignment(Pos.CENTER_RIGHT);
		spinnerBox.getChildren().addAll(gainSpinner, delaySpinner);

        Pane deviceTypeSymbol = factory.createSpeakerTypeSymbol(model.getSetup().getType());

        Pane actionsButtonBox = new HBox();
        actionsButtonBox.getStyleClass().add("actions-button-box");
        SpeakerSetup setup = model.getSetup();
        ToggleButton filterButton = factory.createFilterButton(model);
        // After opening the filter EQ, the toggle is reset from the real selection, so it shows
        // whether this setup is selected rather than just flipping on each click.
        filterButton.setOnAction(ae -> {
            service.displayFilterEQ(setup);
            filterButton.setSelected(isThisSetupSelected());
        });
        // Kept in a field so that dispose can remove it from the shared UIModel selection
        // property.
        selectionListener = (obs, oldSelection, newSelection) -> filterButton.setSelected(isThisSetupSelected());
        uiModel.selectionProperty().addListener(selectionListener);
        filterButton.setSelected(isThisSetupSelected());
        // Coalesces bursts of input filter changes into a single graphic redraw
        inputEqRedrawDebounce = new PauseTransition(INPUT_EQ_REDRAW_DELAY);
        inputEqRedrawDebounce.setOnFinished(e -> {
            if (disposed) {
                return;
            }
            factory.updateFilterButtonGraphic(filterButton, model);
        });
        // Entity change events may arrive on any thread. The debounce transition is therefore only
        // restarted on the JavaFX application thread, either directly or via runLater.
        inputEqChangedListener = args -> {
            if ("inputFilterSet".equals(args.getPropertyName())) {
                if (javafx.application.Platform.isFxApplicationThread()) {
                    inputEqRedrawDebounce.playFromStart();
                } else {
                    javafx.application.Platform.runLater(inputEqRedrawDebounce::playFromStart);
                }
            }
        };
        setup.addEntityChangedListener(inputEqChangedListener);
        sessionDebugSettings = injector.getInstance(SessionDebugSettings.class);
        // Toggling factory voicing in the session debug settings redraws the filter button graphic
        // at once, without the debounce.
        showFactoryVoicingListener = (obs, wasShown, isShown) -> {
            if (disposed) {
                return;
            }
            factory.updateFilterButtonGraphic(filterButton, model);
        };
        sessionDebugSettings.showFactoryVoicingProperty().addListener(showFactoryVoicingListener);
        // The button's visibility follows the input EQ enabled setting. It is also applied once
        // below so that the initial state matches without waiting for a change.
        inputEqEnabledListener = (obs, wasEnabled, isEnabled) -> setFilterButtonShown(filterButton, isEnabled.booleanValue());
        sessionDebugSettings.inputEqEnabledProperty().addListener(inputEqEnabledListener);
        setFilterButtonShown(filterButton, sessionDebugSettings.isInputEqEnabled());
        actionsButtonBox.getChildren().add(filterButton);
        // Only ARRAY setups get the optimisation button. The slice view handler is fetched from
        // the injector at click time and switches the view to this setup.
        if (setup.getType() == SpeakerType.ARRAY) {
            Button optimButton = factory.createOptimButton();
            optimButton.setOnAction(ae -> {
                Switch2SliceViewHandler sliceHandler = injector.getInstance(Switch2SliceViewHandler.class);
                sliceHandler.enterSliceView(setup);
            });
            actionsButtonBox.getChildren().add(optimButton);
        }

     	topHbox.getChildren().addAll(deviceTypeSymbol, typeNameLabel, nameField, eqButtonBox);
		botHbox.getChildren().addAll(polarityButton, actionsButtonBox, spinnerBox, gainMeter);

        setGraphic(root);

        GroupItemsModel groupItemsModel = soundSystem.getGroupItemsModel();
        // The wrapper is built once. Its flat speaker list is re-read on every enter and exit, so
        // each hover highlights the speakers the setup holds at that moment.
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(model.getSetup());
        // While the pointer is over the row, the group model's hover setup points at this setup
        // and its speakers are highlighted. Exiting clears the hover setup to null and removes the
        // highlight.
        root.setOnMouseEntered(e -> {
            groupItemsModel.hoverSpeakerSetup.set(model.getSetup());
            wrapper.getSpeakerFlatList().forEach(as -> as.invokeHighlighted(true));
        });
        root.setOnMouseExited(e -> {
   		    groupItemsModel.hoverSpeakerSetup.set(null);
            wrapper.getSpeakerFlatList().forEach(as -> as.invokeHighlighted(false));
        });
	}

    /**
     * Compares by identity, so only the very same SpeakerSetup instance counts as selected, not an
     * equal one.
     */
    private boolean isThisSetupSelected() {
        return selectionUIService.getSelectedModelObject(SpeakerSetup.class) == getModel().getSetup();
    }

    /**
     * Stops any pending redraw and detaches the listeners registered on shared objects in the
     * constructor, so this item can be dropped without those objects still calling into it.
     */
    public void dispose() {
        disposed = true;
        inputEqRedrawDebounce.stop();
        uiModel.selectionProperty().removeListener(selectionListener);
        sessionDebugSettings.showFactoryVoicingProperty().removeListener(showFactoryVoicingListener);
        sessionDebugSettings.inputEqEnabledProperty().removeListener(inputEqEnabledListener);
        getModel().getSetup().removeEntityChangedListener(inputEqChangedListener);
    }

    /**
     * Clearing managed as well as visible makes the parent box give the button no space when it is
     * hidden.
     */
    private static void setFilterButtonShown(ToggleButton filterButton, boolean shown) {
        filterButton.setVisible(shown);
        filterButton.setManaged(shown);
    }

    private String getProductSeriesName(SpeakerSetup setup) {
        List<String> librariesList = Arrays.asList(setup.getLibraryId());
        return dataService.getDeviceProductSeries(librariesList).get(0).getValue();
    }

    /**
     * The tree item's value is always the SpeakerItemModel passed to the constructor, so the cast
     * holds unless the value is replaced.
     */
    public SpeakerItemModel getModel() {
		return (SpeakerItemModel) getValue();
	}

    @Override
    public void initialize() {
        super.initialize();

        refreshMuteControls();
        refreshSoloControls();
        refreshHideControls();
        refreshPolarityControls();

		// resetTotalGain splits the model's total into parent and local parts before the spinner
		// is set to the local gain.
		resetTotalGain(getModel().getTotalGain());
		gainSpinner.getValueFactory().setValue(getModel().getGain());
		// The guard skips values already equal to the model gain, such as those set by
		// resetTotalGain. A user edit updates the local gain, then recomputes the total from the
		// groups.
		gainSpinner.getValueFactory().valueProperty().addListener((obs, oldVal, gain) -> {
			if (gain.doubleValue()!=getModel().getGain()) {
          	    getModel().setGain(gain);
          	    updateTotalGainFromLocalGain();
			}
        });

		resetTotalDelay(getModel().getTotalDelay());
		delaySpinner.getValueFactory().setValue(getModel().getDelay());
		delaySpinner.getValueFactory().valueProperty().addListener((obs, oldVal, delay) -> {
			if (delay.doubleValue()!=getModel().getDelay()) {
			    getModel().setDelay(delay);
                updateTotalDelayFromLocalDelay();
			}
        });

        gainMeter.setThreshold(getModel().getMeterLimit());
        // The threshold is only updated and reported to parent rows when the limit actually
        // differs from what the meter shows.
        getModel().meterLimitProperty().addListener((obs, oldVal, limit) -> {
            if (limit.doubleValue()!=gainMeter.getThreshold()) {
                gainMeter.setThreshold(limit.doubleValue());
                notifyParentsMeter();
            }
        });

        gainMeter.setValue(getModel().getMeterLevel());
        // A new level updates the meter and parent rows, is copied into the setup, and triggers a
        // UI-wide meter refresh event.
        getModel().meterLevelProperty().addListener((obs, oldVal, level) -> {
            if (level.doubleValue()!=gainMeter.getValue()) {
                gainMeter.setValue(level.doubleValue());
                notifyParentsMeter();

                getModel().getSetup().setMeterLevel(level.doubleValue());
                uiModel.generateRefreshMetersEvent();
            }
		});

        // When the item moves in the tree, the local gain and delay are kept and both totals are
        // re-derived from the current group membership.
        parentProperty().addListener((InvalidationListener) obs -> {
            updateTotalGainFromLocalGain();
            updateTotalDelayFromLocalDelay();
        });

        getModel().mutedProperty().addListener((obs, oldVal, muted) -> refreshMuteControls());
        getModel().soloProperty().addListener((obs, oldVal, muted) -> refreshSoloControls());
        getModel().soloDisabledProperty().addListener((obs, oldVal, muted) -> refreshSoloControls());
        getModel().hiddenProperty().addListener((obs, oldVal, hidden) -> refreshHideControls());
        getModel().invertedProperty().addListener((obs, oldVal, inversed) -> refreshPolarityControls());
    }

    /**
     * The total is taken as given and the local value is derived from it. For example, a total of
     * 6 with containing groups of gain 2 and 1 gives a parent sum of 3 and sets both the local
     * gain and the spinner to 3.
     */
    public void resetTotalGain(double newTotalGain) {
		double parentGain = calcTotalParentGroupsGain();
		double localGain = newTotalGain - parentGain;
        getModel().setTotalGain(newTotalGain);
        getModel().setGain(localGain);
        gainSpinner.getValueFactory().setValue(localGain);
    }

	/**
	 * The inverse of resetTotalGain: the local gain is kept and the total becomes local plus group
	 * gains, for example local 3 plus groups 2 and 1 gives 6.
	 */
	public  void updateTotalGainFromLocalGain() {
        double totalGain = getModel().getGain() + calcTotalParentGroupsGain();
        getModel().setTotalGain(totalGain);
	}

    /**
     * Walks every group of the sound system and adds the gain of each D3InputGroup whose speaker
     * setup list contains this setup. Other group types are ignored, and with no matching group
     * the result is 0.
     */
    private double calcTotalParentGroupsGain() {
        double gain = 0;
		ObservableList<BaseGroup> list = soundSystem.getGroupItemsModel().getAllGroups();
		for(BaseGroup group : list) {
			if (group instanceof D3InputGroup) {
				D3InputGroup d3Group = (D3InputGroup) group;
				if (d3Group.getSpeakerSetupList().contains(getModel().getSetup())) {
                    gain += d3Group.getGain();
				}
			}
		}
        return gain;
    }

    /**
     * Same split as resetTotalGain. For example, a total delay of 10 with containing groups of
     * delay 4 gives a local delay of 6.
     */
    public void resetTotalDelay(double newTotalDelay) {
		double parentDelay = calcTotalParentGroupsDelay();
		double localDelay = newTotalDelay - parentDelay;
        getModel().setTotalDelay(newTotalDelay);
        getModel().setDelay(localDelay);
        delaySpinner.getValueFactory().setValue(localDelay);
    }

	public  void updateTotalDelayFromLocalDelay() {
        double totalDelay = getModel().getDelay() + calcTotalParentGroupsDelay();
        getModel().setTotalDelay(totalDelay);
	}

    /**
     * Mirrors calcTotalParentGroupsGain, summing delay instead of gain over the containing
     * D3InputGroups.
     */
    private double calcTotalParentGroupsDelay() {
        double delay = 0;
		ObservableList<BaseGroup> list = soundSystem.getGroupItemsModel().getAllGroups();
		for (BaseGroup group : list) {
			if (group instanceof D3InputGroup) {
				D3InputGroup d3Group = (D3InputGroup) group;
				if (d3Group.getSpeakerSetupList().contains(getModel().getSetup())) {
                    delay += d3Group.getDelay();
				}
			}
		}
        return delay;
    }

    /**
     * Each refresh method sets its button from the model and then notifies parent rows so they can
     * update their aggregated state.
     */
    private void refreshMuteControls() {
        boolean mute = getModel().isMuted();
		muteButton.setSelected(mute);
        notifyParentsMute();
    }

    private void refreshSoloControls() {
        boolean solo = getModel().isSolo();
		soloButton.setSelected(solo);
        boolean hide = getModel().isHidden();
		// Solo stays disabled while the setup is hidden or solo is disabled. refreshHideControls
		// uses the same expression, so both refresh paths agree.
		soloButton.setDisable(hide || getModel().isSoloDisabled());
        notifyParentsSolo();
    }

    private void refreshPolarityControls() {
        boolean inversed = getModel().isInverted();
		polarityButton.setSelected(inversed);
        notifyParentsInverse();
    }

    /**
     * Hiding disables every editing control on the row and the meter, but leaves the hide button
     * itself usable so it can be unhidden.
     */
    private void refreshHideControls() {
        boolean hide = getModel().isHidden();
        hideButton.setSelected(hide);
        polarityButton.setDisable(hide);
        delaySpinner.setDisable(hide);
        muteButton.setDisable(hide);
        soloButton.setDisable(hide || getModel().isSoloDisabled());
        gainSpinner.setDisable(hide);
        gainMeter.setDisable(hide);
        notifyParentsHide();
    }

	private void mute(boolean mute) {
		service.muteItem(getModel().getSetup(), mute);
	}

	private void solo(boolean solo) {
		service.soloItem(getModel().getSetup(), solo, true);
	}

	private void hide(boolean hide) {
		service.hideItem(getModel().getSetup(), hide);
	}

	private void inverse(boolean inversed) {
		service.inverseItem(getModel().getSetup(), inversed);
	}
}
