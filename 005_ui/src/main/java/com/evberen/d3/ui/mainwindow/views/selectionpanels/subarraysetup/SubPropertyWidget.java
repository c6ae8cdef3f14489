/*
 * Shows a speaker setup's total rig weight, its sub count and a location choice. initControls
 * builds the rows once. registerListeners attaches a property listener to the setup and its
 * external single frames, and a structure listener that refreshes both labels whenever a child is
 * added or removed. The structure listener also keeps the property listener attached to frames
 * that join or leave later. setSelection clears any selection still present before taking the new
 * one, then fills the labels.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.google.inject.Inject;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.sub.base.SubArrayLocation;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractPropertyWidget;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubPropertyWidget extends AbstractPropertyWidget<SpeakerSetup>
	implements SelectionWidget<SpeakerSetup> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubPropertyWidget.class);

	@Inject private RiggingService riggingService;
	@Inject private SubArraySetupService subArrayService;

	// UI Controls
	private ComboBox<SubArrayLocation> locationCombo;

	/**
	 * Both labels are read-only; only updateWeightLabel and updateSubCountLabel set their text.
	 */
	private Label speakerWeightLabel;
	private Label subCountLabel;

	// Does nothing itself; registered on the setup and its frames
	private PropertyChangedListener entityPropertyListener = (args) -> {
	};

	private TreeStructureChangedListener setupStructureListener = new TreeStructureChangedListener() {
		@Override
		public void handleChildAddedEvent(StructureChangedArgs<?> args) {
			updateWeightLabel();
			updateSubCountLabel();

			// Only frames get the property listener. A MultiFrame passes it to each SingleFrame
			// sub-part, while other children only cause the label refresh above.
			if (args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for (SingleFrame singleFrame : multiFrame.getSubParts())
					singleFrame.addEntityChangedListener(entityPropertyListener);
			}
			else if (args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.addEntityChangedListener(entityPropertyListener);
			}
		}

		@Override
		public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
			updateWeightLabel();
			updateSubCountLabel();

			// Mirrors the add handler, so a removed frame or the parts of a removed MultiFrame
			// stop carrying the listener.
			if (args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for (SingleFrame singleFrame : multiFrame.getSubParts())
					singleFrame.removeEntityChangedListener(entityPropertyListener);
			}
			else if (args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.removeEntityChangedListener(entityPropertyListener);
			}
		}

	};

	public SubPropertyWidget() {
		// The widget accepts SpeakerSetup selections and is always shown expanded.
		super(
			new Class[] { SpeakerSetup.class },
			AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED
		);

		// Add Custom Style
		getStyleClass().add("property-widget");

		setTitle("Sub Array Inspector");
	}

	@Override
	public void setSelection(SpeakerSetup newSetup) {
		// Clear old stuff
		if (getSelectedEntity() != null) {
			LOGGER.warn("Property widget hadn't been cleared before new speaker was set!!");
			clearSelection();
		}

		super.setSelection(newSetup);

		// Populate UI Controls, and these can be updated if some remote model
		// changed from another view
		updateWeightLabel();
		updateSubCountLabel();
	}

	@Override
	public void clearSelection() {
		super.clearSelection();
	}

	@Override
	protected void initControls() {
		super.initControls();

		Label locationLabel = controlsFactory.createPropertyLabel("Location");
		// The list holds a single location, Ground, so selectLast selects Ground.
		ObservableList<SubArrayLocation> locations = FXCollections.observableArrayList(
			SubArrayLocation.Ground
		);
		locationCombo = controlsFactory.createComboBox(locations);
		locationCombo.getSelectionModel().selectLast();

		// Rig weight info, read only
		Label weightLabel = controlsFactory.createPropertyLabel("Weight");
		speakerWeightLabel = controlsFactory.createLabel("");
		// Rows appear in the order weight, sub count, location; the location label is created
		// first but added last.
		getRootLayout().add(weightLabel).add(speakerWeightLabel);

		Label subCountPropertyLabel = controlsFactory.createPropertyLabel("No. Subs");
		subCountLabel = controlsFactory.createLabel("");
		getRootLayout().add(subCountPropertyLabel).add(subCountLabel);

		getRootLayout().add(locationLabel).add(locationCombo);
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();

		// Only frames present now are found through the wrapper; frames added later are picked up
		// by setupStructureListener.
		getSelectedEntity().addEntityChangedListener(entityPropertyListener);
		getSelectedEntity().addStructureListener(setupStructureListener);

		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(getSelectedEntity());

		for (SingleFrame singleFrame : wrapper.getExternalSingleFrames())
			singleFrame.addEntityChangedListener(entityPropertyListener);
	}

	@Override
	protected void unregisterListeners() {
		super.unregisterListeners();

		getSelectedEntity().removeEntityChangedListener(entityPropertyListener);
		getSelectedEntity().removeStructureListener(setupStructureListener);

		// A new wrapper looks the frames up again from the selected setup rather than from a
		// stored list, so removal reaches the frames that are attached at this moment.
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(getSelectedEntity());

		for (SingleFrame singleFrame : wrapper.getExternalSingleFrames())
			singleFrame.removeEntityChangedListener(entityPropertyListener);
	}

	private void updateWeightLabel() {
		SpeakerSetup setup = getSelectedEntity();
		if (setup == null)
			return;

		// The total mass is in kilograms and is formatted for display using the user's
		// distanceUnits setting.
		double rigWeightKg = riggingService.getTotalMass(setup);
		String rigWeightStr =
			UnitsUtils.convertKilos(rigWeightKg, userConfig.distanceUnits());

		speakerWeightLabel.setText(rigWeightStr);
	}

	private void updateSubCountLabel() {
		SpeakerSetup setup = getSelectedEntity();
		// A null selection or any setup that is not a SubArraySetup leaves the count label
		// unchanged.
		if (!(setup instanceof SubArraySetup))
			return;

		SubArraySetup subArraySetup = (SubArraySetup) setup;
		int numSubs = subArrayService.getSubCount(subArraySetup);
		subCountLabel.setText(String.valueOf(numSubs));
	}

	/**
	 * Narrows the selectable types to SubArraySetup, although the constructor registers
	 * SpeakerSetup.class. The cast is unchecked because Java cannot create a generic Class array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<SubArraySetup>[] getSelectionClasses() {
		return new Class[]{ SubArraySetup.class };
	}
}
