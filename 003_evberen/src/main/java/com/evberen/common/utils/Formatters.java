package com.evberen.common.utils;

import org.apache.commons.math3.complex.Complex;

/**
 * Text forms of values, independent of the locale.
 */
public final class Formatters {

    private Formatters() {
    }

    /**
     * The complex number in MATLAB notation, e.g. "1.5-2.0i" (the form MATLAB export files are
     * read back in).
     */
    public static String formatComplex(Complex value) {
        double imaginary = value.getImaginary();
        // -0.0 is not below zero, so it is written as "+0.0i". Double.toString may use exponent
        // form, e.g. "1.0E-5".
        String sign = imaginary < 0 ? "-" : "+";
        return Double.toString(value.getReal()) + sign + Double.toString(Math.abs(imaginary)) + "i";
    }

}
