/*
 * Base for titled widget panes that subclasses fill through setWidgetContent. The constructor
 * fixes the display style and builds the inner pane once. initialise, which relies on the injected
 * uiModel, then ties the widget's disabled state to the model's controls-disabled indicator.
 */
package com.evberen.d3.ui.base.components.widgets.base;

import com.evberen.d3.ui.base.model.UIModel;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * A titled area holding a widget's content. Depending on its display style the content is either a fixed,
 * non-collapsible pane or a collapsible scrollable pane.
 */
public abstract class AbstractWidget extends TitledPane implements Widget {

	public static enum WidgetDisplayStyle {
		DEFAULT, ALWAYS_EXPANDED, ALWAYS_GROW
	}

	@Inject
	protected UIModel uiModel;

	private final ResourceBundle bundle;

	private Region contentPane;

	/**
	 * A fixed-size list built from the constructor varargs; WidgetView checks it for ALWAYS_GROW.
	 */
	private List<WidgetDisplayStyle> displayStyle;

	public AbstractWidget() {
		this(WidgetDisplayStyle.DEFAULT);
	}

	public AbstractWidget(WidgetDisplayStyle... displayStyle) {
		this.displayStyle = Arrays.asList(displayStyle);

		// Expanding and collapsing happen at once, without the slide animation.
		setAnimated(false);
		bundle = ResourceBundle.getBundle("com/martinaudio/d3/ui/mainwindow/ProjectWorkspace");
		getStyleClass().add("widget");

		// Only ALWAYS_EXPANDED yields the fixed StackPane. DEFAULT, ALWAYS_GROW or no style at all
		// give the scrollable, collapsible variant.
		if (this.displayStyle.contains(WidgetDisplayStyle.ALWAYS_EXPANDED)) {
			contentPane = new StackPane();
			contentPane.setPadding(Insets.EMPTY);
			setCollapsible(false);
		} else {
			// The content is sized to fill the scroll pane's viewport in both directions.
			contentPane = new ScrollPane();
			((ScrollPane) contentPane).setFitToHeight(true);
			((ScrollPane) contentPane).setFitToWidth(true);
			contentPane.setMinHeight(50);
			setCollapsible(true);
		}
		contentPane.getStyleClass().add("content");
		setContent(contentPane);
	}

	@Override
	public void initialise() {
		// Field injection happens after construction, so this must run only once uiModel is set.
		uiModel.getIndicators().splControlsDisabledProperty().addListener((ChangeListener<Boolean>) (obs, oldVal, controlsDisabled) -> {
			setDisable(controlsDisabled);
		});
		// The listener reacts only to later changes, so the current value is applied once here.
		setDisable(uiModel.getIndicators().isSplControlsDisabled());
	}

	@Override
	public void dispose() {

	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public void setTitle(String title) {
		setText(title);
	}

	public List<WidgetDisplayStyle> getDisplayStyle() {
		return displayStyle;
	}

	protected void setWidgetContent(Node node) {

		if (contentPane instanceof ScrollPane) {
			((ScrollPane) contentPane).setContent(node);
		} else {
			// A null node empties the pane; any other node replaces the earlier content.
			if (node == null) {
				((StackPane) contentPane).getChildren().clear();
			} else {
				((StackPane) contentPane).getChildren().setAll(node);
			}

		}
	}

}
