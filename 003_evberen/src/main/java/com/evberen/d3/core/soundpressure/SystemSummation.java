/*
 * Mixes the complex sum and the power sum of pressure over a 50 Hz band that ends at a given stop
 * frequency. complexWeight gives the mix factor, and blend writes the mixed real and imaginary
 * parts into out, which must hold at least two elements.
 */
package com.evberen.d3.core.soundpressure;

/**
 * Blends coherent (complex sum) and incoherent (RMS / power sum) pressure addition
 * across the crossover region. Pure math; callers own the arrays.
 */
final class SystemSummation {
    static final double CROSSOVER_WIDTH_HZ = 50.0;

    private SystemSummation() {}

    static double complexWeight(double frequency, double complexStopFreq) {
        double startFreq = complexStopFreq - CROSSOVER_WIDTH_HZ;
        if (frequency <= startFreq) return 1.0;
        if (frequency >= complexStopFreq) return 0.0;
        // With a stop frequency of 200, the band starts at 150, so 175 Hz gives a weight of 0.5.
        return 1.0 - (frequency - startFreq) / CROSSOVER_WIDTH_HZ;
    }

    static void blend(double totalReal, double totalImag, double totalPower, double complexWeight, double[] out) {
        double coherentAmplitude = Math.hypot(totalReal, totalImag);
        double powerAmplitude = Math.sqrt(totalPower);
        double amplitude = complexWeight * coherentAmplitude + (1.0 - complexWeight) * powerAmplitude;
        // Phase is scaled by the weight. For 3+4i with a power of 9 and a weight of 0.5, the
        // amplitude is 0.5·5 + 0.5·3 = 4, at half the angle of 3+4i.
        double phase = (coherentAmplitude == 0) ? 0.0 : complexWeight * Math.atan2(totalImag, totalReal);
        out[0] = amplitude * Math.cos(phase);
        out[1] = amplitude * Math.sin(phase);
    }
}
