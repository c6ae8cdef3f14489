package com.evberen.common.javafx.components.unitsspinner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

import javax.measure.Unit;

/**
 * Value factory of double values shown with a unit. The value (the model value) is kept within
 * min..max and changed by {@code amountToStepBy} per step, both in model units. Subclasses may show
 * the value in another unit by overriding {@link #convertToDisplayValue(double)} and
 * {@link #convertToModelValue(double)}.
 */
public class DoubleValueFactory extends SpinnerValueFactory<Double> {

	/**
	 * At most two decimals and no trailing zeros: 2.456 shows as "2.46" and 3.0 as "3".
	 */
	private static final String DEFAULT_FORMAT = "#.##";

	private double min;
	private double max;
	private double amountToStepBy;
	/**
	 * Locale.ROOT symbols make '.' the decimal separator in every locale.
	 */
	private DecimalFormat format = createFormat(DEFAULT_FORMAT);
	private final ObjectProperty<Unit<?>> unit = new SimpleObjectProperty<>(this, "unit");
	private String unitLabel = "";
	private final BooleanProperty unitVisible = new SimpleBooleanProperty(this, "unitVisible", true);
	/**
	 * Only the change of this counter matters, not its value.
	 */
	private final ReadOnlyIntegerWrapper displayRevision = new ReadOnlyIntegerWrapper(this, "displayRevision", 0);

	public DoubleValueFactory(double min, double max, double initialValue, double amountToStepBy) {
		this.min = min;
		this.max = max;
		this.amountToStepBy = amountToStepBy;
		setConverter(new UnitsConverter());
		// Keeps the value non-null and inside min..max even when it is set directly. The
		// correcting setValue fires the listener again, this time with a valid value.
		valueProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue == null) {
				setValue(oldValue);
			} else if (newValue < this.min || newValue > this.max) {
				setValue(clamp(newValue));
			}
		});
		unit.addListener((obs, o, n) -> refreshText());
		unitVisible.addListener((obs, o, n) -> refreshText());
		// The initial value is clamped too: min 0, max 10 and initial 15 give 10.
		setValue(clamp(initialValue));
	}

	public DoubleValueFactory(double min, double max, double initialValue) {
		this(min, max, initialValue, 1.0);
	}

	@Override
	public void decrement(int steps) {
		// A step past a bound stops at the bound: value 9.5, step 1, max 10 and increment(2) give
		// 10.
		setValue(clamp(currentValue() - steps * amountToStepBy));
	}

	@Override
	public void increment(int steps) {
		setValue(clamp(currentValue() + steps * amountToStepBy));
	}

	/**
	 * Converts a model value into the value shown; the identity here.
	 */
	protected double convertToDisplayValue(double modelValue) {
		return modelValue;
	}

	/**
	 * Converts a shown value into the model value; the identity here.
	 */
	protected double convertToModelValue(double displayValue) {
		return displayValue;
	}

	/**
	 * Text shown for a model value, without the unit.
	 */
	protected String formatValue(double modelValue) {
		return format.format(convertToDisplayValue(modelValue));
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		// min is not checked against max. If min is above max, clamp always returns min.
		this.min = min;
		setValue(clamp(currentValue()));
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
		setValue(clamp(currentValue()));
	}

	public double getAmountToStepBy() {
		return amountToStepBy;
	}

	public void setAmountToStepBy(double amountToStepBy) {
		this.amountToStepBy = amountToStepBy;
	}

	/**
	 * Sets the number pattern of {@link DecimalFormat}, e.g. "#.#" or "0.0".
	 */
	public void setFormat(String pattern) {
		this.format = createFormat(pattern);
		refreshText();
	}

	public Unit<?> getUnit() {
		return unit.get();
	}

	public void setUnit(Unit<?> unit) {
		// The label is set before the unit, so the refresh fired by the unit listener already sees
		// the new label.
		this.unitLabel = unit == null ? "" : unitLabel(unit);
		this.unit.set(unit);
	}

	public ObjectProperty<Unit<?>> unitProperty() {
		return unit;
	}

	/**
	 * Sets the text shown after the value, for units that have no {@link Unit} object.
	 */
	public void setUnitLabel(String unitLabel) {
		// Leaves the unit as it is; a later setUnit replaces this label.
		this.unitLabel = unitLabel == null ? "" : unitLabel;
		refreshText();
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public boolean isUnitVisible() {
		return unitVisible.get();
	}

	public void setUnitVisible(boolean visible) {
		unitVisible.set(visible);
	}

	public BooleanProperty unitVisibleProperty() {
		return unitVisible;
	}

	/**
	 * The text shown after values of a unit ("°" for degrees).
	 */
	public static String unitLabel(Unit<?> unit) {
		String text = unit.toString();
		// The unit text "deg" is shown as the degree sign.
		return "deg".equals(text) ? "°" : text;
	}

	/**
	 * Parses the leading number of a text, ignoring a unit after it.
	 *
	 * @return the number, or null when the text does not start with one
	 */
	protected Double parseNumber(String text) {
		if (text == null) {
			return null;
		}
		// A comma is read as the decimal point, so "2,5 dB" gives 2.5, but "1,000" gives 1.0. A
		// leading "+" is dropped.
		String trimmed = text.trim().replace(',', '.');
		if (trimmed.startsWith("+")) {
			trimmed = trimmed.substring(1);
		}
		ParsePosition position = new ParsePosition(0);
		// Parsing stops at the first character that is not part of a number: "12.5 Hz" gives 12.5,
		// and "Hz" gives null.
		Number number = createFormat("#.#").parse(trimmed, position);
		return number == null ? null : number.doubleValue();
	}

	private double currentValue() {
		Double value = getValue();
		// With no value yet, 0 is clamped into range: min 5 and max 10 give 5.
		return value == null ? Math.max(min, Math.min(max, 0.0)) : value;
	}

	private double clamp(double value) {
		return Math.max(min, Math.min(max, value));
	}

	/** Tells the spinner to show the value again after a change of unit or format. */
	private void refreshText() {
		displayRevision.set(displayRevision.get() + 1);
	}

	/**
	 * Counts the changes of the way values are shown (unit, format); a spinner listens to it to redraw its text.
	 */
	public ReadOnlyIntegerProperty displayRevisionProperty() {
		return displayRevision.getReadOnlyProperty();
	}

	private static DecimalFormat createFormat(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	private class UnitsConverter extends StringConverter<Double> {

		@Override
		public String toString(Double value) {
			if (value == null) {
				return "";
			}
			String text = formatValue(value);
			// No unit is shown when it is hidden or its label is empty.
			if (isUnitVisible() && !unitLabel.isEmpty()) {
				text = text + " " + unitLabel;
			}
			return text;
		}

		@Override
		public Double fromString(String text) {
			Double number = parseNumber(text);
			if (number == null) {
				// Text that does not start with a number keeps the current value.
				return getValue();
			}
			// The typed number is in display units, so it is converted to the model unit before
			// clamping: "25" with max 20 gives 20.
			return clamp(convertToModelValue(number));
		}
	}
}
