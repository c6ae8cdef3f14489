package com.evberen.d3.core.services.rigging.safety;

/**
 * The overall BGVC1 verdict for an array: three decided outcomes and two states in
 * which the proof could not be decided.
 *
 * <ul>
 *   <li>{@link #PASS} — the peak utilisation is below 1 and the cabinet limit holds.</li>
 *   <li>{@link #DIN_ONLY} — the peak utilisation is at least 1 but below 2.</li>
 *   <li>{@link #FAIL} — the peak utilisation is 2 or more, or the cabinet limit is exceeded.</li>
 *   <li>{@link #NOT_APPLICABLE} — BGVC1 does not apply (e.g. a ground stack).</li>
 *   <li>{@link #NOT_AVAILABLE} — the data needed to assess the array is missing.</li>
 * </ul>
 */
public enum Bgvc1Verdict {
    /** Peak utilisation below 1 within the cabinet limit. */
    PASS,
    /** Peak utilisation at least 1 but below 2. */
    DIN_ONLY,
    /** Peak utilisation 2 or more, or the cabinet limit exceeded. */
    FAIL,
    /** BGVC1 does not apply to this array (e.g. a ground stack). */
    NOT_APPLICABLE,
    /** The inputs needed to assess the array are missing. */
    NOT_AVAILABLE;

    /**
     * Whether the verdict is decided.
     *
     * @return {@code true} only for {@link #PASS}, {@link #DIN_ONLY} and {@link #FAIL}
     */
    public boolean isDecided() {
        // Only these three verdicts come with checks; the other two are created through
        // Bgvc1Result.undecided.
        return this == PASS || this == DIN_ONLY || this == FAIL;
    }

    /**
     * The BGVC1 line's status: {@code PASS} only for {@link #PASS}, {@code FAIL} for the
     * other decided verdicts, {@code NOT_APPLICABLE} when undecided.
     *
     * @return {@link Status#PASS}, {@link Status#FAIL} or {@link Status#NOT_APPLICABLE}
     */
    public Status bgvc1Status() {
        if (!isDecided()) {
            return Status.NOT_APPLICABLE;
        }
        // DIN_ONLY counts as a BGVC1 failure but a DIN 18800 pass, so the two status lines can
        // disagree for the same verdict.
        return (this == PASS) ? Status.PASS : Status.FAIL;
    }

    /**
     * The DIN 18800 line's status: {@code FAIL} only for {@link #FAIL}, {@code PASS} for
     * the other decided verdicts, {@code NOT_APPLICABLE} when undecided.
     *
     * @return the DIN 18800 line's status
     */
    public Status din18800Status() {
        if (!isDecided()) {
            return Status.NOT_APPLICABLE;
        }
        // A FAIL caused by the cabinet limit alone also fails the DIN line, even when the peak
        // utilisation is below 1.
        return (this == FAIL) ? Status.FAIL : Status.PASS;
    }

    /**
     * The status a verdict line can show.
     */
    public enum Status {
        PASS,
        FAIL,
        NOT_APPLICABLE;

        /**
         * The short status text: "N/A" for {@link #NOT_APPLICABLE}, otherwise the constant name.
         *
         * @return the short status text
         */
        public String label() {
            // Any constant added here later would display its raw name.
            return (this == NOT_APPLICABLE) ? "N/A" : name();
        }
    }
}
