package com.evberen.d3.ui.mainwindow.views.group.layout.controls;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

/**
 * Shrinks the font in 0.1em steps, from 0.95em down to a floor of 0.75em, for example 0.95, 0.85,
 * 0.75.
 */
public class ShrinkingLabel extends Label {
	private double fontEms = 0.95;
	private double fontPixels = 0;
	
	// Keeps the label text on one line and shrinks the font size when the text gets clipped.
	// Clipping is detected by comparing the visible text with the full label text.
	
	public ShrinkingLabel() {
		setStyle("-fx-font-size : " + Math.round(fontEms * 100) / 100.0 + "em");
	}
	
	@Override
	public void layoutChildren() {
		super.layoutChildren();		
		
		// The skin's Text node holds the shown string, which ends in an ellipsis when clipped.
		Text textNode = (Text)lookup(".text");
		String visibleString = textNode.getText();

		boolean clipped = !visibleString.isEmpty() && !getText().equals(visibleString);

		if (clipped && fontEms > 0.75) {
			// Compares pixel sizes so that a layout pass at an unchanged font does not queue a
			// second shrink.
			if (fontPixels != textNode.getFont().getSize()) {
				// record this point to prevent repeated triggering when the font size does not change
				fontPixels = textNode.getFont().getSize();
				
				// shrink the font later, outside of the current layout pass
				Platform.runLater(() -> {
					fontEms -= 0.1;
					// Clamps against rounding drift, since 0.95 - 0.2 may fall just below 0.75.
					if (fontEms < 0.75) fontEms = 0.75;
					setStyle("-fx-font-size : " + Math.round(fontEms * 100) / 100.0 + "em");
				});
			}
		} else {
			setVisible(true);
		}
	}
}
