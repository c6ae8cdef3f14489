/*
 * Keeps a clamped value and its travel position 0..1 in two properties, each listener converting
 * one into the other behind a guard flag. The knob skin rotates an indicator from the position and
 * changes it by vertical drag or scroll. The slider skin binds a 0..1 slider to the position both
 * ways.
 */
package com.evberen.common.javafx.components.controls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.transform.Rotate;

/**
 * A value between min and max set with a rotary knob (dragged up and down, or scrolled) or a slider.
 * On a logarithmic scale equal travel multiplies the value by an equal factor (min must then be greater than 0).
 */
public class KnobControl extends StackPane {

	/** How the control looks. */
	public enum SkinType {
		KNOB,
		SLIDER
	}

	/** How travel maps to the value. */
	public enum ScaleType {
		LINEAR,
		LOG
	}

	private static final double KNOB_RADIUS = 14.0;
	private static final double KNOB_ANGLE = 135.0;
	private static final double DRAG_PIXELS_FOR_FULL_TRAVEL = 200.0;

	private final double min;
	private final double max;
	private final ScaleType scaleType;
	private final DoubleProperty value = new SimpleDoubleProperty(this, "value");

	/** Travel 0..1 of the value. */
	private final DoubleProperty position = new SimpleDoubleProperty(this, "position");

	private boolean updating;
	private double dragStartY;
	private double dragStartPosition;

	public KnobControl(double min, double max, double value, SkinType skinType, ScaleType scaleType) {
		this.min = min;
		this.max = max;
		// A log scale needs min above zero; otherwise it falls back to linear.
		this.scaleType = (scaleType == ScaleType.LOG && min > 0) ? ScaleType.LOG : ScaleType.LINEAR;
		getStyleClass().add("knob-control");

		this.value.addListener((obs, o, n) -> sync(() -> position.set(toPosition(n.doubleValue()))));
		position.addListener((obs, o, n) -> sync(() -> this.value.set(toValue(n.doubleValue()))));
		this.value.set(clamp(value));
		// Needed when the start value equals the property's default 0, which fires no change: with
		// min -10 and max 10 the position must be 0.5, not 0.
		position.set(toPosition(this.value.get()));

		if (skinType == SkinType.SLIDER) {
			buildSlider();
		} else {
			buildKnob();
		}
	}

	public DoubleProperty valueProperty() {
		return value;
	}

	public double getValue() {
		return value.get();
	}

	public void setValue(double newValue) {
		value.set(clamp(newValue));
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	private void buildSlider() {
		Slider slider = new Slider(0.0, 1.0, position.get());
		slider.valueProperty().bindBidirectional(position);
		getChildren().add(slider);
	}

	private void buildKnob() {
		Circle body = new Circle(KNOB_RADIUS);
		body.getStyleClass().add("knob");
		Line indicator = new Line(0, 0, 0, -KNOB_RADIUS + 3);
		indicator.getStyleClass().add("knob-indicator");
		indicator.setTranslateY(-(KNOB_RADIUS - 3) / 2.0);
		Rotate rotate = new Rotate(0, 0, 0);
		indicator.getTransforms().add(rotate);
		// Position 0..1 maps to -135..+135 degrees, so 0.5 points straight up.
		rotate.angleProperty().bind(position.multiply(2 * KNOB_ANGLE).subtract(KNOB_ANGLE));
		getChildren().addAll(body, indicator);

		addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			dragStartY = e.getScreenY();
			dragStartPosition = position.get();
		});
		addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			// Measured from the press, so upward drags give a positive delta and 200 pixels cover
			// the whole range.
			double delta = (dragStartY - e.getScreenY()) / DRAG_PIXELS_FOR_FULL_TRAVEL;
			position.set(Math.max(0.0, Math.min(1.0, dragStartPosition + delta)));
		});
		addEventHandler(ScrollEvent.SCROLL, e -> {
			// Each scroll event moves 1% of travel, however far the wheel turned.
			double step = e.getDeltaY() > 0 ? 0.01 : -0.01;
			position.set(Math.max(0.0, Math.min(1.0, position.get() + step)));
			e.consume();
		});
	}

	/**
	 * Skips the nested call, so the listener fired by a conversion does not convert back.
	 */
	private void sync(Runnable update) {
		if (!updating) {
			updating = true;
			try {
				update.run();
			} finally {
				updating = false;
			}
		}
	}

	private double toPosition(double v) {
		// Avoids dividing by zero when the range is empty.
		if (max == min) {
			return 0.0;
		}
		double c = clamp(v);
		if (scaleType == ScaleType.LOG) {
			// Example: min 20, max 20000, value 632.5 gives log(31.6)/log(1000), about 0.5.
			return Math.log(c / min) / Math.log(max / min);
		}
		return (c - min) / (max - min);
	}

	private double toValue(double p) {
		if (scaleType == ScaleType.LOG) {
			return min * Math.pow(max / min, p);
		}
		return min + p * (max - min);
	}

	private double clamp(double v) {
		return Math.max(Math.min(min, max), Math.min(Math.max(min, max), v));
	}
}
