package com.evberen.common.ui.components.charts.colours;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Hands out one colour per number and remembers it. Numbers within the predefined list map to that
 * list's entry at the same index; other numbers get a random colour.
 */
public class Colour {

	private Map<Integer, Color> assignedColours;
	
	/**
	 * Gets a random colour and adds it to the list of predefined colours
	 * @return Random colour
	 */
    private Color getRandomColour() {
    	
    	Color colour = null;

        boolean isColourPreDefined = true;

        while (isColourPreDefined) {
            double r = Math.random();
            double g = Math.random(); 
            double b = Math.random();
            colour = new Color(r, g, b, 1.0);
            
            isColourPreDefined = false;
            for (Color predefinedColour : Colours.getColours()) {
                if (colour == predefinedColour) {
                	isColourPreDefined = true; 
                	break;
                }
            }
            if (colour.equals(Color.BLACK)) {
            	isColourPreDefined = true; 
            	break;
            }
        }    
        // The random colour is appended to the shared Colours list. That list grows, so later
        // numbers that were past its end may now fall inside it.
        Colours.getColours().add(colour);
        
        return colour;
    }

    
    /**
     * Get a colour by number. The colour assigned to a number is remembered and
     * returned again on later calls
     * 
     * @param number
     * @return
     */
	public Color get(Integer number) {
		
		if (assignedColours == null) {
			// Created on first use, so an instance that is never queried holds no map.
			assignedColours = new HashMap<Integer, Color>();
		}
		
		Color colour = assignedColours.get(number);
		if (colour == null) {
			colour = getNew(number);
			assignedColours.put(number, colour);
		}
		
		
		return colour;
	}
	

	public Color get(Long number) {
		// intValue keeps only the low 32 bits, so Long values outside the int range map to a
		// wrapped number.
		return get(number.intValue());
	}
	
	private Color getNew(int number) {
		
		// Past the end of the predefined colours, return a random colour instead
		if (number > (Colours.getColours().size() - 1)) {
			return getRandomColour();
		}
		
		
		return Colours.getColours().get(number);
		
	}
}
