/*
 * Converts a library Vector3Type into either a Point or an x, y, z double array by calling
 * doubleValue() on each coordinate. A null src or a null coordinate throws NullPointerException.
 * The private constructor keeps this a static-only holder.
 */
package com.evberen.d3.model.speakerlibrary;

import com.evberen.common.speaker.library.xsd.speaker.Vector3Type;
import com.evberen.d3.model.base.Point;

final class LibraryUtils {

    private LibraryUtils() {
    }

    public static Point convert2Point(final Vector3Type src) {
        final double x = src.getX().doubleValue();
        final double y = src.getY().doubleValue();
        final double z = src.getZ().doubleValue();
        return new Point(x, y, z);
    }

    public static double[] convert2DoubleArray(final Vector3Type src) {
        final double x = src.getX().doubleValue();
        final double y = src.getY().doubleValue();
        final double z = src.getZ().doubleValue();
        return new double[] {x, y, z};
    }
}
