/*
 * Holds a speaker's box height and two pin-angle arrays, returning each through getters exactly as
 * the constructor received it.
 */
package com.evberen.d3.core.optcore;

/**
 * Carries a loudspeaker's box height and its real and display pin angles.
 */
public class SpeakerCharacterisation {

    /**
     * Boxed Double, so it can be null; the getter returns whatever was passed.
     */
    private final Double boxHeight;
    private final double[] pinAnglesReal;
    private final double[] pinAnglesDisplay;
    
    /**
     * Arrays are stored by reference, not copied, so later changes by the caller show through the
     * getters.
     */
    public SpeakerCharacterisation(Double boxHeight, double[] pinAnglesReal, double[] pinAnglesDisplay) {
        this.boxHeight = boxHeight;
        this.pinAnglesReal = pinAnglesReal;
        this.pinAnglesDisplay = pinAnglesDisplay;
    }
    
    public Double getBoxHeight() {
        return boxHeight;
    }

    public double[] getPinAnglesReal() {
        return pinAnglesReal;
    }   

    public double[] getPinAnglesDisplay() {
        return pinAnglesDisplay;
    }
}
