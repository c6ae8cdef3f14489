/*
 * Draws a horizontal numeric scale on a canvas: an optional centred caption, an optional value
 * bar, a baseline, tick marks and whole-number labels. Positions come from mapping values linearly
 * from minValue to maxValue onto the canvas width. draw repaints everything and runs on
 * construction, on every width change and on setValue. The other setters only store their values,
 * so their effect shows at the next width change or setValue call.
 */
package com.evberen.d3.ui.base.components.scale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class LinearScaleControl extends Canvas {

	private double minValue;
	private double maxValue;

	private double marks[];
	private double labels[];
	private String text;
	private Double value;
	
	private boolean showValue;
	
	
	public LinearScaleControl(double minValue, double maxValue, boolean showValue) {
		super();
		
		this.minValue = minValue; 
		this.maxValue = maxValue;
		
		this.showValue = showValue;
		
		// The fixed height of 34 grows by 20 when showValue is true, to leave room for the value
		// bar above the line.
		setHeight(34 + (showValue ? 20 : 0));

		widthProperty().addListener(evt -> draw());
		draw();
	}

	/**
	 * These setters do not repaint; the new value is used the next time draw runs.
	 */
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}
	
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}
	
	public void setMarks(double... marks) {
		this.marks = marks;
	}

	public void setLabels(double... labels) {
		this.labels = labels;
	}
	
	public void setText(String text) {
		this.text = text;
	}	
	
	/**
	 * Repaints immediately; passing null removes the bar.
	 */
	public void setValue(Double value) {
		this.value = value;
		draw();
	}	
	
	private void draw() {
		double yOffset = 0;
		
		double width = getWidth();
		double height = getHeight();
		
		GraphicsContext gc = getGraphicsContext2D();
		
		// clear canvas
		gc.clearRect(0, 0, width, height);		
		
		if (text != null)
			drawText(10);

		// Worked layout with showValue true: the bar spans y 15 to 33, the line is at 39, ticks
		// span 36 to 43 and labels sit at baseline 53. With showValue false the line is at 19, a
		// set value's bar starts at y -5, and labels sit at 33.
		if (showValue)
			yOffset += 20;
		
		if (value != null)
			drawValue(yOffset - 5);
		
		yOffset += 19;
		
		drawLine(yOffset, width);
		
		if (marks != null) {
			for (double mark : marks)
				drawMark(mark, yOffset - 3);
		}
		
		if (labels != null) {
			for (double label : labels)
				drawLabel(label, yOffset + 14);
		}
	}
	
	private void drawLine(double yPos, double width) {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setStroke(Color.BLACK);
		gc.setFill(Color.BLACK);
		gc.setLineWidth(0.5);
		
		gc.strokeLine(0, yPos, width, yPos);
	}
	
	/**
	 * Only the fill is set here; the tick stroke colour and width come from drawLine, which draw
	 * always calls before the marks.
	 */
	private void drawMark(double markValue, double yPos) {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setFill(Color.BLACK);
	
		double xPos = getXPosByValue(markValue);
		gc.strokeLine(xPos, yPos, xPos, yPos + 7);
	}
	
	private void drawLabel(double labelValue, double yPos) {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setFill(Color.BLACK);
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setFont(Font.font(11));
		
		// Labels are rounded to whole numbers, so a label of 2.5 and one of 3 could print the same
		// text.
		String text = String.format("%.0f", labelValue);
		double xPos = getXPosByValue(labelValue);		
		gc.fillText(text, xPos, yPos);		
	}

	private void drawText(double yPos) {
		GraphicsContext gc = getGraphicsContext2D();
		gc.setFill(Color.BLACK);
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setFont(Font.font(13));
		gc.fillText(text, getWidth() / 2.0, yPos);	
	}
	
	private void drawValue(double yPos) {
		GraphicsContext gc = getGraphicsContext2D();
		
		double xPos = getXPosByValue(value);
		
		// A darker 6×18 rectangle with a lighter 4×16 one inset by 1 gives the bar a one-pixel
		// border, centred on the value's x.
		gc.setFill(Color.rgb(53, 87, 146));
		gc.fillRect(xPos - 3, yPos, 6, 18);
		
		gc.setFill(Color.rgb(68, 114, 196));
		gc.fillRect(xPos - 2, yPos + 1, 4, 16);
	}
	
	/**
	 * For example, with min 0, max 100 and width 200, a value of 25 maps to x 50; values outside
	 * the range fall off the canvas.
	 */
	private double getXPosByValue(double value) {
		return getWidth() * (value - minValue) / (maxValue - minValue);
	}
	
	/**
	 * Being resizable lets a parent layout set the width, which triggers the repaint listener; the
	 * preferred sizes report the current size.
	 */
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
