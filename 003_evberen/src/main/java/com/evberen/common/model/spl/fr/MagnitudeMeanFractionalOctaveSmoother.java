/*
 * Smooths a complex frequency response by replacing each point's magnitude with the plain mean of
 * the magnitudes of every point whose frequency lies within a 1/denominator-octave band centred on
 * it, while keeping that point's own phase. The band is found by scanning the whole list for each
 * point, so the cost grows with the square of the list length.
 */
package com.evberen.common.model.spl.fr;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagnitudeMeanFractionalOctaveSmoother implements FractionalOctaveSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger(MagnitudeMeanFractionalOctaveSmoother.class);

    @Override
    public List<ComplexDataSet> smooth(List<ComplexDataSet> splValues, int denominator) {
        int len = splValues.size();
        // An empty list or a zero denominator returns the same list instance, not a copy.
        if (len == 0 || denominator == 0) {
            LOGGER.trace("No data presented, or no smoothing requested, returning original SPL values unsmoothed...");
            return splValues;
        }

        LOGGER.trace("Performing 1/{} octave smoothing...", denominator);

        // The band runs from f·2^(-1/(2d)) to f·2^(1/(2d)); for d = 3 these multipliers are about
        // 0.891 and 1.122, so the band around 1000 Hz covers roughly 891 to 1122 Hz.
        double lowMul = Math.pow(2.0, -1.0 / (2.0 * denominator));
        double highMul = Math.pow(2.0, 1.0 / (2.0 * denominator));

        List<ComplexDataSet> smoothed = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            ComplexDataSet complexDataSet = splValues.get(i);
            double freq = complexDataSet.getX();
            double fLow = freq * lowMul;
            double fHigh = freq * highMul;

            // Preserve original magnitude and phase
            double magnitude = complexDataSet.getY().abs();
            double angle = complexDataSet.getY().getArgument();

            double sum = 0.0;
            int count = 0;

            for (int j = 0; j < len; j++) {
                ComplexDataSet binJ = splValues.get(j);
                double frequencyJ = binJ.getX();
                double magnitudeJ = binJ.getY().abs();

                if (frequencyJ >= fLow && frequencyJ <= fHigh) {
                    sum += magnitudeJ;
                    count++;
                }
            }

            double smoothedMagnitude = (count > 0) ? sum / count : magnitude;

            // Reconstruct complex value
            Complex complex = new Complex(
              smoothedMagnitude * Math.cos(angle),
              smoothedMagnitude * Math.sin(angle)
            );

            smoothed.add(i, new ComplexDataSet(freq, complex));
        }
        return smoothed;
    }
}
