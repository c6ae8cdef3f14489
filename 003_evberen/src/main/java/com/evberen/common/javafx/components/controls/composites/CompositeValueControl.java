package com.evberen.common.javafx.components.controls.composites;

import com.evberen.common.javafx.components.controls.KnobControl;
import com.evberen.common.javafx.components.controls.ValueSpinner;
import com.evberen.common.javafx.components.controls.utils.ControlsFactory;

import javax.measure.Unit;

/**
 * A named value set with a knob or slider and, below it, typed in a spinner with its unit; both show the same value.
 */
public class CompositeValueControl extends ValueControlContainer {

	private final KnobControl knob;
	private final ValueSpinner editorField;

	/**
	 * A control with a linear knob.
	 */
	public CompositeValueControl(String name, Double min, Double max, Double value, Unit<?> unit,
			ControlsFactory controlsFactory, String... cssClasses) {
		this(name, min, max, value, unit, controlsFactory, KnobControl.SkinType.KNOB, KnobControl.ScaleType.LINEAR,
				cssClasses);
	}

	/**
	 * @param name            name shown above the controls
	 * @param min             smallest value
	 * @param max             largest value
	 * @param value           value to start with
	 * @param unit            unit of the value, may be null
	 * @param controlsFactory factory of the controls
	 * @param skinType        knob or slider
	 * @param scaleType       linear or logarithmic travel
	 * @param cssClasses      style classes of the container
	 */
	public CompositeValueControl(String name, Double min, Double max, Double value, Unit<?> unit,
			ControlsFactory controlsFactory, KnobControl.SkinType skinType, KnobControl.ScaleType scaleType,
			String... cssClasses) {
		super(name, value, cssClasses);
		knob = new KnobControl(min, max, value, skinType, scaleType);
		editorField = controlsFactory.createValueSpinner(min, max, value, unit);
		getChildren().addAll(knob, editorField);

		// Knob and spinner each feed the current value; the listener below passes it on to the
		// other control.
		knob.valueProperty().addListener((obs, o, n) -> setCurrentValue(n.doubleValue()));
		editorField.valueProperty().addListener((obs, o, n) -> {
			// A null spinner value is ignored, so the current value keeps its last number.
			if (n != null) {
				setCurrentValue(n);
			}
		});
		currentValueProperty().addListener((obs, o, n) -> {
			double v = n.doubleValue();
			// Writing back only on a difference ends the round trip from knob to current value and
			// back to knob.
			if (knob.getValue() != v) {
				knob.setValue(v);
			}
			// The null test must stay first: comparing a null Double with a double unboxes it and
			// throws. A null spinner value is overwritten with the current value.
			if (editorField.getValue() == null || editorField.getValue() != v) {
				editorField.getValueFactory().setValue(v);
			}
		});
	}

	public KnobControl getKnob() {
		return knob;
	}

	/**
	 * The spinner the value is typed in.
	 */
	public ValueSpinner getEditorField() {
		return editorField;
	}
}
