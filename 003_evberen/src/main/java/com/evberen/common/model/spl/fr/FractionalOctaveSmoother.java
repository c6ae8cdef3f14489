/*
 * Contract for smoothing a list of complex frequency-response points over 1/denominator-octave
 * bands.
 */
package com.evberen.common.model.spl.fr;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.List;

public interface FractionalOctaveSmoother {
    List<ComplexDataSet> smooth(List<ComplexDataSet> splValues, int denominator);
}
