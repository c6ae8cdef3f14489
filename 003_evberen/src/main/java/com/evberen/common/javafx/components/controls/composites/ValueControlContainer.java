package com.evberen.common.javafx.components.controls.composites;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A named control of one numeric value: the name above, the editing controls below. The value is
 * {@link #currentValueProperty()}; subclasses keep their controls in step with it.
 */
public abstract class ValueControlContainer extends VBox {

	private final DoubleProperty currentValue = new SimpleDoubleProperty(this, "currentValue");
	private final Label nameLabel;

	/**
	 * @param name       name shown above the controls
	 * @param value      value to start with
	 * @param cssClasses style classes of the container
	 */
	protected ValueControlContainer(String name, double value, String... cssClasses) {
		// "value-control" always comes first, followed by the caller's classes.
		getStyleClass().add("value-control");
		getStyleClass().addAll(cssClasses);
		nameLabel = new Label(name);
		nameLabel.getStyleClass().addAll("title", "small-text");
		getChildren().add(nameLabel);
		// Set before any subclass listener exists; subclasses give their controls the start value
		// themselves.
		currentValue.set(value);
	}

	public DoubleProperty currentValueProperty() {
		return currentValue;
	}

	public double getCurrentValue() {
		return currentValue.get();
	}

	/**
	 * A null value is ignored and the current value stays as it was.
	 */
	public void setCurrentValue(Double value) {
		if (value != null) {
			currentValue.set(value);
		}
	}

	public String getName() {
		return nameLabel.getText();
	}
}
