package com.evberen.common.javafx.components.unitsspinner;

import javafx.beans.InvalidationListener;
import javafx.beans.NamedArg;
import javafx.scene.control.SpinnerValueFactory;

import javax.measure.Unit;

import tech.units.indriya.format.SimpleUnitFormat;

/**
 * Spinner of double values in a unit, e.g. "12.5 m". It is editable: typed text is parsed (a unit
 * after the number is ignored) and committed on Enter or when the focus leaves. It works with a
 * {@link DoubleValueFactory}.
 */
public class UnitsSpinner extends AbstractSpinner<Double> {

	/** Unit of the spinner, given to value factories set without one. */
	private Unit<?> spinnerUnit;
	/**
	 * Holds the unit string only when SimpleUnitFormat could not parse it; empty otherwise.
	 */
	private String spinnerUnitLabel = "";

	/**
	 * Refreshes the shown text when the factory's display changes, but not while an edit is in
	 * progress, so text being typed is not replaced.
	 */
	private final InvalidationListener displayListener = o -> {
		if (!isEditInProgress()) {
			revertEdit();
		}
	};

	/**
	 * A spinner without a unit from -1000 to 1000; subclasses and FXML set their own value factory.
	 */
	public UnitsSpinner() {
		this("", -1000.0, 1000.0);
	}

	/**
	 * @param unitsString unit symbol as {@link SimpleUnitFormat} writes it, e.g. "m", "Hz", "dB", "ms", "deg"
	 * @param min         smallest value
	 * @param max         largest value
	 */
	public UnitsSpinner(@NamedArg("units") String unitsString, @NamedArg("min") double min,
			@NamedArg("max") double max) {
		// The start value 0 is clamped into range. For example, min 20 and max 200 start at 20.
		this(unitsString, min, max, Math.max(min, Math.min(max, 0.0)), 1.0);
	}

	/**
	 * @param unitsString    unit symbol as {@link SimpleUnitFormat} writes it
	 * @param min            smallest value
	 * @param max            largest value
	 * @param initialValue   value shown first
	 * @param amountToStepBy change per arrow click
	 */
	public UnitsSpinner(@NamedArg("units") String unitsString, @NamedArg("min") double min,
			@NamedArg("max") double max, @NamedArg("initialValue") double initialValue,
			@NamedArg("amountToStepBy") double amountToStepBy) {
		setEditable(true);
		// This listener is added before the first setValueFactory, so that the first factory also
		// gets the unit and the display listener.
		valueFactoryProperty().addListener((obs, oldFactory, newFactory) -> {
			// The replaced factory must stop triggering refreshes of this spinner.
			if (oldFactory instanceof DoubleValueFactory) {
				((DoubleValueFactory) oldFactory).displayRevisionProperty().removeListener(displayListener);
			}
			if (newFactory instanceof DoubleValueFactory) {
				DoubleValueFactory doubleFactory = (DoubleValueFactory) newFactory;
				// A factory that brings its own unit keeps it; for example, HzValueFactory sets
				// hertz in its constructor.
				if (doubleFactory.getUnit() == null && doubleFactory.getUnitLabel().isEmpty()) {
					applySpinnerUnit(doubleFactory);
				}
				doubleFactory.displayRevisionProperty().addListener(displayListener);
			}
		});
		// The unit must be parsed before the factory is set, because the listener applies it then.
		parseUnit(unitsString);
		DoubleValueFactory factory = new DoubleValueFactory(min, max, initialValue, amountToStepBy);
		setValueFactory(factory);
		revertEdit();
	}

	/**
	 * The value factory, when it is a {@link DoubleValueFactory}, else null.
	 */
	public DoubleValueFactory getDoubleValueFactory() {
		SpinnerValueFactory<Double> factory = getValueFactory();
		return factory instanceof DoubleValueFactory ? (DoubleValueFactory) factory : null;
	}

	public void setAmountToStepBy(double amountToStepBy) {
		DoubleValueFactory factory = getDoubleValueFactory();
		if (factory != null) {
			factory.setAmountToStepBy(amountToStepBy);
		}
	}

	public double getMinValue() {
		DoubleValueFactory factory = getDoubleValueFactory();
		// Without a DoubleValueFactory, the widest double range is reported and the setters do
		// nothing.
		return factory == null ? -Double.MAX_VALUE : factory.getMin();
	}

	public void setMinValue(double min) {
		DoubleValueFactory factory = getDoubleValueFactory();
		if (factory != null) {
			factory.setMin(min);
		}
	}

	public double getMaxValue() {
		DoubleValueFactory factory = getDoubleValueFactory();
		return factory == null ? Double.MAX_VALUE : factory.getMax();
	}

	public void setMaxValue(double max) {
		DoubleValueFactory factory = getDoubleValueFactory();
		if (factory != null) {
			factory.setMax(max);
		}
	}

	/**
	 * Sets the unit the values are shown in.
	 */
	public void setUnit(Unit<?> unit) {
		DoubleValueFactory factory = getDoubleValueFactory();
		if (factory != null) {
			factory.setUnit(unit);
		}
	}

	public Unit<?> getUnit() {
		DoubleValueFactory factory = getDoubleValueFactory();
		return factory == null ? null : factory.getUnit();
	}

	/**
	 * Shows or hides the unit after the value.
	 */
	public void setUnitVisible(boolean visible) {
		DoubleValueFactory factory = getDoubleValueFactory();
		if (factory != null) {
			factory.setUnitVisible(visible);
		}
	}

	/** Parses the unit string; a string the unit format does not know is shown as it is. */
	private void parseUnit(String unitsString) {
		// A null or empty string leaves both unit and label unset.
		if (unitsString == null || unitsString.isEmpty()) {
			return;
		}
		try {
			// Unknown symbols throw here and are kept as a plain label instead.
			spinnerUnit = SimpleUnitFormat.getInstance().parse(unitsString);
		} catch (RuntimeException e) {
			spinnerUnitLabel = unitsString;
		}
	}

	private void applySpinnerUnit(DoubleValueFactory factory) {
		// A parsed unit wins over the label; parseUnit sets at most one of them.
		if (spinnerUnit != null) {
			factory.setUnit(spinnerUnit);
		} else if (!spinnerUnitLabel.isEmpty()) {
			factory.setUnitLabel(spinnerUnitLabel);
		}
	}
}
