package com.evberen.common.javafx.components.controls.composites;

import com.evberen.common.javafx.components.controls.ValueSpinner;
import com.evberen.common.javafx.components.controls.utils.ControlsFactory;

import javax.measure.Unit;

/**
 * A named value edited in a spinner with its unit.
 */
public class BasicValueControl extends ValueControlContainer {

	private final ValueSpinner editorField;

	/**
	 * @param name            name shown above the spinner
	 * @param min             smallest value
	 * @param max             largest value
	 * @param value           value to start with
	 * @param unit            unit of the value, may be null
	 * @param controlsFactory factory of the controls
	 * @param cssClasses      style classes of the container
	 */
	public BasicValueControl(String name, Double min, Double max, Double value, Unit<?> unit,
			ControlsFactory controlsFactory, String... cssClasses) {
		super(name, value, cssClasses);
		editorField = controlsFactory.createValueSpinner(min, max, value, unit);
		getChildren().add(editorField);
		// spinner -> value and value -> spinner; equal values stop the round trip
		editorField.valueProperty().addListener((obs, oldValue, newValue) -> {
			// A null from the spinner leaves the current value unchanged.
			if (newValue != null) {
				setCurrentValue(newValue);
			}
		});
		currentValueProperty().addListener((obs, oldValue, newValue) -> {
			// Only a differing value is pushed, so the spinner's own change is not written back to
			// it.
			if (!newValue.equals(editorField.getValue())) {
				editorField.getValueFactory().setValue(newValue.doubleValue());
			}
		});
	}

	/**
	 * A control without a unit.
	 */
	public BasicValueControl(String name, Double min, Double max, Double value, ControlsFactory controlsFactory,
			String... cssClasses) {
		this(name, min, max, value, null, controlsFactory, cssClasses);
	}

	/**
	 * The spinner the value is edited in.
	 */
	public ValueSpinner getEditorField() {
		return editorField;
	}
}
