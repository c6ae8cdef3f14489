/*
 * Smooths a complex response on an evenly spaced frequency grid by giving each point the
 * root-mean-square magnitude of the bins within a 1/n-octave range of it, expressed in bin
 * indices. The phase is discarded, since every result has a zero imaginary part. The grid spacing
 * is taken from the first two points only.
 */
package com.evberen.common.model.spl.fr;

import com.evberen.common.utils.Formatters;
import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RmsMagnitudeFractionalOctaveSmoother implements FractionalOctaveSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleEnergyFractionalOctaveSmoother.class);

    @Override
    public List<ComplexDataSet> smooth(List<ComplexDataSet> responses, int n) {

        if (n == 0)
            return responses;

        int noOfBins = responses.size();

        // With fewer than two points no spacing can be measured, so a copy of the input is
        // returned.
        if (noOfBins < 2) {
            return new ArrayList<>(responses);
        }

        // Frequency resolution
        double f0 = responses.get(0).getX(); // first frequency
        double df = responses.get(1).getX() - responses.get(0).getX(); // df

        // Bin-index offset
        int startIndex = (int) Math.round(f0 / df); // number of zero bins

        List<ComplexDataSet> smoothedResponses = new ArrayList<>();

        for (int k = 0; k < noOfBins; k++) {
            Double freq = responses.get(k).getX();

            // --- Compute absolute bin indices ---
            int absK = k + startIndex;
            // With n = 3 and absK = 10 the range is round(8.909) = 9 to round(11.225) = 11, which
            // maps back to list indices 8 to 10 before clamping to the list bounds.
            int absA = (int) Math.round(absK * Math.pow(2.0, -1.0 / (2.0 * n)));
            int absB = (int) Math.round(absK * Math.pow(2.0, 1.0 / (2.0 * n)));

            // --- Map back to local array indices ---
            int a = Math.max(0, absA - startIndex);
            int b = Math.min(noOfBins - 1, absB - startIndex);

            LOGGER.trace(String.format("Freq %s: n=%s, k=%s, absK=%s, a=%s, b=%s",
              freq, n, k, absK, a, b));

            double sum = 0.0;
            int count = 0;
            for (int i = a; i <= b; i++) {

                Complex x_i = responses.get(i).getY();
                double re = x_i.getReal();
                double im = x_i.getImaginary();
                sum += re * re + im * im; // |x_i|^2
                count++;
            }

            // RMS magnitude
            Complex y_k;
            if (count > 0) {
                y_k = new Complex(Math.sqrt(sum / count), 0.0);
            } else {
                // If no bins inside the range, keep the original sample
                y_k = responses.get(k).getY();
            }
            LOGGER.trace(String.format("Freq %s: Input response %s smoothed by 1/%s octave to %s",
              freq, Formatters.formatComplex(responses.get(k).getY()), n, Formatters.formatComplex(y_k)));
            smoothedResponses.add(new ComplexDataSet(
              freq, y_k));

        }
        return smoothedResponses;
    }
}
