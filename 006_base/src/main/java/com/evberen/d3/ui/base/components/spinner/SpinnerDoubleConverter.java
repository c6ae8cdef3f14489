/*
 * Formats Double spinner values as text with a DecimalFormat and parses edited text back into a
 * Double. The default pattern "0.##" keeps at most two decimals: 3.14159 becomes "3.14" and 2.0
 * becomes "2". Text that cannot be parsed is answered from the value factory's current value
 * instead of raising an error.
 */
package com.evberen.d3.ui.base.components.spinner;

import com.evberen.common.utils.LocaleSafeNumbers;

import java.text.DecimalFormat;

import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Converts Double values to String and vice versa for the {@link javafx.scene.control.Spinner} (typically in case of
 * manual edits)
 */
public class SpinnerDoubleConverter extends StringConverter<Double> {

    private SpinnerValueFactory<Double> valueFactory;
    private DecimalFormat decimalFormat;

    // ------------------------------------------------------------------------------------------------ constructor(s)

    public SpinnerDoubleConverter(SpinnerValueFactory<Double> spinnerValueFactory) {
        decimalFormat = new DecimalFormat("0.##");
        valueFactory = spinnerValueFactory;
    }

    // ----------------------------------------------------------------------------------------------- public methods

    public void setDecimalFormat(String format) {
        // Replaces the pattern used by later toString calls. An invalid pattern makes the
        // DecimalFormat constructor throw IllegalArgumentException.
        decimalFormat = new DecimalFormat(format);
    }

    @Override
    public String toString(Double value) {
        return decimalFormat.format(value);
    }

    @Override
    public Double fromString(String string) {
        try {
            return LocaleSafeNumbers.parseDouble(string);
        } catch (NumberFormatException e) {
            // A parse failure yields the factory's current value plus 0.000001 rather than
            // propagating the exception.
            return valueFactory.getValue() + 0.000001d;
        }
    }
}
