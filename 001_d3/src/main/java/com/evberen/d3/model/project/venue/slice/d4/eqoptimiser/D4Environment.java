/*
 * Holds the three air conditions used by the optimisation: temperature in degrees C, pressure in
 * pascals and relative humidity in percent. Each is changed through a setter that hands its key,
 * the old value and the new value to notifySet. The no-argument constructor fills in the DEFAULT_
 * values, and the copy constructor copies all three fields. Equality and hashing use all three
 * values, which lets D4EqOptimiserModel compare environments by content.
 */
package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

import com.evberen.common.model.base.notification.Notifier;

import java.util.Objects;

/**
 * Environment parameters for the optimisation.
 *
 * <p>Holds:
 * <ul>
 *   <li>the temperature</li>
 *   <li>the atmospheric pressure</li>
 *   <li>the relative humidity</li>
 * </ul>
 */
public class D4Environment extends Notifier {

    //========================================================================================
    // Property keys
    //========================================================================================

    public static final String PROP_TEMPERATURE         = "temperature";
    /**
     * There is one key per setter. D4EqOptimiserModel reports a whole replaced environment under
     * its own PROP_ENVIRONMENT instead.
     */
    public static final String PROP_ATMOSPHERIC_PRESSURE = "atmosphericPressure";
    public static final String PROP_RELATIVE_HUMIDITY   = "relativeHumidity";

    //========================================================================================
    // Environment data
    //========================================================================================

    private double temperature;                     // Ambient temperature in C
    /**
     * No setter converts or range-checks this value, so a caller passing kilopascals would store a
     * number a thousand times too small.
     */
    private double atmosphericPressure;             // In Pa(!)
    private double relativeHumidity;                // % Relative humidity

    //========================================================================================
    // Defaults
    //========================================================================================

    public static final double DEFAULT_TEMPERATURE         = 21;
    /**
     * Given in the same units as the fields: 101200 Pa is 101.2 kPa.
     */
    public static final double DEFAULT_ATMOSPHERIC_PRESSURE = 101200;
    public static final double DEFAULT_RELATIVE_HUMIDITY   = 50;

    //========================================================================================
    // Constructors
    //========================================================================================

    /** Construct with default environmental values. */
    public D4Environment() {
        this.temperature          = DEFAULT_TEMPERATURE;
        this.atmosphericPressure  = DEFAULT_ATMOSPHERIC_PRESSURE;
        this.relativeHumidity     = DEFAULT_RELATIVE_HUMIDITY;
    }

    /** Copy constructor. */
    public D4Environment(D4Environment source) {
        // Copies the fields directly, so building a copy makes no notifySet call.
        this.temperature          = source.temperature;
        this.atmosphericPressure  = source.atmosphericPressure;
        this.relativeHumidity     = source.relativeHumidity;
    }

    //========================================================================================
    // Getters
    //========================================================================================

    public double getTemperature()          { return temperature; }
    public double getAtmosphericPressure()  { return atmosphericPressure; }
    public double getRelativeHumidity()     { return relativeHumidity; }

    //========================================================================================
    // Setters (each notifies)
    //========================================================================================

    public void setTemperature(double t) {
        // Calls notifySet even when t equals the current value, because the setter does no
        // comparison of its own.
        double old = this.temperature;
        this.temperature = t;
        notifySet(PROP_TEMPERATURE, old, t);
    }

    public void setAtmosphericPressure(double ap) {
        double old = this.atmosphericPressure;
        this.atmosphericPressure = ap;
        notifySet(PROP_ATMOSPHERIC_PRESSURE, old, ap);
    }

    public void setRelativeHumidity(double rh) {
        double old = this.relativeHumidity;
        this.relativeHumidity = rh;
        notifySet(PROP_RELATIVE_HUMIDITY, old, rh);
    }

    //========================================================================================
    // equals / hashCode
    //========================================================================================

    @Override
    public boolean equals(Object o) {
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // keeps equals in line with hashCode, which boxes the doubles.
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // D4Environment.
        if (o == null || getClass() != o.getClass()) return false;
        D4Environment that = (D4Environment) o;
        return Double.compare(temperature, that.temperature) == 0 &&
                Double.compare(atmosphericPressure, that.atmosphericPressure) == 0 &&
                Double.compare(relativeHumidity, that.relativeHumidity) == 0;
    }

    @Override
    public int hashCode() { return Objects.hash(temperature, atmosphericPressure, relativeHumidity); }

    @Override
    public String toString() {
        // The units are appended as text and match the stored units: C, Pa and percent.
        return "D4Environment{" +
                "temp=" + temperature + "C" +
                ", pressure=" + atmosphericPressure + "Pa" +
                ", humidity=" + relativeHumidity + "%" +
                '}';
    }
}
