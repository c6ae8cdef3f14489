/*
 * Holds a point array, a Marker and an offset; the float points are converted to doubles once at
 * construction, and getPoints returns that stored array itself rather than a copy.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes;

import com.evberen.common.utils.ArrayUtils;
import com.evberen.d3.ui.base.components.d2.d2slicepane.model.Marker;

public class ResultFace {

    private final double[] points;
    private final Marker marker;
    private final double offset;

    public ResultFace(float[] points, Marker marker, double offset) {
        this.points = ArrayUtils.toDoubleArray(points);
        this.marker = marker;
        this.offset = offset;
    }

    public double[] getPoints() {
        return points;
    }

    public Marker getMarker() {
        return marker;
    }

    public double getOffset() {
        return offset;
    }
}
