package com.evberen.common.javafx.components.unitsspinner;

import javafx.collections.ObservableList;
import javafx.scene.control.SpinnerValueFactory.ListSpinnerValueFactory;

/**
 * Spinner stepping through the items of a list, starting at the first one. It is not editable.
 *
 * @param <T> item type
 */
public class ListSpinner<T> extends AbstractSpinner<T> {

	public ListSpinner(ObservableList<T> items) {
		ListSpinnerValueFactory<T> factory = new ListSpinnerValueFactory<>(items);
		// An empty list leaves the value unset.
		if (!items.isEmpty()) {
			factory.setValue(items.get(0));
		}
		setValueFactory(factory);
		revertEdit();
	}

	/**
	 * The items the spinner steps through.
	 */
	public ObservableList<T> getItems() {
		// This cast requires the factory to still be a ListSpinnerValueFactory; any other factory
		// throws ClassCastException here.
		return ((ListSpinnerValueFactory<T>) getValueFactory()).getItems();
	}
}
