/*
 * A vertical box whose first child is a title label, followed by at most one content node held in
 * the content property. Setting the content takes the old node out of the children and appends the
 * new one, made to fill the leftover height. The title lives only in the label, so its getter,
 * setter and property all read or write the label's text.
 */
package com.evberen.common.javafx.components;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A pane with a title bar above its content.
 */
public class HeaderPane extends VBox {

	private final Label header = new Label();
	private final ObjectProperty<Node> content = new SimpleObjectProperty<>(this, "content");

	public HeaderPane() {
		this("");
	}

	public HeaderPane(String title) {
		getStyleClass().add("header-pane");
		header.getStyleClass().add("header");
		// Lets the label stretch to the full width of the box instead of its text width, so the
		// title bar spans the pane.
		header.setMaxWidth(Double.MAX_VALUE);
		header.setText(title);
		getChildren().add(header);
		// Only the node set through this property is removed again; children added by other means
		// stay, and new content goes after them.
		content.addListener((obs, oldContent, newContent) -> {
			if (oldContent != null) {
				getChildren().remove(oldContent);
			}
			if (newContent != null) {
				VBox.setVgrow(newContent, Priority.ALWAYS);
				getChildren().add(newContent);
			}
		});
	}

	public String getTitle() {
		return header.getText();
	}

	public void setTitle(String title) {
		header.setText(title);
	}

	public StringProperty titleProperty() {
		return header.textProperty();
	}

	public Node getContent() {
		return content.get();
	}

	public void setContent(Node node) {
		content.set(node);
	}

	public ObjectProperty<Node> contentProperty() {
		return content;
	}

	public boolean isHeaderVisible() {
		return header.isVisible();
	}

	/**
	 * Shows or hides the title bar; a hidden one takes no room.
	 */
	public void setHeaderVisible(boolean visible) {
		header.setVisible(visible);
		header.setManaged(visible);
	}
}
