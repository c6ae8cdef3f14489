/*
 * Draws a horizontal level meter whose bar keeps the caller's bar paint up to a threshold and
 * turns red beyond it, with optional centred text. layoutChildren works out the content area
 * inside the insets, places background, border and text, then calls updateBars; setValue and
 * setThreshold call updateBars directly and reuse the area from the last layout. All children are
 * unmanaged, so only this class positions them.
 */
package com.evberen.d3.ui.base.components.meter;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class GainLimitMeter extends Region {
	
	private static final Color TO_THRESHOLD_COLOUR = Color.rgb(230, 230, 230);
	private static final Color OVER_THRESHOLD_COLOUR = Color.rgb(230, 0, 0);
	
	private static final double BORDER_WIDTH = 0.25;
	
	private static final double DISABLED_OPACITY = 0.4;
	
	
	
	private final double minValue;
	private final double maxValue;
	
	private double threshold;
	private double value;
	
	private final Rectangle background = new Rectangle();
	private final Rectangle bar = new Rectangle();
	private final Rectangle toThresholdBar = new Rectangle();
	private final Rectangle overThresholdBar = new Rectangle();
	private final Rectangle border = new Rectangle();
	private final Text overlayText = new Text();
	
	/**
	 * Content area inside the insets, cached by layoutChildren for updateBars and place; all zero
	 * until the first layout pass.
	 */
	private double contentX;
	private double contentY;
	private double contentWidth;
	private double contentHeight;
	
	
	
	
	public GainLimitMeter(double minValue, double maxValue, double threshold) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.threshold = threshold;
		value = minValue;
		
		//Colors
		background.setFill(Color.TRANSPARENT);
		toThresholdBar.setFill(TO_THRESHOLD_COLOUR);
		overThresholdBar.setFill(OVER_THRESHOLD_COLOUR);
		border.setFill(null);
		border.setStroke(Color.TRANSPARENT);
		border.setStrokeWidth(BORDER_WIDTH);
		overlayText.setFill(Color.BLACK);
		overlayText.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 9));
		
		//Children are laid out manually; the text ignores mouse events and starts hidden
		overlayText.setManaged(false);
		overlayText.setMouseTransparent(true);
		overlayText.setVisible(false);
		for (Rectangle r : List.of(background, bar, toThresholdBar, overThresholdBar, border)) {
			r.setManaged(false);
		}
		
		getChildren().addAll(background, bar, toThresholdBar, overThresholdBar, border, overlayText);
		
		// When disabled the meter fades to 40% opacity and hides the three level bars while
		// background and border stay shown; on enable the text returns only if it is non-empty.
		disabledProperty().addListener((obs, oldVal, newVal) -> {
			this.setOpacity(newVal ? DISABLED_OPACITY : 1.0);
			bar.setVisible(!newVal);
			toThresholdBar.setVisible(!newVal);
			overThresholdBar.setVisible(!newVal);
			overlayText.setVisible(!newVal && !overlayText.getText().isEmpty());
		});
	}
	
	
	
	public double getMinValue() {
		return minValue;
	}
	
	
	
	public double getMaxValue() {
		return maxValue;
	}
	
	
	
	public double getValue() {
		return value;
	}
	
	
	
	public void setValue(double value) {
		this.value = value;
		updateBars();
	}
	
	
	
	public double getThreshold() {
		return threshold;
	}
	
	
	
	public void setThreshold(double threshold) {
		this.threshold = threshold;
		updateBars();
	}
	
	
	
	/**
	 * Sets the paint that fills the level bar.
	 * <p>
	 * The values from the minimum to the threshold are filled using this.
	 * For values over the threshold onwards, fill with {@link #OVER_THRESHOLD_COLOUR}.
	 */
	public void setBarColor(Paint paint) {
		bar.setFill(paint);
	}
	
	
	
	/**
	 * Set the color of the unused part of the level bar.
	 */
	public void setBarBackgroundColor(Paint paint) {
		background.setFill(paint);
	}
	
	
	
	public void setBorderColor(Paint paint) {
		border.setStroke(paint);
	}
	
	
	
	/**
	 * Sets the text to display over the bar in the centre.
	 * Set to null or empty string to show no text.
	 */
	public void setOverlayText(String text) {
		if (text == null) {
			text = "";
		}
		if (text.equals(overlayText.getText())) {
			return;
		}
		overlayText.setText(text);
		overlayText.setVisible(!isDisabled() && !text.isEmpty());
		// The text size changed, so a new layout pass is needed to centre it again.
		requestLayout();
	}
	
	
	
	public String getOverlayText() {
		return overlayText.getText();
	}
	
	
	
	@Override
	protected void layoutChildren() {
		Insets padding = getInsets();
		contentX = padding.getLeft();
		contentY = padding.getTop();
		contentWidth = getWidth() - padding.getLeft() - padding.getRight();
		contentHeight = getHeight() - padding.getTop() - padding.getBottom();
		place(background, contentX, contentWidth);
		border.setX(contentX + 1);
		border.setY(contentY + 1);
		border.setWidth(Math.max(0.0, contentWidth - 2));
		border.setHeight(Math.max(0.0, contentHeight - 2));
		
		// Centres the text in the content area; if it is larger than the area, max(0, ...) pins it
		// to the left or top edge instead.
		overlayText.relocate(
				contentX + Math.max(0.0, (contentWidth - overlayText.getLayoutBounds().getWidth()) / 2),
				contentY + Math.max(0.0, (contentHeight - overlayText.getLayoutBounds().getHeight()) / 2));
		
		updateBars();
	}
	
	
	
	private void updateBars() {
		// Before the first layout, or at zero size, there is no area to draw in, so the bars keep
		// their current geometry.
		if (contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		// Pixels per value unit. Example: range -40..0 over 200 px gives 5, so value -10 maps to
		// 150 px and threshold -20 to 100 px, both clamped to 0..contentWidth.
		double zoom = contentWidth / (maxValue - minValue);
		double barWidth = clamp((value - minValue) * zoom, contentWidth);
		double thresholdWidth = clamp((threshold - minValue) * zoom, contentWidth);
		double overWidth = 0.0;
		// At or past the threshold the bar is cut there and the rest goes red: 150 and 100 give
		// bar 100 and over 50. Below it, say value -30 (50 px), over stays 0.
		if (barWidth >= thresholdWidth) {
			overWidth = barWidth - thresholdWidth;
			barWidth = thresholdWidth;
		}
		place(bar, contentX, barWidth);
		// Fills from the end of the bar up to the threshold, so its width is zero once the
		// threshold is reached.
		place(toThresholdBar, contentX + barWidth, thresholdWidth - barWidth);
		place(overThresholdBar, contentX + thresholdWidth, overWidth);
	}
	
	
	
	private void place(Rectangle r, double x, double width) {
		r.setX(x);
		r.setY(contentY);
		r.setWidth(width);
		r.setHeight(contentHeight);
	}
	
	
	
	/**
	 * Limits x to 0..max, so no bar is drawn past either end of the content area.
	 */
	private static double clamp(double x, double max) {
		return Math.max(0.0, Math.min(max, x));
	}
	
	
}
