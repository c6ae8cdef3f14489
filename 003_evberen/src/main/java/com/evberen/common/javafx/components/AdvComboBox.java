package com.evberen.common.javafx.components;

import java.util.List;
import java.util.Locale;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

/**
 * Combo box that selects items by typing: typed letters (within a second of each other) select the next item whose
 * text starts with them.
 *
 * @param <T> item type
 */
public class AdvComboBox<T> extends ComboBox<T> {

	private static final Duration TYPE_AHEAD_TIMEOUT = Duration.seconds(1);

	private final StringBuilder typed = new StringBuilder();
	private long lastKeyTime;

	public AdvComboBox() {
		addEventHandler(KeyEvent.KEY_TYPED, this::typeAhead);
	}

	private void typeAhead(KeyEvent event) {
		// An editable box keeps typed keys for its text field, and control characters such as
		// backspace or enter never extend the prefix.
		if (isEditable() || event.getCharacter().isEmpty() || Character.isISOControl(event.getCharacter().charAt(0))) {
			return;
		}
		long now = System.currentTimeMillis();
		// A pause longer than the timeout starts a new prefix.
		if (now - lastKeyTime > TYPE_AHEAD_TIMEOUT.toMillis()) {
			typed.setLength(0);
		}
		lastKeyTime = now;
		typed.append(event.getCharacter().toLowerCase(Locale.ROOT));

		List<T> items = getItems();
		// With nothing selected (index -1) the search counts from item 0.
		int start = Math.max(0, getSelectionModel().getSelectedIndex());
		// Each item is tried at most once, wrapping at the end; an empty list or no match leaves
		// the event unconsumed.
		for (int i = 0; i < items.size(); i++) {
			// a single letter moves on from the current item, more letters refine it
			int index = (start + i + (typed.length() == 1 ? 1 : 0)) % items.size();
			if (textOf(items.get(index)).startsWith(typed.toString())) {
				getSelectionModel().select(index);
				event.consume();
				return;
			}
		}
	}

	private String textOf(T item) {
		String text = getConverter() != null ? getConverter().toString(item) : String.valueOf(item);
		// A null text never matches a typed prefix.
		return text == null ? "" : text.toLowerCase(Locale.ROOT);
	}
}
