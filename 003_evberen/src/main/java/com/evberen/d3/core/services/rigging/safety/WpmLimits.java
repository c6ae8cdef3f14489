package com.evberen.d3.core.services.rigging.safety;

import java.util.List;

/**
 * WPM family limits.
 *
 * <p>Checks: rear diagonal, front bracket normal, front bracket resultant
 * (vector resultant of Nfbo and Vfbo) and the lower bracket interaction.
 */
public class WpmLimits implements WpFamilyLimits {

    // === Coefficients, indexed by pin ===

    private static final double[] E = { 0.2702, 0.2841, 0.2928, 0.2632, 0.2881 };
    /**
     * Five pins here, so any pin index must be below 5.
     */
    private static final double[] B = { -12.7, -5.6, 5.0, -22.0, 9.9 };
    private static final double[] G = { -12.2, -3.6, 9.0, -15.5, -0.1 };

    // === Allowables ===

    private static final double NBB_ALLOWABLE = 11900;           // rear diagonal
    /**
     * The normal check and the resultant check are measured against this same allowable.
     */
    private static final double NFB_ALLOWABLE = 5150;            // front bracket normal and resultant
    private static final double LOWER_NORMAL_ALLOWABLE = 13750;  // lower bracket normal
    private static final double LOWER_SHEAR_ALLOWABLE = 8010;    // lower bracket shear
    private static final double LOWER_SHEAR_RATIO = 3.5;

    @Override
    public String systemId() {
        return "WPM";
    }

    @Override
    public double[] e() {
        // A copy is returned so callers cannot change the static coefficients.
        return E.clone();
    }

    @Override
    public double[] b() {
        return B.clone();
    }

    @Override
    public double[] g() {
        return G.clone();
    }

    @Override
    public List<Bgvc1Check> checks(List<CabinetForces> forces) {
        // Only the lower bracket interaction is checked; there is no upper bracket check.
        return List.of(
                WpFamilyLimits.worst("Rear diagonal", forces, NBB_ALLOWABLE,
                        f -> Math.abs(f.nbb())),
                WpFamilyLimits.worst("Front bracket normal", forces, NFB_ALLOWABLE,
                        f -> Math.max(Math.abs(f.nfbu()), Math.abs(f.nfbo()))),
                WpFamilyLimits.worst("Front bracket resultant", forces, NFB_ALLOWABLE,
                        f -> Math.hypot(f.nfbo(), f.vfbo())),
                WpFamilyLimits.worstInteraction("Lower bracket interaction", forces,
                        f -> Math.abs(f.nfbu()) / LOWER_NORMAL_ALLOWABLE
                                + Math.abs(f.vfbu()) * LOWER_SHEAR_RATIO / LOWER_SHEAR_ALLOWABLE));
    }

    /** 16 boxes, whatever the nearest hole. */
    @Override
    public int singlePointCabinetLimit(int nearestHole) {
        // The nearest hole is ignored.
        return 16;
    }
}
