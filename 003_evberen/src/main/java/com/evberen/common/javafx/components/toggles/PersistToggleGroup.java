/*
 * Adds a mouse filter and a key filter to each toggle that is a Node when it joins the group and
 * removes them when it leaves. The filters consume presses, releases and clicks, and Space or
 * Enter keys, aimed at a toggle that is already selected, so it never deselects itself.
 */
package com.evberen.common.javafx.components.toggles;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Toggle group in which the selected toggle stays selected when it is clicked again, so that once a toggle is
 * selected, one always is (like radio buttons, but for toggle buttons).
 */
public class PersistToggleGroup extends ToggleGroup {

	/**
	 * Both filters are held in fields so removeEventFilter gets the same instances that were
	 * added.
	 */
	private final EventHandler<MouseEvent> mouseFilter = this::consumeOnSelected;
	private final EventHandler<KeyEvent> keyFilter = e -> {
		if (e.getCode() == KeyCode.SPACE || e.getCode() == KeyCode.ENTER) {
			consumeOnSelected(e);
		}
	};

	public PersistToggleGroup() {
		getToggles().addListener((ListChangeListener<Toggle>) change -> {
			while (change.next()) {
				for (Toggle toggle : change.getRemoved()) {
					if (toggle instanceof Node) {
						((Node) toggle).removeEventFilter(MouseEvent.ANY, mouseFilter);
						((Node) toggle).removeEventFilter(KeyEvent.ANY, keyFilter);
					}
				}
				for (Toggle toggle : change.getAddedSubList()) {
					if (toggle instanceof Node) {
						((Node) toggle).addEventFilter(MouseEvent.ANY, mouseFilter);
						((Node) toggle).addEventFilter(KeyEvent.ANY, keyFilter);
					}
				}
			}
		});
	}

	private void consumeOnSelected(Event event) {
		Object source = event.getSource();
		// The source is the toggle node the filter sits on; its selection is read at event time,
		// so an unselected toggle gets the event and is selected normally.
		if (source instanceof Toggle && ((Toggle) source).isSelected()
				&& (event.getEventType() == MouseEvent.MOUSE_PRESSED || event.getEventType() == MouseEvent.MOUSE_RELEASED
						|| event.getEventType() == MouseEvent.MOUSE_CLICKED || event instanceof KeyEvent)) {
			event.consume();
		}
	}
}
