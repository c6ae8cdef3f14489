package com.evberen.common.javafx.components.controls.utils;

import com.evberen.common.javafx.components.AdvComboBox;
import com.evberen.common.javafx.components.controls.ValueSpinner;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

import javax.measure.Unit;

/**
 * Creates the controls of the component library with their common style.
 */
public class ControlsFactory {

	/**
	 * A combo box of the items with {@code value} selected; {@code buttonCell} shows the selected item.
	 */
	public <T> ComboBox<T> createComboBox(ObservableList<T> items, T value, ListCell<T> buttonCell) {
		ComboBox<T> result = new AdvComboBox<>();
		result.setItems(items);
		// Without a button cell the combo box keeps its default one.
		if (buttonCell != null) {
			result.setButtonCell(buttonCell);
		}
		// Items are set first, so the selection is made among them.
		result.getSelectionModel().select(value);
		result.getStyleClass().add("small-combo-box");
		return result;
	}

	/**
	 * An editable spinner of a value in its unit.
	 */
	public ValueSpinner createValueSpinner(double min, double max, double value, Unit<?> unit) {
		ValueSpinner result = new ValueSpinner(min, max, value, unit);
		// Every spinner from this factory gets both style classes.
		result.getStyleClass().addAll("buttonless-spinner", "small-spinner");
		return result;
	}
}
