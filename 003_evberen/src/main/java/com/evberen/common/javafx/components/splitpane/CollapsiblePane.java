package com.evberen.common.javafx.components.splitpane;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * A pane in a {@link CollapsibleSplitPane} that can be collapsed: its content is hidden and it can shrink to
 * nothing. While it is transiting (its divider is being animated) the content shows but does not hold the
 * pane's minimum size.
 */
public class CollapsiblePane extends StackPane {

	private static final PseudoClass COLLAPSED = PseudoClass.getPseudoClass("collapsed");
	private static final PseudoClass TRANSITING = PseudoClass.getPseudoClass("transiting");

	private final BooleanProperty collapsed = new SimpleBooleanProperty(this, "collapsed", false) {
		@Override
		protected void invalidated() {
			// Setting collapsed directly, not through setCollapsed, also ends a transition, so the
			// content hides at once.
			if (get()) {
				transiting.set(false);
			}
			update();
		}
	};

	private final BooleanProperty transiting = new SimpleBooleanProperty(this, "transiting", false) {
		@Override
		protected void invalidated() {
			update();
		}
	};

	public CollapsiblePane() {
		getStyleClass().add("collapsible-pane");
	}

	public CollapsiblePane(Node... children) {
		this();
		getChildren().addAll(children);
	}

	public boolean isCollapsed() {
		return collapsed.get();
	}

	/**
	 * Collapses or expands the pane; both end a transition.
	 */
	public void setCollapsed(boolean value) {
		// Cleared first so that the update triggered by collapsed sees the final state. The update
		// also runs when value is unchanged.
		transiting.set(false);
		collapsed.set(value);
	}

	public BooleanProperty collapsedProperty() {
		return collapsed;
	}

	public boolean isTransiting() {
		return transiting.get();
	}

	public void setTransiting(boolean value) {
		transiting.set(value);
	}

	public BooleanProperty transitingProperty() {
		return transiting;
	}

	private void update() {
		// While transiting, the content stays visible even when the pane is marked collapsed.
		boolean isCollapsed = collapsed.get() && !transiting.get();
		for (Node child : getChildren()) {
			child.setVisible(!isCollapsed);
		}
		// A minimum size of 0 lets the divider animation shrink the pane below its content's
		// minimum; USE_COMPUTED_SIZE gives that minimum back.
		boolean free = isCollapsed || transiting.get();
		setMinWidth(free ? 0 : USE_COMPUTED_SIZE);
		setMinHeight(free ? 0 : USE_COMPUTED_SIZE);
		// The pseudo class follows the flag even during a transition, unlike the visibility.
		pseudoClassStateChanged(COLLAPSED, collapsed.get());
		pseudoClassStateChanged(TRANSITING, transiting.get());
	}
}
