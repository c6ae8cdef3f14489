/*
 * Keeps its own list of CollapsibleDivider objects, one per gap between items, rebuilt whenever
 * the items change, and routes getDividers and the divider position getters and setters to that
 * list instead of the superclass's. Positions set before any divider exists are held back and
 * applied as dividers are created. Handle visibility is refreshed when the skin changes, after
 * each layout pass and when a divider's collapsed flag changes, by pairing the skin's divider
 * nodes with the dividers by index.
 */
package com.evberen.common.javafx.components.splitpane;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

/**
 * Split pane whose dividers are {@link CollapsibleDivider}s: a collapsed divider has no visible, draggable
 * handle (the pane beside it is usually collapsed to nothing by moving the divider position).
 */
public class CollapsibleSplitPane extends SplitPane {

	private final ObservableList<Divider> collapsibleDividers = FXCollections.observableArrayList();
	/**
	 * Read-only view handed out by getDividers; callers cannot add or remove dividers, but every
	 * setAll on the backing list shows through it.
	 */
	private final ObservableList<Divider> unmodifiableDividers = FXCollections.unmodifiableObservableList(collapsibleDividers);
	private double[] pendingPositions;

	public CollapsibleSplitPane() {
		this(new Node[0]);
	}

	public CollapsibleSplitPane(Node... items) {
		super();
		getStyleClass().add("collapsible-split-pane");
		// Registered before the items are added below, so the constructor's own items already
		// produce dividers.
		getItems().addListener((ListChangeListener<Node>) c -> rebuildDividers());
		getItems().addAll(items);
		skinProperty().addListener((obs, oldSkin, newSkin) -> updateHandles());
		// needsLayout turning false means a layout pass has just ended, when the skin may have
		// created new handle nodes that need hiding.
		needsLayoutProperty().addListener((obs, wasNeeded, isNeeded) -> {
			if (!isNeeded) {
				updateHandles();
			}
		});
	}

	@Override
	public ObservableList<Divider> getDividers() {
		return unmodifiableDividers;
	}

	@Override
	public void setDividerPosition(int dividerIndex, double position) {
		// An index at or past the divider count is ignored; a negative index fails in get.
		if (dividerIndex < collapsibleDividers.size()) {
			collapsibleDividers.get(dividerIndex).setPosition(position);
		}
	}

	@Override
	public void setDividerPositions(double... positions) {
		// With fewer than two items there is no divider yet, so the positions are copied and kept
		// for rebuildDividers.
		if (collapsibleDividers.isEmpty()) {
			pendingPositions = positions.clone();
			return;
		}
		for (int i = 0; i < positions.length && i < collapsibleDividers.size(); i++) {
			collapsibleDividers.get(i).setPosition(positions[i]);
		}
	}

	@Override
	public double[] getDividerPositions() {
		double[] result = new double[collapsibleDividers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = collapsibleDividers.get(i).getPosition();
		}
		return result;
	}

	/** Keeps one divider per gap between items, reusing the existing ones in order. */
	private void rebuildDividers() {
		int count = Math.max(0, getItems().size() - 1);
		List<Divider> result = new ArrayList<>(count);
		List<Divider> plain = super.getDividers();
		for (int i = 0; i < count; i++) {
			CollapsibleDivider divider;
			if (i < collapsibleDividers.size()) {
				divider = (CollapsibleDivider) collapsibleDividers.get(i);
			} else {
				divider = new CollapsibleDivider();
				// A new divider takes the pending position for its index, otherwise the superclass
				// divider's position at that index, otherwise its default.
				if (pendingPositions != null && i < pendingPositions.length) {
					divider.setPosition(pendingPositions[i]);
				} else if (i < plain.size()) {
					divider.setPosition(plain.get(i).getPosition());
				}
				// The listener is added only when a divider is created, so reused dividers never
				// get a second one.
				divider.collapsedProperty().addListener((obs, o, n) -> updateHandles());
			}
			result.add(divider);
		}
		// Pending positions are dropped only once each has had a divider. Example: positions (0.2,
		// 0.5, 0.8) set with no items; two items give one divider at 0.2 and the array stays,
		// since 3 > 1; only with four items does divider 2 take 0.8 and the array clear.
		if (count > 0 && pendingPositions != null && pendingPositions.length <= count) {
			pendingPositions = null;
		}
		collapsibleDividers.setAll(result);
	}

	/** Hides the handles of collapsed dividers; the skin adds them as children, in divider order. */
	private void updateHandles() {
		List<Node> handles = new ArrayList<>();
		for (Node child : getChildrenUnmodifiable()) {
			// Handles are recognised by style class and taken to come in divider order.
			if (child.getStyleClass().contains("split-pane-divider")) {
				handles.add(child);
			}
		}
		for (int i = 0; i < handles.size() && i < collapsibleDividers.size(); i++) {
			boolean collapsed = ((CollapsibleDivider) collapsibleDividers.get(i)).isCollapsed();
			Node handle = handles.get(i);
			handle.setVisible(!collapsed);
			// Mouse transparency keeps a hidden handle from being dragged.
			handle.setMouseTransparent(collapsed);
		}
	}

	/**
	 * A divider that can be collapsed (its handle hidden and not draggable).
	 */
	public static class CollapsibleDivider extends Divider {

		private final BooleanProperty collapsed = new SimpleBooleanProperty(this, "collapsed", false);

		public boolean isCollapsed() {
			return collapsed.get();
		}

		public void setCollapsed(boolean value) {
			collapsed.set(value);
		}

		public BooleanProperty collapsedProperty() {
			return collapsed;
		}
	}
}
