/*
 * Smooths a complex response by giving each point the square root of the mean energy of bins
 * k·2^(-1/(2n)) to k·2^(1/(2n)), treating list position k as the bin number. The result is real,
 * so the phase is dropped.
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
public class SimpleEnergyFractionalOctaveSmoother implements FractionalOctaveSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleEnergyFractionalOctaveSmoother.class);

    @Override
    public List<ComplexDataSet> smooth(List<ComplexDataSet> responses, int n) {
        if (n == 0)
            return responses;

        List<ComplexDataSet> smoothedResponses = new ArrayList<>();

        int noOfBins = responses.size();

        for (int k = 0; k < noOfBins; k++) {

            Double freq = responses.get(k).getX();

            // For k = 10 and n = 3 this gives a = round(8.909) = 9 and b = round(11.225) = 11; at
            // k = 0 both are 0, so the first point becomes its own magnitude.
            int a = (int) Math.round(k * Math.pow(2.0, -1.0 / (2.0 * n)));
            int b = (int) Math.round(k * Math.pow(2.0, 1.0 / (2.0 * n)));

            LOGGER.trace(String.format("Freq %s: n=%s, k=%s, a=%s, b=%s", freq, n, k, a, b));

            // sum of |x_i|^2
            double sum = 0.0;
            for (int i = a; i <= b && i < noOfBins; i++) {

                Complex x_i = responses.get(i).getY();
                double x_i_real = x_i.getReal();
                double x_i_imag = x_i.getImaginary();
                double x_i_conj_imag = -x_i_imag; // Complex conjugate, used to calculate energy per bin

                // Multiplying by the conjugate leaves re² + im², the squared magnitude of the bin.
                double realProduct = x_i_real * x_i_real - x_i_imag * x_i_conj_imag;

                sum += realProduct;
            }

            // magnitude is sqrt of mean energy
            Complex y_k = new Complex(Math.sqrt(sum * (1.0 / (Math.min(b, noOfBins - 1) - a + 1.0))));
            LOGGER.trace(String.format("Freq %s: Input response %s smoothed by 1/%s octave to %s",
              freq, Formatters.formatComplex(responses.get(k).getY()), n, Formatters.formatComplex(y_k)));
            smoothedResponses.add(new ComplexDataSet(freq,
              y_k));
        }
        return smoothedResponses;
    }
}
