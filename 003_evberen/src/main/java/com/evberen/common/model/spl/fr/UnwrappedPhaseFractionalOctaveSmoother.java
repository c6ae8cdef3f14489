/*
 * Smooths a complex frequency response over a 1/denominator-octave band around each point by
 * averaging the magnitudes and the unwrapped phases of the bins inside the band. The phases are
 * unwrapped once up front, so the phase average follows the continuous phase curve rather than
 * values folded into ±π; the averaged polar value is then turned back into real and imaginary
 * parts.
 */
package com.evberen.common.model.spl.fr;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnwrappedPhaseFractionalOctaveSmoother implements FractionalOctaveSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnwrappedPhaseFractionalOctaveSmoother.class);

    @Override
    public List<ComplexDataSet> smooth(List<ComplexDataSet> splValues, int denominator) {
        int len = splValues.size();
        if (len == 0 || denominator == 0) {
            LOGGER.trace("No data presented, or no smoothing requested, returning original SPL values unsmoothed...");
            return splValues;
        }

        // First, unwrap the phase to avoid ±π jump issues
        double[] unwrappedPhase = unwrapPhase(splValues, len);

        LOGGER.trace("Performing 1/{} octave smoothing...", denominator);

        double lowMul = Math.pow(2.0, -1.0 / (2.0 * denominator));
        double highMul = Math.pow(2.0, 1.0 / (2.0 * denominator));

        List<ComplexDataSet> smoothed = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            ComplexDataSet complexDataSet = splValues.get(i);
            double freq = complexDataSet.getX();


            double fLow = freq * lowMul;
            double fHigh = freq * highMul;

            // Original magnitude, used if no bins fall inside the band
            double magnitude = complexDataSet.getY().abs();

            double sumMag = 0.0;
            double sumPhase = 0.0;
            int count = 0;

            for (int j = 0; j < len; j++) {
                ComplexDataSet binJ = splValues.get(j);
                double frequencyJ = binJ.getX();

                if (frequencyJ >= fLow && frequencyJ <= fHigh) {
                    sumMag += binJ.getY().abs();
                    sumPhase += unwrappedPhase[j];
                    count++;
                }
            }

            double smoothedMagnitude;
            double smoothedPhase;

            if (count > 0) {
                smoothedMagnitude = sumMag / count;
                smoothedPhase = sumPhase / count;
            } else {
                // leave unchanged
                smoothedMagnitude = magnitude;
                // The fallback uses the unwrapped phase, which differs from the original only by
                // whole turns, so cosine and sine give back the original direction.
                smoothedPhase = unwrappedPhase[i];
            }

            // Reconstruct complex value
            Complex complex = new Complex(
              smoothedMagnitude * Math.cos(smoothedPhase),
              smoothedMagnitude * Math.sin(smoothedPhase));

            smoothed.add(i, new ComplexDataSet(freq, complex));
        }
        return smoothed;
    }

    // Helper method to unwrap phase
    private static double[] unwrapPhase(List<ComplexDataSet> splValues, int len) {
        double[] unwrapped = new double[len];
        unwrapped[0] = splValues.get(0).getY().getArgument();

        for (int k = 1; k < len; k++) {
            double curr = splValues.get(k).getY().getArgument();
            double prev = splValues.get(k - 1).getY().getArgument();
            // Each argument lies in [-π, π], so diff lies in [-2π, 2π] and at most one loop below
            // changes it; for phases 3.0 then -3.0, diff is -6.0, becomes about 0.283, and the
            // unwrapped phase continues to about 3.283.
            double diff = curr - prev;

            // Normalize diff to be within [-PI, PI]
            while (diff > Math.PI) diff -= 2 * Math.PI;
            while (diff < -Math.PI) diff += 2 * Math.PI;

            unwrapped[k] = unwrapped[k - 1] + diff;
        }
        return unwrapped;
    }
}
