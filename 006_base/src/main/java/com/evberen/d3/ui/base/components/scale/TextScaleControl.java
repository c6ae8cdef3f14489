package com.evberen.d3.ui.base.components.scale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * A horizontal scale bar with text labels and optional caption text.
 */
public class TextScaleControl extends Canvas {

	private String[] labels;
	private double[] positions;
	private String text;

	/**
	 * Constructor for TextScaleControl.
	 * 
	 * @param labels    Array of text labels to display along the scale.
	 * @param positions Array of relative positions (0.0 to 1.0) for each label.
	 */
	public TextScaleControl(String[] labels, double[] positions) {
		super();

		this.labels = labels;
		this.positions = positions;

		// 32 units hold the line at y 3, labels at y 17, and the caption baseline at y 32, the
		// bottom edge.
		setHeight(32);

		// Only width changes trigger a redraw; setText alone does not repaint until the next
		// resize.
		widthProperty().addListener(evt -> draw());
		draw();
	}

	/**
	 * Sets an optional caption text displayed centrally below the scale.
	 * 
	 * @param text The caption text.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Renders the scale control and label textual positions.
	 */
	private void draw() {
		double width = getWidth();
		double height = getHeight();

		GraphicsContext gc = getGraphicsContext2D();

		// clear canvas
		gc.clearRect(0, 0, width, height);

		// draw horizontal line
		gc.setStroke(Color.BLACK);
		gc.setLineWidth(0.5);
		gc.strokeLine(0, 3, width, 3);

		// draw labels
		if (labels != null && positions != null) {
			// When the two arrays differ in length, extra entries in the longer one are ignored.
			for (int i = 0; i < labels.length && i < positions.length; i++) {
				drawLabel(labels[i], positions[i]);
			}
		}

		// draw optional text
		if (text != null) {
			drawText();
		}
	}

	/**
	 * Renders a textual label at the given relative position along the scale.
	 *
	 * @param label   The label text.
	 * @param relPos  The relative position (0.0 to 1.0).
	 */
	private void drawLabel(String label, double relPos) {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setFont(Font.font(11));

		double xPos = getXPosByValue(relPos);
		// Labels are centred on their position, so labels at 0.0 or 1.0 are half clipped at the
		// canvas edge.
		gc.fillText(label, xPos, 17);
	}

	/**
	 * Renders the optional caption text centered at the bottom.
	 */
	private void drawText() {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setFont(Font.font(13));
		gc.fillText(text, getWidth() / 2.0, 32);
	}

	/**
	 * Calculates the x coordinates based on the relative position.
	 *
	 * @param value The relative value (0.0 to 1.0).
	 * @return The mapped horizontal coordinate on the canvas.
	 */
	private double getXPosByValue(double value) {
		// Position is a fraction of the current width; for example, 0.5 on a 200-wide canvas gives
		// x = 100.
		return getWidth() * value;
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public double prefWidth(double height) {
		return getWidth();
	}

	@Override
	public double prefHeight(double width) {
		return getHeight();
	}

}
