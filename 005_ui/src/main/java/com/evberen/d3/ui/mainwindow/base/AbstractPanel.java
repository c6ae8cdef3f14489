/*
 * Builds a panel that a scroll pane fills completely. The scroll pane's content is a widget view
 * stretched to every edge and, if the subclass gives a close action class, a button bound to that
 * action at the top-right. Once the panel is in a scene, a MOUSE_MOVED filter on that scene
 * recomputes mouse transparency on each move: the panel takes mouse input only while the cursor is
 * over the close button, the vertical scroll bar or a descendant of the widget view. Subclasses
 * must call initControls. Until then the hover checks see null fields and treat them as misses.
 */
package com.evberen.d3.ui.mainwindow.base;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.widgets.WidgetView;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

/**
 * Panel with a scrollable widget view and an optional close button.
 *
 * The panel is mouse transparent except while the cursor is over its content, so mouse events
 * elsewhere reach the nodes underneath it.
 */
abstract public class AbstractPanel extends AnchorPane {
	/**
	 * Injected after construction, so these are null inside the constructor and usable from
	 * initControls on.
	 */
	@Inject protected Injector injector;
	@Inject private ControlsFactoryUIService controlsFactoryUIService;
	@Inject private ActionsRegistry actionsRegistry;
	@Inject protected UIModel uiModel;

	private WidgetView rootWidgetView;
	private ScrollPane scrollPane;
	private AnchorPane layout;
	private Button closeButton;
	private ScrollBar verticalScrollBar;
	/**
	 * The filter installed on the current scene, kept so it can be removed from exactly that scene
	 * when the panel moves.
	 */
	private EventHandler<MouseEvent> hoverFilter;

	public AbstractPanel() {
		sceneProperty().addListener((obs, oldScene, newScene) -> {
			// Detaching the filter from the old scene stops a scene the panel has left from still
			// driving its transparency; a move between scenes removes and then reinstalls.
			if (oldScene != null && hoverFilter != null) {
				oldScene.removeEventFilter(MouseEvent.MOUSE_MOVED, hoverFilter);
				hoverFilter = null;
			}
			if (newScene != null) {
				installHoverFilter(newScene);
			}
		});
	}

	protected WidgetView getRootWidgetView() {
		return rootWidgetView;
	}

	abstract protected Class<? extends AbstractD3Action> getCloseActionClass();

	protected void initControls() {
		scrollPane = new ScrollPane();
		scrollPane.setId("abstract-panel-scroll-pane");
		scrollPane.getStyleClass().add("slim-scroll-pane");
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFitToWidth(true);
		AnchorPane.setTopAnchor(scrollPane, 0.0);
		AnchorPane.setRightAnchor(scrollPane, 0.0);
		AnchorPane.setBottomAnchor(scrollPane, 0.0);
		AnchorPane.setLeftAnchor(scrollPane, 0.0);
		getChildren().add(scrollPane);

		layout = new AnchorPane();
		scrollPane.setContent(layout);

		rootWidgetView = new WidgetView(AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);
		layout.getChildren().add(rootWidgetView);
		AnchorPane.setTopAnchor(rootWidgetView, 0.0);
		AnchorPane.setRightAnchor(rootWidgetView, 0.0);
		AnchorPane.setBottomAnchor(rootWidgetView, 0.0);
		AnchorPane.setLeftAnchor(rootWidgetView, 0.0);

		// A null close action class means the panel is built without a close button, and the hover
		// check then skips it.
		if (getCloseActionClass() != null) {
			closeButton = controlsFactoryUIService.createButton();
			actionsRegistry.bindAction(closeButton, getCloseActionClass());
			layout.getChildren().add(closeButton);
			AnchorPane.setTopAnchor(closeButton, 1.0);
			AnchorPane.setRightAnchor(closeButton, 1.0);
		}

		// Starts out accepting input; the first mouse move in the scene sets the real value.
		setMouseTransparent(false);
	}

	private void installHoverFilter(Scene scene) {
		hoverFilter = event -> updateMouseTransparencyForCursor(event.getSceneX(), event.getSceneY());
		scene.addEventFilter(MouseEvent.MOUSE_MOVED, hoverFilter);
	}

	private void updateMouseTransparencyForCursor(double sceneX, double sceneY) {
		// A hidden or detached panel keeps whatever transparency it last had.
		if (!isVisible() || getParent() == null) {
			return;
		}

		boolean overContent = nodeContainsScenePoint(closeButton, sceneX, sceneY)
				|| nodeContainsScenePoint(getVerticalScrollBar(), sceneX, sceneY)
				|| descendantContainsScenePoint(rootWidgetView, sceneX, sceneY);
		boolean shouldBeTransparent = !overContent;
		// Writes the property only when the value changes, so most mouse moves set nothing.
		if (isMouseTransparent() != shouldBeTransparent) {
			setMouseTransparent(shouldBeTransparent);
		}
	}

	private ScrollBar getVerticalScrollBar() {
		// The skin creates the scroll bar, so the lookup waits until a skin exists. The first
		// vertical bar found is cached; until then this returns null, which counts as a miss.
		if (verticalScrollBar == null && scrollPane != null && scrollPane.getSkin() != null) {
			for (Node child : scrollPane.getChildrenUnmodifiable()) {
				if (child instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
					verticalScrollBar = bar;
					break;
				}
			}
		}
		return verticalScrollBar;
	}

	private static boolean nodeContainsScenePoint(Node node, double sceneX, double sceneY) {
		if (node == null || !node.isVisible()) {
			return false;
		}
		// Converts the scene point into the node's own coordinates before the shape test.
		return node.contains(node.sceneToLocal(sceneX, sceneY));
	}

	/**
	 * Tests only the root's children, not the root itself, so empty space in the stretched widget
	 * view stays transparent.
	 */
	private static boolean descendantContainsScenePoint(Node root, double sceneX, double sceneY) {
		if (!(root instanceof Parent parent) || !root.isVisible()) {
			return false;
		}

		for (Node child : parent.getChildrenUnmodifiable()) {
			if (nodeOrDescendantContainsScenePoint(child, sceneX, sceneY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search that stops at the first hit; an invisible node hides its whole subtree.
	 */
	private static boolean nodeOrDescendantContainsScenePoint(Node node, double sceneX, double sceneY) {
		if (node == null || !node.isVisible()) {
			return false;
		}
		if (node.contains(node.sceneToLocal(sceneX, sceneY))) {
			return true;
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				if (nodeOrDescendantContainsScenePoint(child, sceneX, sceneY)) {
					return true;
				}
			}
		}
		return false;
	}
}
