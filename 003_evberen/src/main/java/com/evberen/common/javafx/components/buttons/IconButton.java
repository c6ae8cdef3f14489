/*
 * A button with the icon-button style class that shows its graphic above the text; the shorter
 * constructors pass null for the missing text or icon.
 */
package com.evberen.common.javafx.components.buttons;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

/**
 * Toolbar button showing its icon above its (short) text.
 */
public class IconButton extends Button {

	public IconButton() {
		this(null, null);
	}

	public IconButton(String text) {
		this(text, null);
	}

	public IconButton(String text, Node icon) {
		super(text, icon);
		getStyleClass().add("icon-button");
		setContentDisplay(ContentDisplay.TOP);
	}
}
