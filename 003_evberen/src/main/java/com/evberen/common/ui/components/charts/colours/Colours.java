/*
 * Defines seventeen fixed opaque chart colours, three from JavaFX named constants and the rest
 * from 0–255 RGB triples, and gathers them into one static list in declaration order.
 */
package com.evberen.common.ui.components.charts.colours;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Defines a list of suitable colours
 * 
 */
public enum Colours {

	BLUE(Color.BLUE),
	RED(Color.RED),
	ORANGE(Color.ORANGE),
	
	BRIGHT_BLUE(68, 119, 170),
	VIBRANT_RED(204, 51, 17),
	YELLOW(221, 170, 51),
	VIBRANT_CYAN(51, 187, 238),
	MUTED_WINE(136, 34, 85),
	VIBRANT_ORANGE(238, 119, 51),
	VIBRANT_TEAL(0, 153,136),
	VIBRANT_MAGENTA(238, 51, 119),
	MUTED_OLIVE(153, 153, 51),
	VIBRANT_BLUE(0, 119, 187),
	MUTED_PURPLE(170, 68, 153),
	MUTED_SAND(221, 204, 119),
	VIBRANT_GREY(187, 187, 187),
	DARK_GREY(85, 85, 85);
	
	private static List<Color> colours;
	
	private Color colour;

	
	Colours(int r, int g, int b) {
		
		colour = new Color(r/255.0, g/255.0, b/255.0, 1.0);
		
		addColour(colour);

		
	}
	
	Colours(Color colour) {
		this.colour = colour;
		
		addColour(colour);
		

	}
	

	/**
	 * The constructors reach the static list only through this method, because Java bars enum
	 * constructors from referring to non-constant static fields directly. The field has no
	 * initializer that would run after the constants and replace it, which is why it is created
	 * lazily here.
	 */
	private void addColour(Color colour) {
		
		if (colours == null) {
			colours = new ArrayList<Color>();
		}
		
		colours.add(colour);
	}


	/**
	 * Returns the live list itself, so anything a caller adds is seen by every later caller.
	 */
	public static List<Color> getColours() {
		return colours;
	}
	
	
}
