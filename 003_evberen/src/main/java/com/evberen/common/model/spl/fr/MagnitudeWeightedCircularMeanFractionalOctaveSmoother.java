/*
 * Smooths a complex frequency response over a 1/denominator-octave band around each point: the
 * magnitude becomes the mean of the magnitudes inside the band, and the phase becomes the angle of
 * the summed complex values, a circular mean in which larger values weigh more. Each point rescans
 * the whole list to find its band.
 */
package com.evberen.common.model.spl.fr;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagnitudeWeightedCircularMeanFractionalOctaveSmoother implements FractionalOctaveSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger(MagnitudeWeightedCircularMeanFractionalOctaveSmoother.class);

    @Override
    public List<ComplexDataSet> smooth(List<ComplexDataSet> splValues, int denominator) {
        int len = splValues.size();
        // Empty input or a zero denominator returns the caller's list itself.
        if (len == 0 || denominator == 0) {
            LOGGER.trace("No data presented, or no smoothing requested, returning original SPL values unsmoothed...");
            return splValues;
        }

        LOGGER.trace("Performing 1/{} octave smoothing...", denominator);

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

            double sumMag = 0.0;
            double sumRe = 0.0;
            double sumIm = 0.0;
            int count = 0;

            for (int j = 0; j < len; j++) {
                ComplexDataSet binJ = splValues.get(j);
                double frequencyJ = binJ.getX();

                if (frequencyJ >= fLow && frequencyJ <= fHigh) {
                    Complex y = binJ.getY();
                    sumMag += y.abs();
                    sumRe += y.getReal();
                    sumIm += y.getImaginary();
                    count++;
                }
            }

            double smoothedMagnitude;
            double smoothedPhase;

            if (count > 0) {
                smoothedMagnitude = sumMag / count;
                // Summing the complex values avoids the wrap-around of averaging raw angles: two
                // unit values at 170° and -170° sum to a vector pointing at 180°, whereas the
                // plain mean of the angles would be 0°. If the values cancel exactly, atan2(0, 0)
                // gives a phase of 0.
                smoothedPhase = Math.atan2(sumIm, sumRe);
            } else {
                // Leave unchanged
                smoothedMagnitude = magnitude;
                smoothedPhase = angle;
            }

            // Reconstruct complex value
            Complex complex = new Complex(
              smoothedMagnitude * Math.cos(smoothedPhase),
              smoothedMagnitude * Math.sin(smoothedPhase));

            smoothed.add(i, new ComplexDataSet(freq, complex));
        }
        return smoothed;
    }
}
