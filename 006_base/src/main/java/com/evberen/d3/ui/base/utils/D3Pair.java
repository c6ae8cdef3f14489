package com.evberen.d3.ui.base.utils;

import javafx.util.Pair;

/**
 * A value with the label it is shown under (e.g. in a combo box): the key is the label, the value
 * the item. {@link #toString()} gives the label.
 *
 * @param <T> type of the value
 */
public class D3Pair<T> extends Pair<String, T> {

	private static final long serialVersionUID = 1L;

	public D3Pair(String label, T value) {
		super(label, value);
	}

	@Override
	public String toString() {
		// Combo boxes and lists without a cell factory show the label, not the value.
		return getKey();
	}
}
