package com.evberen.common.javafx.utils;

import javafx.scene.layout.Region;

/**
 * SVG icons drawn from style sheets: the icon class gives the shape ({@code -fx-shape} in
 * {@code /com/evberen/common/javafx/icons/svg-icons.css}), the colour class its fill
 * ({@code svg-icon-colors.css}). The style sheets must be added to a parent of the icon.
 */
public final class SvgIconUtils {

	/** Style class every icon has. */
	public static final String SVG_ICON_CLASS = "svg-icon";

	private SvgIconUtils() {
	}

	/**
	 * Creates an icon node with the given style classes.
	 */
	public static Region createSvgIcon(String iconClass, String colorClass) {
		// The region draws nothing itself; until a style sheet with these classes applies, the
		// icon has no shape and no fill.
		Region icon = new Region();
		icon.getStyleClass().addAll(SVG_ICON_CLASS, iconClass, colorClass);
		return icon;
	}
}
