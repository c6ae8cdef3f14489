package com.evberen.common.javafx.components.sliders;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.controlsfx.control.RangeSlider;

/**
 * Range slider on a logarithmic scale, e.g. for frequencies from 20 Hz to 20 kHz. The slider values
 * ({@link #lowValueProperty()}, {@link #highValueProperty()}) are the base-10 logarithms; the "log value"
 * accessors give and take the real values.
 */
public class LogRangeSlider extends RangeSlider {

	private final ReadOnlyBooleanWrapper dragInProgress = new ReadOnlyBooleanWrapper(this, "dragInProgress", false);

	/**
	 * A slider over min..max, with the whole range selected.
	 *
	 * @param min smallest value, greater than 0
	 * @param max largest value
	 */
	public LogRangeSlider(double min, double max) {
		// The slider works in log10 units: min 20 and max 20000 give a range of about 1.30 to
		// 4.30. min must be above 0, because log10(0) is -Infinity and a negative value gives NaN.
		super(Math.log10(min), Math.log10(max), Math.log10(min), Math.log10(max));
		getStyleClass().add("log-range-slider");
		// True while either value is changing.
		dragInProgress.bind(Bindings.or(lowValueChangingProperty(), highValueChangingProperty()));
	}

	/**
	 * True while the user drags a thumb or the range bar.
	 */
	public ReadOnlyBooleanProperty dragInProgressProperty() {
		return dragInProgress.getReadOnlyProperty();
	}

	public boolean isDragInProgress() {
		return dragInProgress.get();
	}

	public double getLowLogValue() {
		// 10^value reverses the log: a slider value of 3.0 gives 1000.
		return Math.pow(10.0, getLowValue());
	}

	public void setLowLogValue(double value) {
		// value must be greater than 0, as in the constructor.
		setLowValue(Math.log10(value));
	}

	public double getHighLogValue() {
		return Math.pow(10.0, getHighValue());
	}

	public void setHighLogValue(double value) {
		setHighValue(Math.log10(value));
	}

	public double getMinLogValue() {
		return Math.pow(10.0, getMin());
	}

	public double getMaxLogValue() {
		return Math.pow(10.0, getMax());
	}
}
