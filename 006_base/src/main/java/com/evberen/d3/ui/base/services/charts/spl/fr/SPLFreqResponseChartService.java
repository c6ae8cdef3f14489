/*
 * Converts and processes frequency-response data for SPL charts. Amplitudes become decibels,
 * radians become degrees, and a curve's sign changes can be counted. Complex responses are
 * smoothed by the injected unwrapped-phase fractional-octave smoother at the resolution set by the
 * SmoothingMethod. Their delay is compensated for a distance and speed of sound through
 * TransferFunctions.
 */
package com.evberen.d3.ui.base.services.charts.spl.fr;

import com.google.inject.Inject;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.model.spl.fr.FractionalOctaveSmoother;
import com.evberen.common.model.spl.fr.UnwrappedPhaseFractionalOctaveSmoother;
import com.evberen.common.model.spl.fr.dsp.TransferFunctions;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;
import com.evberen.d3.core.soundpressure.datastores.SplData;

import java.util.List;

public class SPLFreqResponseChartService {

    public static final double DEFAULT_COMPENSATION_DISTANCE = 0;

    /**
     * Because this is true, compensateResponses always applies the delay compensation.
     */
    private static final boolean APPLY_DELAY_COMPENSATION = true;

    @Inject
    private UnwrappedPhaseFractionalOctaveSmoother octaveSmoother;

    public Double toDecibels(Double amplitude) {
        return toDecibels(amplitude, SplData.DEFAULT_BALLOON_FORMAT);
    }

    public Double toDecibels(Double amplitude, ISpeakerLibrary.BalloonFormat balloonFormat) {
        if (balloonFormat.equals(ISpeakerLibrary.BalloonFormat.UNREFERENCED)) {
            // Unreferenced balloon data is scaled first: an amplitude of 1 gives 20·log10(50000),
            // about 94 dB, instead of 0 dB.
            amplitude *= 50000d;
        }
        // An amplitude of 0 gives negative infinity and a negative amplitude gives NaN.
        return 20d * Math.log10(amplitude);
    }

    public Double toDegrees(Double theta) {
        // For example, π radians gives 180 degrees.
        return theta * 180 / Math.PI;
    }

    /**
     * Count zero-crossings in a curve specified by x,y data set.
     *
     * @param dataSets Data points specifying a curve.
     * @return Number of zero-crossings
     */
    public long countZeroCrossings(List<RealDataSet> dataSets) {
        long zeroCrossingsCount = 0;
        // Starts at 0, so the first point counts only if it is exactly zero.
        double previousYValue = 0d;
        for (RealDataSet dataSet : dataSets) {
            double yValue = dataSet.getY();
            // Every exact zero counts once. Since a zero then sets previousYValue to 0, the
            // sequence -1, 0, 1 counts 1, and so does -1, 1, while 0, 0 counts 2.
            if (yValue == 0) {
                zeroCrossingsCount++;
            } else if (previousYValue < 0 && yValue > 0) {
                zeroCrossingsCount++;
            } else if (previousYValue > 0 && yValue < 0) {
                zeroCrossingsCount++;
            }
            previousYValue = yValue;
        }
        return zeroCrossingsCount;
    }

    private List<ComplexDataSet> performOctaveSmoothing(List<ComplexDataSet> complexDataSets, SmoothingMethod smoothingMethod, FractionalOctaveSmoother smoother) {
        // The smoother gets only the N of the chosen method.
        return smoother.smooth(complexDataSets, smoothingMethod.getN());
    }

    public List<ComplexDataSet> smooth(List<ComplexDataSet> complexDataSets, SmoothingMethod smoothingMethod) {

        return performOctaveSmoothing(complexDataSets, smoothingMethod, octaveSmoother);
    }

    private List<ComplexDataSet> compensateDelay(List<ComplexDataSet> complexDataSets, double distance, double speedOfSound) {
        return TransferFunctions.compensateDelay(complexDataSets, distance, speedOfSound);
    }

    /**
     * Compensate the delay of the given responses for the given distance.
     *
     * @param complexDataSets      Responses to compensate
     * @param compensationDistance Distance to which to compensate
     * @param speedOfSound         Speed of sound used for the compensation
     * @return Complex data sets with appropriate delay compensation
     */
    public List<ComplexDataSet> compensateResponses(List<ComplexDataSet> complexDataSets, double compensationDistance, double speedOfSound) {
        List<ComplexDataSet> compensatedResponses = complexDataSets;
        if (APPLY_DELAY_COMPENSATION) {
            // The result comes from TransferFunctions.compensateDelay, not from the input list
            // itself.
            compensatedResponses = compensateDelay(complexDataSets, compensationDistance, speedOfSound);
        }
        return compensatedResponses;
    }
}
