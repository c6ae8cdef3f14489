/*
 * Carries a microphone's id, name, face, on and relative-mode flags, coordinates, colour and
 * stroke width. All of these are fixed at construction and only read back through getters, since
 * the class has no setters.
 */
package com.evberen.d3.model.project.microphones;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.venue.shell.Face;

import javafx.scene.paint.Color;

/**
 * A measurement microphone placed on a venue face. The face and the colour are saved by the
 * parsers themselves, the other values through their persisted fields.
 */
public class Microphone {

    @PersistValue
    private Long id;
    @PersistValue
    private String name;
    private Face venueFace;
    @PersistValue
    private Boolean on;
    @PersistValue
    private Boolean relativeMode;
    @PersistValue
    private Double x;
    @PersistValue
    private Double y;
    @PersistValue
    private Double z;
    private Color colour;
    @PersistValue
    private Double strokewidth;

    /**
     * Each argument is stored as given with no checks, so any of the boxed values, the face or the
     * colour may be null, and its getter then returns null.
     */
    public Microphone(Long id, String name, Face venueFace, Boolean on, Boolean relativeMode, Double x, Double y,
            Double z, Color colour, Double strokewidth) {
        this.id = id;
        this.name = name;
        this.venueFace = venueFace;
        this.on = on;
        this.relativeMode = relativeMode;
        this.x = x;
        this.y = y;
        this.z = z;
        this.colour = colour;
        this.strokewidth = strokewidth;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Face getVenueFace() {
        return venueFace;
    }

    /**
     * Returns the boxed flag as stored; if it is null, using it directly in a condition unboxes it
     * and throws NullPointerException.
     */
    public Boolean isOn() {
        return on;
    }

    public Boolean isRelativeMode() {
        return relativeMode;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getZ() {
        return z;
    }

    public Color getColour() {
        return colour;
    }

    public Double getStrokewidth() {
        return strokewidth;
    }

    @Override
    public String toString() {
        // Shows only the id, the name and the three coordinates, and a null coordinate prints as
        // "null".
        return "Microphone[id=" + id + ", name=" + name + ", position=(" + x + ", " + y + ", " + z + ")]";
    }
}
