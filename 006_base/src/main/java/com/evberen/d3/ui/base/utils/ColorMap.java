package com.evberen.d3.ui.base.utils;

import javafx.scene.paint.Color;

/**
 * Colour scales mapping a normalised value (0 = lowest, 1 = highest) to a colour, either continuous
 * (interpolated between the anchor colours) or in discrete steps.
 */
public enum ColorMap {

	/** The SPL scale: blue (low) over cyan, green, yellow and orange to red (high). */
	D3_SPL(Color.rgb(0, 0, 255), Color.rgb(0, 160, 255), Color.rgb(0, 224, 160), Color.rgb(96, 224, 0),
			Color.rgb(255, 224, 0), Color.rgb(255, 128, 0), Color.rgb(255, 0, 0));

	private final Color[] anchors;

	private ColorMap(Color... anchors) {
		this.anchors = anchors;
	}

	/**
	 * @param value normalised value, clamped to 0..1
	 * @return the colour interpolated between the two nearest anchor colours
	 */
	public Color get(double value) {
		// Example with the 7 anchors of D3_SPL: 0.5 gives v = 3.0, the fourth anchor; 0.55 gives
		// 3.3, 30 % of the way from the fourth anchor to the fifth.
		double v = clamp(value) * (anchors.length - 1);
		int index = (int) Math.floor(v);
		// Only the value 1 reaches the last index, which has no next anchor to interpolate to.
		if (index >= anchors.length - 1) {
			return anchors[anchors.length - 1];
		}
		return anchors[index].interpolate(anchors[index + 1], v - index);
	}

	/**
	 * Discrete colours: the range is cut into {@code gaps} equal steps and each step gets one colour,
	 * the value 1 the top colour. With 6 gaps, for example, 0.0 to just below 1/6 gives the lowest
	 * colour.
	 *
	 * @param value normalised value, clamped to 0..1
	 * @param gaps number of steps (at least 1)
	 */
	public Color get(double value, int gaps) {
		int steps = Math.max(1, gaps);
		// The small offset keeps a value that should fall on a step boundary but lands just below
		// it, such as 3 × (1/3), out of the lower step.
		int step = (int) Math.floor(clamp(value) * steps + 1.0e-9);
		// The value 1 gives step == steps, which is the top colour.
		return get(Math.min(step, steps) / (double) steps);
	}

	private static double clamp(double value) {
		return Double.isNaN(value) ? 0.0 : Math.max(0.0, Math.min(1.0, value));
	}
}
