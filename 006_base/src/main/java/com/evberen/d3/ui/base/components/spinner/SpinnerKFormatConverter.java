/*
 * Converts spinner values to and from a short "K" notation. Values of 1000 and above are written
 * as thousands, then "K", then the remainder's digits with trailing zeros removed. Smaller values
 * use up to two decimals. Parsing undoes this, and unparsable text yields the current spinner
 * value plus a tiny offset.
 */
package com.evberen.d3.ui.base.components.spinner;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

public class SpinnerKFormatConverter extends StringConverter<Double> {

    private SpinnerValueFactory<Double> valueFactory;

    public SpinnerKFormatConverter(SpinnerValueFactory<Double> spinnerValueFactory) {
        this.valueFactory = spinnerValueFactory;
    }

    @Override
    public String toString(Double value) {
        if (value >= 1000) {
            // Only whole units survive, e.g. 1500 gives "1K5", 2000 gives "2K" and 1234.5 gives
            // "1K234".
            int pre = (int)(value / 1000.0);
            String post = String.format("%03d", (int)(value % 1000));
            while (post.endsWith("0")) {
                post = post.substring(0, post.length() - 1);
            }
            return pre + "K" + post;
        } else {
            NumberFormat nf = new DecimalFormat("0.##");
            return nf.format(value);
        }
    }

    @Override
    public Double fromString(String string) {
        try {
            String s = string.trim();
            int k = s.indexOf('K');
            if (k >= 0) {
                // "1K5" becomes "1.5" and then 1500, and "2K" becomes "2." and then 2000. Only an
                // uppercase K is recognised.
                return new BigDecimal(s.substring(0, k) + "." + s.substring(k + 1)).movePointRight(3).doubleValue();
            }
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            // Any unparsable text, including a lowercase "k" form, lands here.
            return valueFactory.getValue() + 0.000001;
        }
    }

}
