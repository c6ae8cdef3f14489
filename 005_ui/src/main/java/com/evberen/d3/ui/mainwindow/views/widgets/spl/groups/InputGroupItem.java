/*
 * Builds one row of the groups widget for a D3InputGroup: an editable name bound to the group
 * name, a small non-interactive layout view, mute/solo/hide and polarity buttons, gain and delay
 * spinners, and a level meter. The constructor wires both directions. Control actions and spinner
 * edits write into the group, and spinner edits also fire meter-refresh events on the shared
 * UIModel. Listeners on the group's properties push model changes back into the controls. Solo
 * goes through SourcesWidgetService once per speaker setup, and the solo button is recomputed from
 * the UIModel's soloed-setups list. Hover state is shared through GroupItemsModel.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.javafx.components.tristate.TriStateToggleButton;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetService;

import eu.hansolo.medusa.Gauge;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class InputGroupItem extends VBox {

	private TriStateToggleButton polarityButton;

	private Spinner<Double> delaySpinner;

	private TriStateToggleButton muteButton;

	private ToggleButton soloButton;

	private TriStateToggleButton hideButton;

	public Gauge gainMeter;

	private Spinner<Double> gainSpinner;
	private SourcesWidgetService service;
	private UIModel uiModel;
	/**
	 * True only while this item's own solo click is running, so that the list changes caused by
	 * that click do not make soloedSetupListener clear the button it just set.
	 */
	private boolean soloInProgress;
	private InvalidationListener soloedSetupListener;
	/**
	 * These listeners are kept as fields rather than locals because each is registered only
	 * through a Weak* wrapper. The field is the strong reference that keeps it firing for as long
	 * as this item exists.
	 */
	ChangeListener<Number> gainListener;
	InvalidationListener mutedListener;
	InvalidationListener hiddenListener;
	InvalidationListener invertedListener;
	InvalidationListener gainSyncListener;
	InvalidationListener delaySyncListener;
	InvalidationListener partialHiddenListener;
	InvalidationListener partialMutedListener;
	InvalidationListener partialInvertedListener;
	InvalidationListener hoverSetupListener;
	private ChangeListener<? super Object> refreshMeterListener;
	private ListChangeListener<SpeakerSetup> listListener;

	public InputGroupItem(GroupsWidget groupsWidget, GroupItemsModel groupItemsModel, D3InputGroup inputGroup, Injector injector) {

		service = injector.getInstance(SourcesWidgetService.class);
		uiModel = injector.getInstance(UIModel.class);
		ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
		SourcesWidgetFactory factory = injector.getInstance(SourcesWidgetFactory.class);

		// TOP HBOX
		this.setPadding(new Insets(0));
		VBox root = this;
		root.getStyleClass().add("speaker-item");
		this.setSpacing(2);
		HBox topHbox = new HBox(3);
		topHbox.setPadding(new Insets(0));
		topHbox.setAlignment(Pos.CENTER_LEFT);
		topHbox.setPrefWidth(100);

		root.getChildren().add(topHbox);
		EditableLabel nameField = factory.createEditableLabel(root, true);
		nameField.getStyleClass().add("editable-name-label");
		// Bidirectional, so a rename typed here and a rename made on the model both show up on the
		// other side.
		nameField.textProperty().bindBidirectional(inputGroup.getGroupName());

		HBox.setHgrow(nameField, Priority.ALWAYS);

		// GAIN METER

		gainMeter = uiControlsFactory.createGainLimitMeter();
		gainMeter.getStyleClass().add("gain-meter");

		polarityButton = factory.createPolarityButton();
		polarityButton.setOnAction(event -> inputGroup.setInverted(polarityButton.isSelected()));

		// BOT HBOX
		HBox botHbox = new HBox(0);
		botHbox.setPadding(new Insets(0));
		botHbox.setAlignment(Pos.CENTER_LEFT);
		botHbox.setPrefWidth(100);
		root.getChildren().add(botHbox);

		// 1. mute
		muteButton = factory.createMuteButton();
		muteButton.setOnAction(event -> inputGroup.setMuted(muteButton.isSelected()));

		// 2. solo
		soloButton = factory.createSoloButton();
		// The flag is raised around the service calls so that the invalidations of the soloed list
		// they trigger are recognised as self-caused.
		soloButton.setOnAction(event -> {
			this.soloInProgress = true;
			soloSpeakerItems(soloButton.isSelected(), inputGroup);
			this.soloInProgress = false;
		});

		// Any change to the soloed setups that this item did not start deselects the solo button.
		// listListener below then recomputes the real state from the list.
		soloedSetupListener = observable -> {
			if (!soloInProgress) {
				soloButton.setSelected(false);
			}
		};
		uiModel.getSoloedSetups().addListener(new WeakInvalidationListener(soloedSetupListener));

		// 3. hide
		hideButton = factory.createHideButton();
		hideButton.setOnAction(event -> inputGroup.setHidden(hideButton.isSelected()));

		HBox buttonBox = new HBox(6);
		buttonBox.setAlignment(Pos.CENTER);
		buttonBox.setPadding(new Insets(0));
		buttonBox.getChildren().addAll(muteButton, soloButton, hideButton);

		gainSpinner = factory.createGainSpinner();
		GridPane.setHgrow(gainSpinner, Priority.ALWAYS);
		GridPane.setHalignment(gainSpinner, HPos.RIGHT);

		delaySpinner = factory.createDelaySpinner();

		HBox spinnerBox = new HBox(3);
		spinnerBox.setPadding(new Insets(0));
		HBox.setHgrow(spinnerBox, Priority.ALWAYS);
		spinnerBox.setAlignment(Pos.CENTER_RIGHT);
		spinnerBox.getChildren().addAll(gainSpinner, delaySpinner);

		int btnCount = 9;
		InputGroupView lab = new InputGroupView(inputGroup, GroupSelectorLayoutPaneModel.createButtonModel(btnCount));
		// Mouse-transparent so that clicks and hover pass through to this item, which drives the
		// hover tracking at the end of the constructor.
		lab.setMouseTransparent(true);
		lab.setWidth(12);
		lab.hideAllControls();
		lab.getStyleClass().add(0, "layout-pane-root");
		lab.getStylesheets().add("/com/evberen/common/ui/groupselector/styles/light-theme.css");

		StackPane space = new StackPane();
		HBox.setHgrow(space, Priority.ALWAYS);

		topHbox.getChildren().addAll(lab, space, buttonBox);
		botHbox.getChildren().addAll(polarityButton, spinnerBox, gainMeter);

		// events
		gainListener = (observable, oldValue, gain) -> {
			inputGroup.setGain(gain.doubleValue());
			uiModel.generateRefreshMetersEvent();
		};

		mutedListener = observable -> {
			muteButton.setSelected(inputGroup.mutedProperty().get());
			uiModel.generateRefreshGroupButtonsEvent();
		};
		hiddenListener = observable -> {
			hideButton.setSelected(inputGroup.hiddenProperty().get());
			uiModel.generateRefreshGroupButtonsEvent();
		};
		invertedListener = observable -> {
			polarityButton.setSelected(inputGroup.invertedProperty().get());
			uiModel.generateRefreshGroupButtonsEvent();
		};

		// Pushes model gain into the spinner. Setting the spinner value fires gainListener, which
		// writes the value back into the group.
		gainSyncListener = observable -> gainSpinner.getValueFactory().setValue(inputGroup.getGain());

		delaySyncListener = observable -> delaySpinner.getValueFactory().setValue(inputGroup.getDelay());

		// The tri-state buttons show indeterminate whenever the group's matching partial* property
		// is true.
		partialHiddenListener = observable -> hideButton.setIndeterminate((inputGroup.partialHiddenProperty().get()));
		partialMutedListener = observable -> muteButton.setIndeterminate((inputGroup.partialMutedProperty().get()));
		partialInvertedListener = observable -> polarityButton.setIndeterminate((inputGroup.partialInvertedProperty().get()));
		
		gainSpinner.getValueFactory().valueProperty().addListener(new WeakChangeListener<Number>(gainListener));
		inputGroup.mutedProperty().addListener(new WeakInvalidationListener(mutedListener));
		inputGroup.hiddenProperty().addListener(new WeakInvalidationListener(hiddenListener));
		inputGroup.invertedProperty().addListener(new WeakInvalidationListener(invertedListener));
		inputGroup.gainProperty().addListener(new WeakInvalidationListener(gainSyncListener));
		inputGroup.delayProperty().addListener(new WeakInvalidationListener(delaySyncListener));
		
		inputGroup.partialHiddenProperty().addListener(new WeakInvalidationListener(partialHiddenListener));
		inputGroup.partialMutedProperty().addListener(new WeakInvalidationListener(partialMutedListener));
		inputGroup.partialInvertedProperty().addListener(new WeakInvalidationListener(partialInvertedListener));
		
		
		listListener = change -> {
			// Selected only if the group's setups appear in the soloed list as one contiguous run
			// in the same order (see containsAll).
			soloButton.setSelected(containsAll(uiModel.getSoloedSetups(), inputGroup.getSpeakerSetupList()));
			uiModel.generateRefreshGroupButtonsEvent();
		};
		uiModel.getSoloedSetups().addListener(new WeakListChangeListener<SpeakerSetup>(listListener));
		
		
		delaySpinner.getValueFactory().valueProperty().addListener((observable, oldValue, delay) -> {
			inputGroup.setDelay(delay);
			uiModel.generateRefreshMetersEvent();
		});

		// Runs after the spinner listeners are registered, so these initial values also go through
		// setGain and setDelay and fire refresh events.
		gainSpinner.getValueFactory().setValue(inputGroup.getGain());
		delaySpinner.getValueFactory().setValue(inputGroup.getDelay());
	
		muteButton.setIndeterminate(inputGroup.partialMutedProperty().get());
		hideButton.setIndeterminate(inputGroup.partialHiddenProperty().get());
		polarityButton.setIndeterminate(inputGroup.partialInvertedProperty().get());
		
		muteButton.setSelected(inputGroup.mutedProperty().get());
		hideButton.setSelected(inputGroup.hiddenProperty().get());
		polarityButton.setSelected(inputGroup.invertedProperty().get());
		soloButton.setSelected(containsAll(uiModel.getSoloedSetups(), inputGroup.getSpeakerSetupList()));
		// While it is bound, the group's solo property follows the button and cannot be set
		// directly on the model.
		inputGroup.soloProperty().bind(soloButton.selectedProperty());
		
		refreshMeterListener = (observable, oldValue, newValue) -> {
			gainMeter.setValue(inputGroup.getMeterLevel());
		};
		uiModel.getRefreshMeters().addListener(new WeakChangeListener<>(refreshMeterListener));
		gainMeter.setValue(inputGroup.getMeterLevel());
		// Hiding the group disables every other control. Solo is also disabled while the SPL
		// indicator reports unavailable.
		polarityButton.disableProperty().bind(hideButton.selectedProperty());
		delaySpinner.disableProperty().bind(hideButton.selectedProperty());
		muteButton.disableProperty().bind(hideButton.selectedProperty());
		soloButton.disableProperty().bind(hideButton.selectedProperty().or(uiModel.getIndicators().splAvailableProperty().not()));
		gainMeter.disableProperty().bind(hideButton.selectedProperty());
		gainSpinner.disableProperty().bind(hideButton.selectedProperty());

		setOnMouseEntered(event -> {
			// Guarded so that repeated enter events never add the same group to hoverGroups twice.
			if (!groupItemsModel.hoverGroups.contains(inputGroup))
				groupItemsModel.hoverGroups.add(inputGroup);
		});
		setOnMouseExited(event -> groupItemsModel.hoverGroups.remove(inputGroup));

		// Clears the grouphover pseudo-class when no setup is hovered and sets it when the hovered
		// setup belongs to this group. A hovered setup from another group leaves the state
		// unchanged.
		hoverSetupListener = observable -> {
			if (groupItemsModel.hoverSpeakerSetup.get() == null) {
				root.pseudoClassStateChanged(PseudoClass.getPseudoClass("grouphover"), false);
			} else if (inputGroup.getSpeakerSetupList().contains(groupItemsModel.hoverSpeakerSetup.get())) {
				root.pseudoClassStateChanged(PseudoClass.getPseudoClass("grouphover"), true);
			}
		};
		groupItemsModel.hoverSpeakerSetup.addListener(new WeakInvalidationListener(hoverSetupListener));
	}

	/**
	 * Solos or unsolos each setup of the group in list order. isFirst is true only for the first
	 * call, and an empty list makes no calls.
	 */
	private void soloSpeakerItems(boolean solo, D3InputGroup group) {
		boolean isFirst = true;
		for (SpeakerSetup item : group.getSpeakerSetupList()) {
			service.soloItem(item, solo, isFirst);
			isFirst = false;
		}
	}

	/**
	 * Tests for a contiguous, ordered match, not set containment. For list [A,B,C] and sublist
	 * [B,C]: i=0 compares [A,B] (no), i=1 compares [B,C] (yes). For [A,C] it returns false. An
	 * empty sublist is always true, and a sublist longer than the list is false before any scan.
	 */
	public static boolean containsAll(final List<?> list, final List<?> sublist) {
		if (sublist.isEmpty()) {
			return true;
		}
		if (list.size() < sublist.size()) {
			return false;
		}

		for (int i = 0; i <= list.size() - sublist.size(); i++) {
			if (list.subList(i, i + sublist.size()).equals(sublist)) {
				return true;
			}
		}

		return false;
	}
}
