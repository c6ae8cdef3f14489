package com.evberen.common.javafx.eventhandlers;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Keeps one of a set of target nodes selected: a click on a target gives it the selected style class and
 * takes it from the others; the target under the mouse has the highlighted style class.
 *
 * @param <T> type of the target nodes
 */
public class ToggleStyleClassOnClick<T extends Node> implements EventHandler<MouseEvent> {

	private final String selectedStyleClass;
	private final String highlightedStyleClass;
	private final List<T> targets = new ArrayList<>();
	private T selected;

	/**
	 * The handlers are kept in fields so that clear() can remove the same instances; a new lambda
	 * would not match.
	 */
	private final EventHandler<MouseEvent> enteredHandler = e -> addClass((Node) e.getSource(), getHighlightedStyleClass());
	/**
	 * remove(Object) takes only the first occurrence; addClass keeps the class from being added
	 * twice.
	 */
	private final EventHandler<MouseEvent> exitedHandler = e -> ((Node) e.getSource()).getStyleClass().remove(getHighlightedStyleClass());

	public ToggleStyleClassOnClick(String selectedStyleClass, String highlightedStyleClass) {
		this.selectedStyleClass = selectedStyleClass;
		this.highlightedStyleClass = highlightedStyleClass;
	}

	/**
	 * Makes the node one of the targets: clicks on it select it.
	 */
	public void addTarget(T target) {
		targets.add(target);
		target.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
		target.addEventHandler(MouseEvent.MOUSE_ENTERED, enteredHandler);
		target.addEventHandler(MouseEvent.MOUSE_EXITED, exitedHandler);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MouseEvent event) {
		Object source = event.getSource();
		// The source is the node this handler was added to; only registered targets select.
		if (targets.contains(source)) {
			select((T) source);
		}
	}

	/**
	 * Selects the target and deselects the one selected before.
	 */
	public void select(T target) {
		// select(null) clears the selection. Selecting the current target again removes and
		// re-adds the class, so it stays selected.
		if (selected != null) {
			selected.getStyleClass().remove(selectedStyleClass);
		}
		selected = target;
		if (target != null) {
			addClass(target, selectedStyleClass);
		}
	}

	public T getSelected() {
		return selected;
	}

	/**
	 * Forgets all targets and the selection, and takes the style classes away from them.
	 */
	public void clear() {
		for (T target : targets) {
			target.removeEventHandler(MouseEvent.MOUSE_CLICKED, this);
			target.removeEventHandler(MouseEvent.MOUSE_ENTERED, enteredHandler);
			target.removeEventHandler(MouseEvent.MOUSE_EXITED, exitedHandler);
			// removeAll takes every occurrence of both classes.
			target.getStyleClass().removeAll(selectedStyleClass, highlightedStyleClass);
		}
		targets.clear();
		// After this, the handler can be reused with new targets.
		selected = null;
	}

	private String getHighlightedStyleClass() {
		return highlightedStyleClass;
	}

	private static void addClass(Node node, String styleClass) {
		if (!node.getStyleClass().contains(styleClass)) {
			node.getStyleClass().add(styleClass);
		}
	}
}
