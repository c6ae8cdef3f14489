package com.evberen.d3.core.services.rigging.safety;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * The strategy every WP family carries: the coefficient arrays, the limit
 * checks and the family's single-point rule.
 */
public interface WpFamilyLimits {

    /** The library system id this row set is keyed on. */
    String systemId();

    /** e coefficients, one per pin position. */
    double[] e();

    /** b coefficients, one per pin position. */
    double[] b();

    /** g coefficients, one per pin position. */
    double[] g();

    /** Top-box e value; families without an override reuse {@link #e} at the given pin. */
    default double topBoxE(int pin) {
        // Pin indexes the coefficient arrays directly; a pin outside the family's array length
        // throws.
        return e()[pin];
    }

    /** Top-box b value; see {@link #topBoxE}. */
    default double topBoxB(int pin) {
        return b()[pin];
    }

    /** Single-point cabinet limit for the array's nearest hole number. */
    int singlePointCabinetLimit(int nearestHole);

    /**
     * Whether the family's single-point limit binds instead of the two-point
     * rule for the given two-point front reaction.
     */
    default boolean singlePointLimitBindsOnTwoPoint(double frontReactionNewtons) {
        // By default no front reaction makes the single-point limit bind; only families that
        // override this change it.
        return false;
    }

    /** The family's limit checks over the per-cabinet forces. */
    List<Bgvc1Check> checks(List<CabinetForces> envelope);

    /** The check at the cabinet where the measure peaks, against the given allowable. */
    static Bgvc1Check worst(String name, List<CabinetForces> envelope,
                            double allowable, ToDoubleFunction<CabinetForces> measure) {
        // The first cabinet seeds the search, so an empty envelope throws here rather than
        // returning a check.
        CabinetForces governing = envelope.get(0);
        double peak = measure.applyAsDouble(governing);
        for (CabinetForces f : envelope) {
            double value = measure.applyAsDouble(f);
            // A strict comparison keeps the earliest cabinet when two tie on the peak.
            if (value > peak) {
                peak = value;
                governing = f;
            }
        }
        // Utilisation is peak over allowable; 7080 against 9440 gives 0.75. Anything above 1
        // exceeds the allowable.
        return new Bgvc1Check(name, peak, allowable, peak / allowable, governing.boxNumber());
    }

    /** The same peak search over a utilisation measure, reported as an interaction check. */
    static Bgvc1Check worstInteraction(String name, List<CabinetForces> envelope,
                                       ToDoubleFunction<CabinetForces> utilisation) {
        // An allowable of 1 makes the peak itself the utilisation, since the measure is already a
        // sum of ratios.
        Bgvc1Check w = worst(name, envelope, 1.0, utilisation);
        return Bgvc1Check.interaction(name, w.utilisation(), w.governingBoxNumber());
    }
}
