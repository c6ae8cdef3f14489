package com.evberen.d3.core.services.rigging.safety;

import com.evberen.d3.model.project.soundsystem.deployment.LiftType;

import java.util.List;

/**
 * The full BGVC1 proof — the verdict plus the per-cabinet checks and the inputs that
 * produced them.
 *
 * <p>An undecided result ({@code NOT_APPLICABLE} / {@code NOT_AVAILABLE}) carries a
 * reason, empty {@code checks}/{@code forces} lists, no cabinet limit and {@code NaN}
 * pick loads.
 *
 * @param verdict     the overall verdict
 * @param reason      why the proof could not be decided; {@code null} when decided
 * @param liftType    how the array is suspended
 * @param cabinetCount the number of cabinets in the proof
 * @param cabinetLimit the binding maximum number of cabinets ({@link Integer#MAX_VALUE} when unknown)
 * @param checks      the checks, governing row = {@code max(utilisation)}
 * @param forces      the per-cabinet forces
 * @param totalMassKg the total rigged mass (kg)
 * @param frontLoadN  the front pick load (N), or {@code NaN}
 * @param rearLoadN   the rear pick load (N), or {@code NaN}
 */
public record Bgvc1Result(
        Bgvc1Verdict verdict,
        String reason,
        LiftType liftType,
        int cabinetCount,
        int cabinetLimit,
        List<Bgvc1Check> checks,
        List<CabinetForces> forces,
        double totalMassKg,
        double frontLoadN,
        double rearLoadN) {

    /**
     * Builds a result with no checks, forces, cabinet limit or pick loads.
     *
     * @param verdict     the verdict, typically {@code NOT_APPLICABLE} / {@code NOT_AVAILABLE}
     * @param reason      the reason the proof could not be decided
     * @param liftType    the lift type the evaluation was run under
     * @param totalMassKg the rigged mass (kg), or {@code NaN} if unavailable
     * @return an empty result carrying only the verdict, reason, lift type and mass
     */
    public static Bgvc1Result undecided(Bgvc1Verdict verdict, String reason, LiftType liftType, double totalMassKg) {
        // Integer.MAX_VALUE means "no limit", so hasCabinetLimit is false and cabinetLimitExceeded
        // can never be true here.
        return new Bgvc1Result(verdict, reason, liftType, 0, Integer.MAX_VALUE, List.of(), List.of(),
                totalMassKg, Double.NaN, Double.NaN);
    }

    /**
     * The governing check — the largest utilisation.
     *
     * @return the worst check, or {@code null} when {@code checks} is empty
     */
    public Bgvc1Check governingCheck() {
        // If several checks tie on the highest utilisation, any one of them may be returned.
        return checks.stream()
                .max((a, b) -> Double.compare(a.utilisation(), b.utilisation()))
                .orElse(null);
    }

    /**
     * Whether the pick loads were computed.
     *
     * @return {@code true} when {@link #rearLoadN}/{@link #frontLoadN} are real numbers
     */
    public boolean hasPickLoads() {
        // The NaN pick loads set by undecided are what makes this return false for undecided
        // results.
        return !Double.isNaN(frontLoadN) && !Double.isNaN(rearLoadN);
    }

    /**
     * Whether either pick load rounds to a negative value.
     *
     * @return {@code true} when a computed pick reaction is negative
     */
    public boolean negativeReaction() {
        // Rounding means a tiny negative reaction such as -0.4 N does not count; -0.6 N rounds to
        // -1 and does.
        return hasPickLoads()
                && (Math.round(rearLoadN) < 0 || Math.round(frontLoadN) < 0);
    }

    /**
     * Whether a finite cabinet limit applies.
     *
     * @return {@code true} when {@link #cabinetLimit} is not the {@code MAX_VALUE} sentinel
     */
    public boolean hasCabinetLimit() {
        return cabinetLimit != Integer.MAX_VALUE;
    }

    /**
     * Whether the array has more cabinets than the limit allows.
     *
     * @return {@code true} when {@code cabinetCount > cabinetLimit}
     */
    public boolean cabinetLimitExceeded() {
        // Also true for an undecided result, since 0 > MAX_VALUE can never hold.
        return cabinetCount > cabinetLimit;
    }
}
