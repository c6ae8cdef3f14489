package com.evberen.d3.ui.base;

/**
 * Layout constants shared by the base UI.
 */
public class UIConstants {

   /**
    * Vertical gap between stacked buttons, in pixels.
    */
   public static final double BUTTON_V_SPACING = 11.0;

   /**
    * Button width given as [min:pref:max]; equal values keep the width fixed.
    */
   public static final String SIDE_BUTTON_WIDTH = "130:130:130";

}
