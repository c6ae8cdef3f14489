package com.evberen.common.utils.units;

/**
 * Conversions between the model units (metres, kilograms, degrees Celsius) and the imperial
 * display units, and the display texts for them.
 */
public final class UnitsUtils {

    /** Metres in one international foot. */
    private static final double METERS_PER_FOOT = 0.3048;

    /** Kilograms in one avoirdupois pound. */
    private static final double KILOS_PER_POUND = 0.45359237;

    private UnitsUtils() {
    }

    public static double metersToFeet(double meters) {
        // 2 m / 0.3048 = 6.5617 ft.
        return meters / METERS_PER_FOOT;
    }

    public static double feetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    public static double kilosToPounds(double kilos) {
        // 100 kg / 0.45359237 = 220.46 lb.
        return kilos / KILOS_PER_POUND;
    }

    public static double celsiusToFahrenheit(double celsius) {
        // 20 °C gives 68 °F; -40 is the same in both scales.
        return celsius * 9d / 5d + 32d;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 68 °F gives 20 °C.
        return (fahrenheit - 32d) * 5d / 9d;
    }

    /**
     * "ft" for imperial units, "m" otherwise.
     */
    public static String lengthLabel(DistanceUnits units) {
        // Any value other than IMPERIAL, null included, gives the metric label.
        return units == DistanceUnits.IMPERIAL ? "ft" : "m";
    }

    /**
     * "lb" for imperial units, "kg" otherwise.
     */
    public static String massLabel(DistanceUnits units) {
        return units == DistanceUnits.IMPERIAL ? "lb" : "kg";
    }

    /**
     * The length in the given units as a number only, e.g. 2 m with IMPERIAL and 2 decimals gives
     * "6.56".
     */
    public static String formatLength(double meters, DistanceUnits units, int decimals) {
        double value = units == DistanceUnits.IMPERIAL ? metersToFeet(meters) : meters;
        // Formats in the default locale, so the separator may be a comma, e.g. "6,56". Decimals
        // must not be negative.
        return String.format("%." + decimals + "f", value);
    }

    /**
     * The mass in the given units with its label, e.g. 100 kg with IMPERIAL and 0 decimals gives
     * "220 lb".
     */
    public static String formatMass(double kilos, DistanceUnits units, int decimals) {
        double value = units == DistanceUnits.IMPERIAL ? kilosToPounds(kilos) : kilos;
        return String.format("%." + decimals + "f %s", value, massLabel(units));
    }

    /**
     * The length with two decimals and its label, e.g. "1.60 m" or "5.25 ft".
     */
    public static String convertMeters(double meters, DistanceUnits units) {
        return formatLength(meters, units, 2) + " " + lengthLabel(units);
    }

    /**
     * The mass with one decimal and its label, e.g. "85.0 kg" or "187.4 lb".
     */
    public static String convertKilos(double kilos, DistanceUnits units) {
        return formatMass(kilos, units, 1);
    }

}
