package com.evberen.d3.core.services.rigging.safety;

/**
 * One BGVC1 utilisation row — the applied load {@code force} against the allowable
 * {@code allowable}. Interaction rows ({@code allowable == 1}) carry the utilisation
 * directly in {@code force}.
 *
 * @param name            display name of the check
 * @param force           the applied load, or the interaction utilisation for interaction rows
 * @param allowable       the allowable capacity; {@code 1} marks an interaction row
 * @param utilisation     the utilisation of this check
 * @param governingBoxNumber the cabinet whose value governs this row
 */
public record Bgvc1Check(String name, double force, double allowable, double utilisation, int governingBoxNumber) {

    /**
     * An interaction row — its utilisation is used as-is.
     *
     * @param name            display name
     * @param utilisation     the interaction value
     * @param governingBoxNumber the governing cabinet
     * @return the completed check row
     */
    public static Bgvc1Check interaction(String name, double utilisation, int governingBoxNumber) {
        // Uses allowable 1.0 so force/1 equals the utilisation, and isInteraction recognises the
        // row from that value.
        return new Bgvc1Check(name, utilisation, 1.0, utilisation, governingBoxNumber);
    }

    /**
     * Whether this row is an interaction rather than a load-versus-limit check.
     *
     * @return {@code true} for an interaction row
     */
    public boolean isInteraction() {
        // This is an exact comparison, so a load-versus-limit row whose allowable is exactly 1.0
        // is also reported as an interaction.
        return allowable == 1.0;
    }

    /**
     * The utilisation as a percentage, for display.
     *
     * @return {@code utilisation * 100}
     */
    public double utilisationPercent() {
        // For example a utilisation of 0.87 is shown as 87.0.
        return utilisation * 100.0;
    }
}
