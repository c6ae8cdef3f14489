/*
 * Holds the WPL family's per-pin e, b and g tables, its allowables, four limit checks and a fixed
 * single-point limit. Each check hands the forces list to WpFamilyLimits.worst, which reports the
 * cabinet with the highest measure as peak over allowable. An empty list fails, because worst
 * reads index 0 first. Top-box e and b come from the interface defaults, so they use E and B at
 * the pin. The two-point binding test is not overridden and so stays false.
 */
package com.evberen.d3.core.services.rigging.safety;

import java.util.List;

/**
 * WPL family limits.
 *
 * <p><b>Single-point limit:</b> constant 12 boxes, whatever the nearest hole.
 */
public class WplLimits implements WpFamilyLimits {

    // === Coefficients, indexed by pin ===

    private static final double[] E = {0.4445, 0.4443, 0.444,  0.4435, 0.4443, 0.4446, 0.4432, 0.4484};
    /**
     * Each table has eight entries, so valid pins run from 0 to 7.
     */
    private static final double[] B = {-5.5, -4.7, -4.1,  -3.0, -10.0, -1.1,  3.4,  2.3};
    private static final double[] G = {-5.0, -3.7, -2.1,   0.0,  -6.0, -6.1, -2.6,  9.8};

    // === Allowables ===

    private static final double NBB_ALLOWABLE = 25200;  // rear diagonal
    /**
     * Serves both the resultant check and the normal check.
     */
    private static final double NFB_ALLOWABLE = 21800;  // front bracket normal and resultant
    private static final double VFB_ALLOWABLE = 2380;   // front bracket shear

    /** Resultant: hypot(Nfbo, 1.6 * Vfbo). */
    private static final double RESULTANT_SHEAR_RATIO = 1.6;

    /** Shear: |Vfbo * 0.6|. */
    private static final double SHEAR_RATIO = 0.6;

    @Override
    public String systemId() {
        return "WPL";
    }

    @Override
    public double[] e() {
        // Returns a copy, so a caller writing into the array leaves the static table unchanged.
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
        // Example: Nfbo 3000 N and Vfbo 1000 N give a resultant of hypot(3000, 1600) = 3400 N,
        // which is a utilisation of 3400 / 21800, about 0.16.
        return List.of(
                WpFamilyLimits.worst("Rear diagonal", forces, NBB_ALLOWABLE,
                        f -> Math.abs(f.nbb())),
                WpFamilyLimits.worst("Front bracket resultant", forces, NFB_ALLOWABLE,
                        f -> Math.hypot(f.nfbo(), f.vfbo() * RESULTANT_SHEAR_RATIO)),
                WpFamilyLimits.worst("Front bracket shear", forces, VFB_ALLOWABLE,
                        f -> Math.abs(f.vfbo() * SHEAR_RATIO)),
                WpFamilyLimits.worst("Front bracket normal", forces, NFB_ALLOWABLE,
                        f -> Math.max(Math.abs(f.nfbu()), Math.abs(f.nfbo()))));
    }

    /** 12 boxes for the whole array. */
    @Override
    public int singlePointCabinetLimit(int nearestHole) {
        return 12;
    }
}
