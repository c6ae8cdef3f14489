package com.evberen.common.javafx.components.unitsspinner;

import java.util.Locale;

import javafx.util.StringConverter;

import tech.units.indriya.unit.Units;

/**
 * Value factory of frequencies in hertz. Values from 1000 Hz up are shown in kHz ("1.25 kHz").
 * Optionally, values below a threshold are shown as a label (e.g. "OUT" for a filter switched out of circuit);
 * typing the label sets the smallest value.
 */
public class HzValueFactory extends DoubleValueFactory {

	/**
	 * When the label is null, every value is shown as a number.
	 */
	private String outOfCircuitLabel;
	private double outOfCircuitThreshold;

	public HzValueFactory(double min, double max, double initialValue, double amountToStepBy) {
		super(min, max, initialValue, amountToStepBy);
		setUnit(Units.HERTZ);
		setConverter(new HzConverter());
	}

	/**
	 * Shows {@code label} for every value below {@code threshold}.
	 */
	public void setOutOfCircuitLabel(String label, double threshold) {
		this.outOfCircuitLabel = label;
		this.outOfCircuitThreshold = threshold;
		// Setting a label also switches the number format to at most two decimals.
		setFormat("#.##");
	}

	public String getOutOfCircuitLabel() {
		return outOfCircuitLabel;
	}

	private boolean isOutOfCircuit(double value) {
		// The comparison is strict, so a value equal to the threshold is shown as a number.
		return outOfCircuitLabel != null && value < outOfCircuitThreshold;
	}

	private class HzConverter extends StringConverter<Double> {

		@Override
		public String toString(Double value) {
			if (value == null) {
				return "";
			}
			if (isOutOfCircuit(value)) {
				return outOfCircuitLabel;
			}
			String unit = isUnitVisible() ? " Hz" : "";
			// For example, 1250 Hz becomes "1.25 kHz". With the unit hidden it becomes "1.25k", so
			// the factor of 1000 is still shown.
			if (value >= 1000.0) {
				return formatValue(value / 1000.0) + (isUnitVisible() ? " kHz" : "k");
			}
			return formatValue(value) + unit;
		}

		@Override
		public Double fromString(String text) {
			if (text == null) {
				// Null text keeps the current value.
				return getValue();
			}
			String trimmed = text.trim();
			// The label matches in any letter case and gives the minimum.
			if (outOfCircuitLabel != null && trimmed.equalsIgnoreCase(outOfCircuitLabel)) {
				return getMin();
			}
			Double number = parseNumber(trimmed);
			if (number == null) {
				return getValue();
			}
			// Only a trailing "k" or "khz" scales the number. For example, "1.5k" gives 1500,
			// while "1.5 Hz" stays 1.5.
			String rest = trimmed.toLowerCase(Locale.ROOT);
			if (rest.endsWith("k") || rest.endsWith("khz")) {
				number = number * 1000.0;
			}
			// Parsed numbers are clamped to [min, max].
			return Math.max(getMin(), Math.min(getMax(), number));
		}
	}
}
