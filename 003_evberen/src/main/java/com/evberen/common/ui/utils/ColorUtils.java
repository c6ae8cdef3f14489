package com.evberen.common.ui.utils;

import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Converts a Color instance to its RGB code string.
 * Only rounds the Alpha component to 4 decimal digits.
 * Locale.ROOT to avoid locale-specific decimal separators (',').
 */
public class ColorUtils {
	
	/**
	 * Channels are scaled from 0..1 to 0..255 and rounded, so a red of 0.5 gives 128 rather than
	 * 127; opacity keeps its 0..1 range.
	 */
	public static final String toRGBCode(Color color ) {
        return String.format(Locale.ROOT,
        		"rgba(%d, %d, %d, %s)",
        		(int) Math.round(color.getRed()   * 255),
        		(int) Math.round(color.getGreen() * 255),
        		(int) Math.round(color.getBlue()  * 255),
        		formatOpacity(color.getOpacity()));
    }
	
	/**
	 * Example: 0.5 becomes "0.5000"; Locale.ROOT keeps the dot where other locales would print
	 * "0,5000".
	 */
	private static String formatOpacity(double alpha) {
		return String.format(Locale.ROOT, "%.4f", alpha);
	}
	
}
