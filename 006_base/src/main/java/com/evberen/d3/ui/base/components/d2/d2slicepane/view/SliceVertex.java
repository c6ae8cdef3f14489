/*
 * Shows a numbered vertex as a circle with its index text on top, styled through the
 * "slice-vertex" class. scale shrinks both circle and font as the zoom factor grows, so the marker
 * stays the same size on screen, up to a cap of 12.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane.view;

import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SliceVertex extends StackPane
{
	public static final double DEFAULT_RADIUS = 1.7;

	public static final double DEFAULT_FONT_SIZE = 1.7;

	private Text text;

	private Circle circle;

	public SliceVertex(int index)
	{
		text = new Text(String.valueOf(index));
		circle = new Circle(DEFAULT_RADIUS);

		getChildren().addAll(circle, text);

		getStyleClass().add("slice-vertex");
	}

	/**
	 * Radius and font size are the defaults divided by scale and capped at 12. For scale 2 both
	 * become 0.85. For scale 0.1 they would be 17, so they are held at 12.
	 */
	public void scale(double scale)
	{
		final double newRadius = DEFAULT_RADIUS / scale;
		circle.setRadius(Math.min(12.0, newRadius));

		final double newFontSize = DEFAULT_FONT_SIZE / scale;
		text.setFont(Font.font(Math.min(12.0, newFontSize)));
	}
}
