/*
 * Clamps a splay angle to the range from minSplay to maxSplay; the cabinet index and cabinet count
 * are accepted but do not change the result.
 */
package com.evberen.d3.core.slice.domain;

public final class ArrayConfigurationCascade {
    private ArrayConfigurationCascade() {}

    public static double clampSplay(
            double splayDegrees,
            int cabinetIndex,
            int numCabinets,
            double minSplay,
            double maxSplay
    ) {
        return Math.max(minSplay, Math.min(maxSplay, splayDegrees));
    }
}
