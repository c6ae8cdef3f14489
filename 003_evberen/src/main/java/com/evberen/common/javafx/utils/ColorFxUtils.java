package com.evberen.common.javafx.utils;

import javafx.scene.paint.Color;

/**
 * Conversions of JavaFX colours.
 */
public final class ColorFxUtils {

	private ColorFxUtils() {
	}

	/**
	 * Gives the colour as a CSS hex string {@code #rrggbb}, or {@code #rrggbbaa} when it is not opaque.
	 * {@link Color#valueOf(String)} reads either form back.
	 */
	public static String toRGB(Color color) {
		int r = to255(color.getRed());
		int g = to255(color.getGreen());
		int b = to255(color.getBlue());
		// Alpha is written only when the colour is not opaque. For example, half-opaque red gives
		// #ff000080.
		if (color.getOpacity() < 1.0) {
			return String.format("#%02x%02x%02x%02x", r, g, b, to255(color.getOpacity()));
		}
		return String.format("#%02x%02x%02x", r, g, b);
	}

	/**
	 * Gives the same colour, fully opaque.
	 */
	public static Color removeTransparency(Color color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 1.0);
	}

	/**
	 * Perceived brightness of a colour on a 0..255 scale (ITU-R BT.601 weights).
	 */
	public static float luminance(Color color) {
		// The weights add up to 1, so white gives 255 and black gives 0.
		return (float) (0.299 * to255(color.getRed()) + 0.587 * to255(color.getGreen()) + 0.114 * to255(color.getBlue()));
	}

	private static int to255(double component) {
		// For example, 0.5 becomes 128 (127.5 is rounded up).
		return (int) Math.round(component * 255.0);
	}
}
