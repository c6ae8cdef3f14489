/*
 * Shows and edits a sub array's pattern settings (element count, array span, upper frequency,
 * centres and gap) in spinners. The spinners are rebuilt on every setSelection. Each value
 * listener sends a user edit to SubArraySetupService, and each update method reads the value back
 * from the same service. While an update method writes into a spinner, it raises
 * disableUIListeners, so populating a control never writes back to the model. Model change events
 * and pattern changes trigger targeted refreshes. clearSelection detaches the value listeners and
 * empties the layout, so a later setSelection must build everything again.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

class SubPatternWidget extends AbstractSubArrayWidget {

	/**
	 * The service is the single source of these values: the update methods read from it and the
	 * listeners write to it, so the widget keeps no copies of the values.
	 */
	@Inject private SubArraySetupService subService;

	/**
	 * Created once in the constructor, but its rows are added on each setSelection and removed on
	 * each clearSelection.
	 */
	private final MigPane propertiesLayout;

	// Only flag editing if we are changing using user input.
	// Ignore when we populating the controls with model data
	private boolean disableUIListeners;

	// UI controls
	private IntSpinner elementCountSpinner;
	private LengthSpinner gapSpinner;
	private LengthSpinner arraySpanSpinner;
	private UnitsSpinner upperFreqSpinner;
	private LengthSpinner centresSpinner;

	/**
	 * Sends a user-chosen count to the service, for example stepping from 4 to 5 calls
	 * changeElementCount(setup, 5). It does nothing while populating, with no selection, or when
	 * the value is null.
	 */
	private final ChangeListener<? super Integer> elementCountChangeListener =
		(obs, oldValue, numPos) -> {
			if (disableUIListeners || setup == null || numPos == null)
				return;

			subService.changeElementCount(setup, numPos);
		};

	/**
	 * The same guard pattern as the count listener; a span edit is passed on to the service as a
	 * double.
	 */
	private final ChangeListener<? super Double> arraySpanChangeListener =
		(obs, oldValue, arraySpan) -> {
			if (disableUIListeners || setup == null || arraySpan == null)
				return;

			subService.changeArraySpan(setup, arraySpan);
		};

	/**
	 * The spinner shows whole hertz after populating, so an unedited refresh never reaches here;
	 * only user steps or typed values are forwarded.
	 */
	private final ChangeListener<? super Double> upperFreqChangeListener =
		(obs, oldValue, upperFreq) -> {
			if (disableUIListeners || setup == null || upperFreq == null)
				return;

			subService.changeUpperFreq(setup, upperFreq);
		};

	private final ChangeListener<? super Double> centresChangeListener =
		(obs, oldValue, centres) -> {
			if (disableUIListeners || setup == null || centres == null)
				return;

			subService.changeCentres(setup, centres);
		};

	private final ChangeListener<? super Double> gapChangeListener =
		(obs, oldValue, gap) -> {
			if (disableUIListeners || setup == null || gap == null)
				return;

			subService.changeGap(setup, gap);
		};

	public SubPatternWidget() {
		super();

		setTitle("Pattern");

		propertiesLayout = layoutFactory.createPropertyWidgetLayout();

		// Add the layout
		rootLayout.getChildren().addAll(propertiesLayout);
	}

	@Override
	public void setSelection(SpeakerSetup setup) {
		super.setSelection(setup);

		// Build the UI controls
		Label numPosLabel = controlsFactory.createPropertyLabel("No. Elements");
		// Limits the count to 1 to 16 inside the spinner itself, so the listener never sees a
		// value outside that range from stepping.
		elementCountSpinner = controlsFactory.createIntSpinner(1, 16);
		elementCountSpinner.valueProperty().addListener(elementCountChangeListener);

		Label spacingLabel = controlsFactory.createLabel("Spacing");
		Label spanLabel = controlsFactory.createPropertyLabel("Array Span");
		arraySpanSpinner = controlsFactory.createLengthSpinnerHorizontal();
		arraySpanSpinner.getValueFactory().valueProperty().addListener(arraySpanChangeListener);
		// Brackets a typed edit: begin when editing starts and end when it stops. The calls stay
		// paired as long as the property toggles true then false.
		arraySpanSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
			if (isEditing)
				uiModel.getIndicators().beginInteraction();
			else
				uiModel.getIndicators().endInteraction();
		});

		Label upperFreqLabel = controlsFactory.createPropertyLabel("Upper Freq");
		upperFreqSpinner = controlsFactory.createFreqSpinner(10.0, 1000.0, 1.0);
		upperFreqSpinner.getValueFactory().valueProperty().addListener(upperFreqChangeListener);
		upperFreqSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
			if (isEditing)
				uiModel.getIndicators().beginInteraction();
			else
				uiModel.getIndicators().endInteraction();
		});

		Label centresLabel = controlsFactory.createPropertyLabel("Centres");
		centresSpinner = controlsFactory.createLengthSpinnerHorizontal();
		centresSpinner.getValueFactory().valueProperty().addListener(centresChangeListener);
		centresSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
			if (isEditing)
				uiModel.getIndicators().beginInteraction();
			else
				uiModel.getIndicators().endInteraction();
		});

		Label gapLabel = controlsFactory.createPropertyLabel("Gap");
		gapSpinner = controlsFactory.createLengthSpinnerHorizontal();
		// The gap spinner is the only one given explicit limits here, 0 to 20, in the spinner's
		// own units.
		gapSpinner.setMinValue(0.0);
		gapSpinner.setMaxValue(20.0);
		gapSpinner.getValueFactory().valueProperty().addListener(gapChangeListener);
		gapSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
			if (isEditing)
				uiModel.getIndicators().beginInteraction();
			else
				uiModel.getIndicators().endInteraction();
		});

		// Add them to layout
		propertiesLayout
			.add(numPosLabel) .add(elementCountSpinner)
			.add(spacingLabel, "span 2, center")
			.add(spanLabel)   .add(arraySpanSpinner)
			.add(upperFreqLabel).add(upperFreqSpinner)
			.add(centresLabel).add(centresSpinner)
			.add(gapLabel)    .add(gapSpinner);

		// Populate the spinners with data
		updateElementCountSpinner();
		// Populating runs after the listeners are attached. This is harmless because each update
		// method suppresses them while it calls setValue.
		updateGapSpinner();
		updateArraySpanSpinner();
		updateCentresSpinner();
		updateUpperFreqSpinner();
	}

	@Override
	public void clearSelection() {

		// The null checks let clearSelection run before the first setSelection has built any
		// controls.
		if (elementCountSpinner != null)
			elementCountSpinner.valueProperty().removeListener(elementCountChangeListener);

		if (arraySpanSpinner != null)
			arraySpanSpinner.getValueFactory().valueProperty().removeListener(arraySpanChangeListener);

		if (upperFreqSpinner != null)
			upperFreqSpinner.getValueFactory().valueProperty().removeListener(upperFreqChangeListener);

		if (centresSpinner != null)
			centresSpinner.getValueFactory().valueProperty().removeListener(centresChangeListener);

		if (gapSpinner != null)
			gapSpinner.getValueFactory().valueProperty().removeListener(gapChangeListener);

		super.clearSelection();

		// Removes the old rows so the next setSelection can add freshly built controls without
		// duplicating them.
		propertiesLayout.getChildren().clear();
	}

	@Override
	protected boolean isWidgetVisible() {
		return true;
	}

	private void updateElementCountSpinner() {
		if (setup != null) {
			// Raised before setValue because setValue fires the value listener at once, which
			// would otherwise echo the model's own value back into the service.
			disableUIListeners = true;
			int numElements = subService.getElementCount(setup);
			elementCountSpinner.getValueFactory().setValue(numElements);
			disableUIListeners = false;
		}
	}

	private void updateArraySpanSpinner() {
		if (setup != null) {
			disableUIListeners = true;
			double arraySpan = subService.getArraySpan(setup);
			arraySpanSpinner.getValueFactory().setValue(arraySpan);
			disableUIListeners = false;
		}
	}

	private void updateUpperFreqSpinner() {
		if (setup != null) {
			disableUIListeners = true;
			// Round to the nearest whole Hz for display
			double upperFreq = Math.round(subService.getUpperFreq(setup));
			upperFreqSpinner.getValueFactory().setValue(upperFreq);
			disableUIListeners = false;
		}
	}

	private void updateCentresSpinner() {
		if (setup != null) {
			disableUIListeners = true;
			double centres = subService.getCentres(setup);
			centresSpinner.getValueFactory().setValue(centres);
			disableUIListeners = false;
		}
	}

	private void updateGapSpinner() {
		if (setup != null) {
			disableUIListeners = true;
			double gap = subService.getGap(setup);
			gapSpinner.getValueFactory().setValue(gap);
			disableUIListeners = false;
		}
	}


	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		super.handleEntityChangedEvent(args);

		// A setup "rearranged" or "beamDirection" event refreshes everything except the gap. A
		// "gap" event from the Pattern refreshes the gap and the span, centres and frequency that
		// follow from it. Any other property name changes nothing.
		if (args.getSource() instanceof SubArraySetup) {
			switch (args.getPropertyName()) {
			case "rearranged":
			case "beamDirection":
				updateElementCountSpinner();
				updateCentresSpinner();
				updateArraySpanSpinner();
				updateUpperFreqSpinner();
				break;
			}
		} else if (args.getSource() instanceof Pattern) {
			switch (args.getPropertyName()) {
			case "gap":
				updateGapSpinner();
				updateCentresSpinner();
				updateArraySpanSpinner();
				updateUpperFreqSpinner();
				break;
			}
		}
	}


	/**
	 * A new pattern can carry different values for every field, so all five spinners are reloaded.
	 */
	@Override
	protected void patternChanged(Pattern pattern) {
		// Refresh just in case new pattern has other values
		updateElementCountSpinner();
		updateGapSpinner();
		updateArraySpanSpinner();
		updateCentresSpinner();
		updateUpperFreqSpinner();
	}

	/**
	 * Adding or removing sub groups and subs does not touch these spinners; only the setup and
	 * pattern events above do.
	 */
	@Override
	protected void subGroupAdded(SubGroup subGroup) {
		// Nothing to do
	}

	@Override
	protected void subGroupRemoved(SubGroup subGroup) {
		// Nothing to do
	}

	@Override
	protected void subAdded(Loudspeaker sub) {
		// Nothing to do
	}

	@Override
	protected void subRemoved(Loudspeaker sub) {
		// Nothing to do
	}
}
