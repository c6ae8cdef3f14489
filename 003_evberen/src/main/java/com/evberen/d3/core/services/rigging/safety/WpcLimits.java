package com.evberen.d3.core.services.rigging.safety;

import java.util.List;

/**
 * WPC family limits.
 *
 * <p>Checks: rear diagonal, front bracket normal, front bracket resultant and
 * the lower and upper bracket interactions
 * (|N| / N-max + |V| × ratio / V-max).
 */
public class WpcLimits implements WpFamilyLimits {

    // === Coefficients, indexed by pin ===

    private static final double[] E = { 0.3951, 0.3929, 0.3895, 0.3957, 0.3924, 0.3715 };
    /**
     * B and G hold one value per pin, the same length as E, six pins for this family.
     */
    private static final double[] B = { 0.8, -2.1, -5.9, -1.8, -8.2, -23.4 };
    private static final double[] G = { 1.3, -1.1, -3.9, 2.2, -1.7, -13.4 };

    // === Allowables ===

    private static final double NBB_ALLOWABLE = 9440;            // rear diagonal
    private static final double NFB_ALLOWABLE = 12890;           // front bracket normal

    /**
     * The resultant uses Vfbo unscaled, unlike the WPL and WPS resultants.
     */
    private static final double RESULTANT_ALLOWABLE = 15400;     // front bracket resultant
    private static final double LOWER_NORMAL_ALLOWABLE = 17090;  // lower bracket normal
    private static final double LOWER_SHEAR_ALLOWABLE = 24800;   // lower bracket shear
    /**
     * Shear is scaled by this ratio before division; |V| 1000 N gives 8000 / 24800 ≈ 0.32 of the
     * interaction.
     */
    private static final double LOWER_SHEAR_RATIO = 8.0;
    private static final double UPPER_NORMAL_ALLOWABLE = 19870;  // upper bracket normal
    private static final double UPPER_SHEAR_ALLOWABLE = 12050;    // upper bracket shear
    private static final double UPPER_SHEAR_RATIO = 4.0;

    /** Two-point front reaction below which the single-point limit binds. */
    private static final double FRONT_REACTION_BINDS_BELOW_N = 300;

    @Override
    public String systemId() {
        return "WPC";
    }

    @Override
    public double[] e() {
        // A copy is returned so callers cannot alter the shared static table.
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
        // The list order is the order in which the checks are reported.
        return List.of(
                WpFamilyLimits.worst("Rear diagonal", forces, NBB_ALLOWABLE,
                        f -> Math.abs(f.nbb())),
                WpFamilyLimits.worst("Front bracket normal", forces, NFB_ALLOWABLE,
                        f -> Math.max(Math.abs(f.nfbu()), Math.abs(f.nfbo()))),
                WpFamilyLimits.worst("Front bracket resultant", forces, RESULTANT_ALLOWABLE,
                        f -> Math.hypot(f.nfbo(), f.vfbo())),
                WpFamilyLimits.worstInteraction("Lower bracket interaction", forces,
                        f -> Math.abs(f.nfbu()) / LOWER_NORMAL_ALLOWABLE
                                + Math.abs(f.vfbu()) * LOWER_SHEAR_RATIO / LOWER_SHEAR_ALLOWABLE),
                WpFamilyLimits.worstInteraction("Upper bracket interaction", forces,
                        f -> Math.abs(f.nfbo()) / UPPER_NORMAL_ALLOWABLE
                                + Math.abs(f.vfbo()) * UPPER_SHEAR_RATIO / UPPER_SHEAR_ALLOWABLE));
    }

    // === Single-point rule ===

    /** 20 boxes up to hole 13; 33 − hole for holes 14 to 20; else 13. */
    @Override
    public int singlePointCabinetLimit(int nearestHole) {
        // Holes 13 and below all allow 20, and hole 14 gives 33 − 14 = 19, so the limit steps down
        // by one per hole without a jump.
        if (nearestHole <= 13) return 20;
        // Hole 20 gives 13, equal to the value for holes beyond 20, so the limit stays flat past
        // the range.
        return nearestHole <= 20 ? 33 - nearestHole : 13;
    }

    /** A front reaction under 300 N makes the single-point limit bind. */
    @Override
    public boolean singlePointLimitBindsOnTwoPoint(double frontReactionNewtons) {
        // Strictly less than: a reaction of exactly 300 N leaves the two-point rule in force.
        return frontReactionNewtons < FRONT_REACTION_BINDS_BELOW_N;
    }
}
