/*
 * Stacks widgets in a vertical column inside a header pane whose header is hidden. The
 * constructor's display styles pick the column: DEFAULT gives a vertical SplitPane, and anything
 * else gives a VBox. The observable widgets list drives the pane: a listener copies each addition
 * or removal into it and then reapplies grow hints. addWidget and removeWidget go through that
 * list and add the lifecycle calls.
 */
package com.evberen.d3.ui.base.components.widgets;

import com.google.common.base.Preconditions;
import com.evberen.common.javafx.components.HeaderPane;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.WidgetContainer;

import java.util.Arrays;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * FXML child elements go straight into the widgets list. That places them in the content pane but,
 * unlike addWidget, does not call initialise.
 */
@DefaultProperty(value = "widgets")
public class WidgetView extends HeaderPane implements WidgetContainer {

	private final ObservableList<AbstractWidget> widgets;
	private Region contentPane;

	public WidgetView(AbstractWidget.WidgetDisplayStyle... displayStyles) {
		getStyleClass().add("widget-view");
		CssFxUtils.loadCssFile(this, "WidgetView.css");
		
		setHeaderVisible(false);
		
		widgets = FXCollections.observableArrayList();
		widgets.addListener((ListChangeListener<AbstractWidget>) c -> {
			while (c.next()) {
				if (c.wasAdded()) {
					getContentPaneChildren().addAll(c.getAddedSubList());
				} else if (c.wasRemoved()) {
					getContentPaneChildren().removeAll(c.getRemoved());
				}
			}
			// Runs after every change batch so newly added ALWAYS_GROW widgets get their grow
			// hints.
			relayout();
		});

		// contentPane is still null here, so getContentPane always builds a new pane.
		contentPane = getContentPane(Arrays.asList(displayStyles));
		setContent(contentPane);
	}

	public static WidgetView createAlwaysGrow() {
		return new WidgetView(AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);
	}

	

	public WidgetView() {
		this(AbstractWidget.WidgetDisplayStyle.DEFAULT);
	}

	private ObservableList<Node> getContentPaneChildren() {
		if (contentPane instanceof Pane) {
			return ((Pane) contentPane).getChildren();
		} else if (contentPane instanceof SplitPane) {
			return ((SplitPane) contentPane).getItems();
		}
		return null;
	}

	private Region getContentPane(List<AbstractWidget.WidgetDisplayStyle> displayStyles) {
		if (contentPane == null) {
			// Example: new WidgetView() passes DEFAULT and gets a SplitPane, while
			// createAlwaysGrow passes only ALWAYS_GROW and gets a VBox.
			if (displayStyles.contains(AbstractWidget.WidgetDisplayStyle.DEFAULT)) {
				contentPane = new SplitPane();
				((SplitPane) contentPane).setOrientation(Orientation.VERTICAL);
			} else {
				contentPane = new VBox();
				// Make sure even non-resizable widgets fill the whole height
				contentPane.setMaxHeight(Double.MAX_VALUE);
				VBox.setVgrow(contentPane, Priority.ALWAYS);
			}
		}
		return contentPane;
	}

	private void relayout() {
		// The vgrow hint only affects layout when the content pane is the VBox built for
		// non-DEFAULT views.
		for (AbstractWidget widget : widgets) {
			if (widget.getDisplayStyle().contains(AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW)) {
				VBox.setVgrow(widget, Priority.ALWAYS);
				widget.setMaxHeight(Double.MAX_VALUE);
			}
		}
	}

	@Override
	public void addWidget(AbstractWidget widget) {
		Preconditions.checkNotNull(widget);
		this.widgets.add(widget);
		// initialise runs after the widget is already in the content pane.
		widget.initialise();
	}

	@Override
	public void removeWidget(AbstractWidget widget) {
		this.widgets.remove(widget);
		// dispose runs even if the widget was not in the list.
		widget.dispose();
	}

	@Override
	public List<AbstractWidget> getWidgets() {
		// Returns the live list, so edits made to it still reach the content pane through the
		// listener.
		return widgets;
	}

}
