package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.evberen.d3.core.services.rigging.LiftTypeOptions;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.tbee.javafx.scene.layout.MigPane;

/**
 * Shared "Lift Type" combo for a speaker setup.
 *
 * <p>The row (label and combo) hides itself whenever {@link LiftTypeOptions}
 * offers no lift type for the current setup. A chosen type is handed to
 * {@link ArraySetupUIService#changeLiftType}. The firing listener is detached
 * while the combo is repopulated or reselected so those updates don't write
 * back to the setup.
 */
public final class LiftTypeControl {

	private final ArraySetupUIService arrayService;
	private final DeviceLibraryService libraryService;

	private final Label label;
	private final ComboBox<LiftType> comboBox;
	/** True while any lift type is offered for the current setup. */
	private final BooleanProperty available = new SimpleBooleanProperty();

	private SpeakerSetup setup;

	private final ChangeListener<LiftType> valueListener;

	public LiftTypeControl(ControlsFactoryUIService controlsFactory, ArraySetupUIService arrayService,
			DeviceLibraryService libraryService) {
		this.arrayService = arrayService;
		this.libraryService = libraryService;

		// A null value, as produced by clearing the selection, is never written to the setup.
		this.valueListener = (obs, oldValue, newValue) -> {
			if (setup != null && newValue != null) {
				arrayService.changeLiftType(setup, newValue);
			}
		};

		this.label = controlsFactory.createPropertyLabel("Lift Type");
		this.comboBox = controlsFactory.createComboBox();
		this.comboBox.setId("liftTypeCombo");
	}

	/**
	 * Adds the label + combo to the surrounding property layout. The row only
	 * shows while a lift type is offered; {@code alsoShownWhen} further gates
	 * both label and combo. Pass {@code null} when no extra condition applies.
	 */
	public void addTo(MigPane layout, BooleanExpression alsoShownWhen) {
		layout.add(label).add(comboBox);

		// With no extra condition the row follows availability alone; otherwise both must be true.
		BooleanExpression shown = (alsoShownWhen == null) ? available : available.and(alsoShownWhen);
		label.visibleProperty().bind(shown);
		label.managedProperty().bind(shown);
		comboBox.visibleProperty().bind(shown);
		comboBox.managedProperty().bind(shown);
	}

	/** Restyles the label as a sub-property label. */
	public void asSubProperty() {
		// Swaps the CSS class in place, so calling it twice leaves one sub-property-label class.
		label.getStyleClass().remove("property-label");
		label.getStyleClass().add("sub-property-label");
	}

	public void setSetup(SpeakerSetup setup) {
		this.setup = setup;
		refresh();
	}

	/** Re-reads visibility, items, and the selected value from the setup. */
	public void refresh() {
		// Without a setup nothing is refreshed, so the combo keeps its last items and selection.
		if (setup == null) return;
		refreshItems();
		refreshSelected();
	}

	/**
	 * Sync on setup property-change events: a snap flag change applies the
	 * lift type it implies, a lift type change updates the selection.
	 */
	public void onSetupChanged(PropertyChangedArgs args) {
		if ((setup == null) || !(args.getSource() instanceof SpeakerSetup)) return;
		switch (args.getPropertyName()) {
		case "snappedToNearestPickPoint":
			// Switch to the lift type implied by the new snap state, if it is offered and not already set.
			LiftType required = LiftType.impliedBy(Boolean.TRUE.equals(args.getNewValue()));
			if (comboBox.getItems().contains(required) && setup.getLiftType() != required) {
				arrayService.changeLiftType(setup, required);
			}
			break;
		case "liftType":
			refreshSelected();
			break;
		default:
			break;
		}
	}

	/** Detaches the shared combo's listener so its source doesn't pin this control. */
	public void dispose() {
		comboBox.valueProperty().removeListener(valueListener);
		setup = null;
	}

	private void refreshItems() {
		// Detach the firing listener while the items are replaced so the reset
		// doesn't write to the setup.
		comboBox.valueProperty().removeListener(valueListener);
		List<LiftType> offered = LiftTypeOptions.forSetup(setup, libraryService);
		comboBox.setItems(FXCollections.observableArrayList(offered));
		// An empty list hides the row through the bound visibility.
		available.set(!offered.isEmpty());
		comboBox.valueProperty().addListener(valueListener);
	}

	private void refreshSelected() {
		// Select the setup's value without re-firing the write.
		comboBox.valueProperty().removeListener(valueListener);
		LiftType current = setup.getLiftType();
		// A lift type not among the offered items clears the selection rather than showing a value
		// the user cannot choose.
		if (comboBox.getItems().contains(current)) {
			comboBox.setValue(current);
		} else {
			comboBox.getSelectionModel().select(null);
		}
		comboBox.valueProperty().addListener(valueListener);
	}
}
