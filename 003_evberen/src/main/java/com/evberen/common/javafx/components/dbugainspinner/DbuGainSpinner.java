package com.evberen.common.javafx.components.dbugainspinner;

import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.units.DbUnits;

import javafx.beans.NamedArg;

/**
 * Spinner of an input gain. The value is always in dBu; it can be shown and typed in dBu, dBV or VU
 * ({@link #setUnit(javax.measure.Unit)}).
 */
public class DbuGainSpinner extends UnitsSpinner {

	public DbuGainSpinner(@NamedArg("min") double min, @NamedArg("max") double max) {
		DbuValueFactory factory = new DbuValueFactory(min, max);
		factory.setFormat("0.0");
		factory.setUnit(DbUnits.DBU);
		setValueFactory(factory);
		revertEdit();
	}

	/** Shows dBu values in the chosen level unit. */
	private static class DbuValueFactory extends DoubleValueFactory {

		DbuValueFactory(double min, double max) {
			// Starts at 0 dBu clamped into [min, max] with a step of 1 dB. For example, min 6 and
			// max 20 start at 6; min -20 and max -3 start at -3.
			super(min, max, Math.max(min, Math.min(max, 0.0)), 1.0);
		}

		@Override
		protected double convertToDisplayValue(double modelValue) {
			// Converts the stored dBu value to the shown unit. It must stay the inverse of
			// convertToModelValue, or a value would drift with each edit.
			return DbUnits.fromDbu(getUnit(), modelValue);
		}

		@Override
		protected double convertToModelValue(double displayValue) {
			return DbUnits.toDbu(getUnit(), displayValue);
		}
	}
}
