/*
 * Integer spinner whose value factory converts typed text by parsing it as a decimal, rounding and
 * clamping it to the factory's range, and falling back to the current value when the text cannot
 * be read. The accessors below read or change that same factory, so they require it to still be an
 * IntegerSpinnerValueFactory.
 */
package com.evberen.common.javafx.components.unitsspinner;

import javafx.beans.NamedArg;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Editable spinner of whole numbers. Typed text that is not a number leaves the value as it was;
 * numbers out of range are clamped.
 */
public class IntSpinner extends AbstractSpinner<Integer> {

	public IntSpinner() {
		this(0, Integer.MAX_VALUE, 0);
	}

	public IntSpinner(@NamedArg("min") int min, @NamedArg("max") int max) {
		this(min, max, min);
	}

	public IntSpinner(@NamedArg("min") int min, @NamedArg("max") int max, @NamedArg("initialValue") int initialValue) {
		// The initial value is clamped first, so (0, 10, 15) starts at 10.
		IntegerSpinnerValueFactory factory = new IntegerSpinnerValueFactory(min, max, Math.max(min, Math.min(max, initialValue)));
		factory.setConverter(new StringConverter<>() {
			@Override
			public String toString(Integer value) {
				return value == null ? "" : value.toString();
			}

			@Override
			public Integer fromString(String text) {
				try {
					// Parsing as a double lets decimals through: "12.5" rounds to 13, which
					// becomes 10 if the maximum is 10.
					int value = (int) Math.round(Double.parseDouble(text.trim()));
					return Math.max(factory.getMin(), Math.min(factory.getMax(), value));
				} catch (RuntimeException e) {
					// A NumberFormatException for non-numbers and a NullPointerException for null
					// text both keep the current value.
					return factory.getValue();
				}
			}
		});
		setValueFactory(factory);
		setEditable(true);
		revertEdit();
	}

	/**
	 * The value factory, when it is an {@link IntegerSpinnerValueFactory}, else null.
	 */
	public IntegerSpinnerValueFactory getIntegerValueFactory() {
		SpinnerValueFactory<Integer> factory = getValueFactory();
		return factory instanceof IntegerSpinnerValueFactory ? (IntegerSpinnerValueFactory) factory : null;
	}

	/**
	 * Needs an IntegerSpinnerValueFactory, since getIntegerValueFactory returns null for any other
	 * factory.
	 */
	public int getMinValue() {
		return getIntegerValueFactory().getMin();
	}

	public void setMinValue(int min) {
		getIntegerValueFactory().setMin(min);
	}

	public int getMaxValue() {
		return getIntegerValueFactory().getMax();
	}

	public void setMaxValue(int max) {
		getIntegerValueFactory().setMax(max);
	}

	public void setAmountToStepBy(int amountToStepBy) {
		getIntegerValueFactory().setAmountToStepBy(amountToStepBy);
	}
}
