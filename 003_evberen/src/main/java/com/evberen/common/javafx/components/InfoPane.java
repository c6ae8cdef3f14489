/*
 * A stack pane that centres one wrapping label with a FontAwesome information glyph, drawn through
 * ControlsFX. The message is kept only as the label's text, so the getter, setter and property all
 * go through the label.
 */
package com.evberen.common.javafx.components;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * A centred information message with an icon, e.g. "nothing found".
 */
public class InfoPane extends StackPane {

	private final Label label = new Label();

	public InfoPane() {
		this("");
	}

	public InfoPane(String message) {
		getStyleClass().add("info-pane");
		label.getStyleClass().add("info-message");
		// Long messages break into lines instead of being cut off.
		label.setWrapText(true);
		label.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.INFO_CIRCLE));
		label.setText(message);
		setAlignment(Pos.CENTER);
		getChildren().add(label);
	}

	public String getMessage() {
		return label.getText();
	}

	public void setMessage(String message) {
		label.setText(message);
	}

	public StringProperty messageProperty() {
		return label.textProperty();
	}
}
