package com.evberen.d3.ui.base.components.meter;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.skins.GaugeSkinBase;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A flat horizontal bar skin for a gain/headroom {@link Gauge}: the bar background, the bar from the
 * minimum to the current value in the gauge's bar colour, the part of the bar above the threshold in
 * red, and a threshold mark of settable width in the tick mark colour (0 hides it).
 */
public class GainLimitMeterSkin extends GaugeSkinBase {

	private static final Color OVER_THRESHOLD_COLOUR = Color.rgb(230, 0, 0);

	private final Pane pane = new Pane();
	private final Rectangle barBackground = new Rectangle();
	private final Rectangle bar = new Rectangle();
	private final Rectangle overThresholdBar = new Rectangle();
	private final Rectangle thresholdMark = new Rectangle();

	private double thresholdMarkWidth = 1.0;

	public GainLimitMeterSkin(Gauge gauge) {
		super(gauge);
		overThresholdBar.setFill(OVER_THRESHOLD_COLOUR);
		// Children are painted in this order: the background first and the mark last, so the mark
		// stays on top of both bars.
		pane.getChildren().addAll(barBackground, bar, overThresholdBar, thresholdMark);
		getChildren().setAll(pane);
		// Value and bar colour changes redraw at once, without going through handleEvents.
		gauge.currentValueProperty().addListener((obs, oldValue, newValue) -> redraw());
		gauge.barColorProperty().addListener((obs, oldValue, newValue) -> redraw());
		registerListeners();
		resize();
	}

	public double getThresholdMarkWidth() {
		return thresholdMarkWidth;
	}

	/**
	 * @param width width of the threshold mark in pixels; 0 hides it
	 */
	public void setThresholdMarkWidth(double width) {
		// A negative width is taken as 0, which hides the mark.
		this.thresholdMarkWidth = Math.max(0.0, width);
		redraw();
	}

	@Override
	protected void handleEvents(String eventType) {
		super.handleEvents(eventType);
		redraw();
	}

	@Override
	protected void resize() {
		double width = gauge.getWidth() - gauge.getInsets().getLeft() - gauge.getInsets().getRight();
		double height = gauge.getHeight() - gauge.getInsets().getTop() - gauge.getInsets().getBottom();
		// Before the gauge is laid out its size can be 0; the pane then keeps its last size.
		if (width > 0 && height > 0) {
			pane.setMaxSize(width, height);
			pane.setPrefSize(width, height);
			pane.relocate(gauge.getInsets().getLeft(), gauge.getInsets().getTop());
		}
		redraw();
	}

	@Override
	protected void redraw() {
		// Before the first useful resize the pane has no preferred size, so the gauge size is
		// used.
		double width = pane.getPrefWidth() > 0 ? pane.getPrefWidth() : gauge.getWidth();
		double height = pane.getPrefHeight() > 0 ? pane.getPrefHeight() : gauge.getHeight();
		// A range of 0 would divide by zero in toX.
		if (width <= 0 || height <= 0 || gauge.getRange() <= 0) {
			return;
		}
		double valueX = toX(gauge.getCurrentValue(), width);
		double thresholdX = toX(gauge.getThreshold(), width);

		barBackground.setFill(gauge.getBarBackgroundColor());
		barBackground.setWidth(width);
		barBackground.setHeight(height);

		bar.setFill(gauge.getBarColor());
		// The main bar stops at the threshold and the rest is drawn red. Example: min 0, max 100,
		// threshold 80 and value 90 on 200 px give a 160 px bar and a red part from 160 to 180 px.
		bar.setWidth(Math.min(valueX, thresholdX));
		bar.setHeight(height);

		overThresholdBar.setX(thresholdX);
		overThresholdBar.setWidth(Math.max(0.0, valueX - thresholdX));
		overThresholdBar.setHeight(height);

		thresholdMark.setFill(gauge.getTickMarkColor());
		thresholdMark.setVisible(thresholdMarkWidth > 0);
		// The mark is centred on the threshold: a 2 px mark at x 160 spans 159 to 161.
		thresholdMark.setX(thresholdX - thresholdMarkWidth / 2.0);
		thresholdMark.setWidth(thresholdMarkWidth);
		thresholdMark.setHeight(height);
	}

	/**
	 * @return the x position of the value on a bar of the given width (clamped to the bar)
	 */
	private double toX(double value, double width) {
		// Values outside min..max are clamped, so the bars never leave the background.
		double clamped = Math.max(gauge.getMinValue(), Math.min(gauge.getMaxValue(), value));
		return (clamped - gauge.getMinValue()) / gauge.getRange() * width;
	}
}
