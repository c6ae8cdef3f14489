package com.evberen.common.javafx.components.controls;

import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.javafx.components.unitsspinner.HzValueFactory;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;

import javax.measure.Unit;

import tech.units.indriya.unit.Units;

/**
 * Editable spinner of a parameter value in its unit. Frequencies use a {@link HzValueFactory}
 * (kHz display); the step is a hundredth of the range.
 */
public class ValueSpinner extends UnitsSpinner {

	/**
	 * @param min   smallest value
	 * @param max   largest value
	 * @param value value shown first
	 * @param unit  unit of the value, may be null
	 */
	public ValueSpinner(double min, double max, double value, Unit<?> unit) {
		double step = stepFor(min, max);
		DoubleValueFactory factory = Units.HERTZ.equals(unit)
				? new HzValueFactory(min, max, value, step)
				: new DoubleValueFactory(min, max, value, step);
		// The Hz factory handles its own unit for kHz display, so a unit is set only for the other
		// factory.
		if (unit != null && !Units.HERTZ.equals(unit)) {
			factory.setUnit(unit);
		}
		setValueFactory(factory);
		getStyleClass().add("value-spinner");
		setEditable(true);
		revertEdit();
	}

	/** A round step of about a hundredth of the range (0.1, 0.5, 1, 5, 10 ...). */
	private static double stepFor(double min, double max) {
		double range = Math.abs(max - min);
		// A zero, infinite or NaN range falls back to a step of 1.
		if (range == 0.0 || !Double.isFinite(range)) {
			return 1.0;
		}
		double raw = range / 100.0;
		double magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)));
		// E.g. a range of 300 gives raw 3 and step 1, a range of 700 gives raw 7 and step 5, and a
		// range of 20000 gives raw 200 and step 100.
		return raw / magnitude < 5.0 ? magnitude : 5.0 * magnitude;
	}
}
