package com.evberen.d3.core.services.rigging.safety;

import java.util.List;

/**
 * WPS family limits.
 *
 * <p>The top box uses fixed grid e/b values instead of the per-pin
 * coefficients.
 *
 * <p>Checks: front bracket resultant, front bracket shear and the front
 * bracket interaction.
 */
public class WpsLimits implements WpFamilyLimits {

    // === Coefficients, indexed by pin ===

    private static final double[] E = { 0.3528, 0.3517, 0.35, 0.3533, 0.353, 0.3513 };
    /**
     * Six pins; these per-pin values are used for every box but the top one.
     */
    private static final double[] B = { -4.8, -3.1, -1.4, -7.4, -5.4, -1.7 };
    private static final double[] G = { -4.3, -2.1, 0.6, -3.4, 1.1, 8.3 };

    /** Top-box grid values. */
    static final double GRID_E = 0.3395;
    /**
     * These grid values replace E and B for the top box whatever the pin, so a pin index is not
     * checked there.
     */
    static final double GRID_B = -8.9;

    // === Allowables ===

    private static final double RESULTANT_ALLOWABLE = 8210;       // front bracket resultant
    private static final double SHEAR_ALLOWABLE = 1010;           // front bracket shear
    private static final double INTERACTION_NORMAL_ALLOWABLE = 15890; // interaction normal
    private static final double INTERACTION_SHEAR_ALLOWABLE = 13510;  // interaction shear
    /**
     * |Vfbo| 1000 N contributes 2750 / 13510 ≈ 0.20 to the interaction.
     */
    private static final double INTERACTION_SHEAR_RATIO = 2.75;   // ... * |Vfbo|

    /** Resultant: hypot(Nfbo, 1.6547619047619047 * Vfbo). */
    private static final double RESULTANT_SHEAR_RATIO = 1.6547619047619047;

    /** Shear: |Vfbo * 0.6547619047619048|. */
    private static final double SHEAR_RATIO = 0.6547619047619048;

    @Override
    public String systemId() {
        return "WPS";
    }

    @Override
    public double[] e() {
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
    public double topBoxE(int pin) {
        // The pin is ignored, so the top box never reads the per-pin E table.
        return GRID_E;
    }

    @Override
    public double topBoxB(int pin) {
        return GRID_B;
    }

    @Override
    public List<Bgvc1Check> checks(List<CabinetForces> forces) {
        // There is no rear diagonal or separate front normal check for this family; normal force
        // enters only through the resultant and the interaction.
        return List.of(
                WpFamilyLimits.worst("Front bracket resultant", forces, RESULTANT_ALLOWABLE,
                        f -> Math.hypot(f.nfbo(), f.vfbo() * RESULTANT_SHEAR_RATIO)),
                WpFamilyLimits.worst("Front bracket shear", forces, SHEAR_ALLOWABLE,
                        f -> Math.abs(f.vfbo() * SHEAR_RATIO)),
                WpFamilyLimits.worstInteraction("Front bracket interaction", forces,
                        f -> Math.abs(f.nfbo()) / INTERACTION_NORMAL_ALLOWABLE
                                + Math.abs(f.vfbo()) * INTERACTION_SHEAR_RATIO / INTERACTION_SHEAR_ALLOWABLE));
    }

    /** 16 boxes, whatever the nearest hole. */
    @Override
    public int singlePointCabinetLimit(int nearestHole) {
        // The nearest hole is ignored.
        return 16;
    }
}
