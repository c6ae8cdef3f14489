/*
 * Keeps the three acoustic results of a 2D view (base, ideal and optimised) along with a
 * ComputationStatus, and reports changes through the inherited notifySet under the PROP_ keys. A
 * new model starts DIRTY with all three results null. The copy constructor makes a separate
 * snapshot. Each setter notifies its own key, but applyResults replaces all four values at once
 * and notifies only PROP_STATUS, so every result is already in place when that single notification
 * goes out.
 */
package com.evberen.d3.model.project.venue.slice.d4.acoustic;

import com.evberen.common.model.base.notification.Notifier;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;

/**
 * Top-level model for the 2D acoustics view.
 *
 * Holds the base, ideal and optimised acoustic results together with their computation status.
 */
public class Acoustic2DModel extends Notifier
{
    //========================================================================================
    // Property keys
    //========================================================================================

    public static final String PROP_STATUS = "status";
    /**
     * Each result setter uses its own key below, while applyResults uses none of them.
     */
    public static final String PROP_BASE_RESULT = "baseResult";
    public static final String PROP_IDEAL_RESULT = "idealResult";
    public static final String PROP_OPTIMISED_RESULT = "optimisedResult";

    //========================================================================================
    // Model state
    //========================================================================================

    private ComputationStatus status;
    /**
     * Any of the three results may be null, as in a new model, and the copy constructor keeps a
     * null as null.
     */
    private AcousticResult baseResult;
    private AcousticResult idealResult;
    private AcousticResult optimisedResult;

    //========================================================================================
    // Constructors
    //========================================================================================

    public Acoustic2DModel()
    {
        // A new model holds no results yet, so it starts DIRTY rather than CLEAN.
        status = ComputationStatus.DIRTY;
    }

    /**
     * Deep-copy constructor.
     */
    public Acoustic2DModel(Acoustic2DModel source)
    {
        // The status is an enum constant, so sharing it is enough. Each result goes through
        // AcousticResult's copy constructor, so later setter calls on the source's results do not
        // reach this copy.
        this.status = source.status;
        this.baseResult = source.baseResult != null ? new AcousticResult(source.baseResult) : null;
        this.idealResult = source.idealResult != null ? new AcousticResult(source.idealResult) : null;
        this.optimisedResult = source.optimisedResult != null ? new AcousticResult(source.optimisedResult) : null;
    }

    //========================================================================================
    // Getters and setters
    //========================================================================================

    public ComputationStatus getStatus() { return status; }
    public void setStatus(ComputationStatus status) {
        // The old value is read before the assignment so that notifySet gets both sides of the
        // change.
        ComputationStatus old = this.status; this.status = status;
        notifySet(PROP_STATUS, old, status);
    }

    public AcousticResult getBaseResult() { return baseResult; }
    public void setBaseResult(AcousticResult baseResult) {
        AcousticResult old = this.baseResult; this.baseResult = baseResult;
        notifySet(PROP_BASE_RESULT, old, baseResult);
    }

    public AcousticResult getIdealResult() { return idealResult; }
    public void setIdealResult(AcousticResult idealResult) {
        AcousticResult old = this.idealResult; this.idealResult = idealResult;
        notifySet(PROP_IDEAL_RESULT, old, idealResult);
    }

    public AcousticResult getOptimisedResult() { return optimisedResult; }
    public void setOptimisedResult(AcousticResult optimisedResult) {
        AcousticResult old = this.optimisedResult; this.optimisedResult = optimisedResult;
        notifySet(PROP_OPTIMISED_RESULT, old, optimisedResult);
    }

    //========================================================================================
    // Computed status about the model data
    //========================================================================================

    /** True if the status is CLEAN. */
    public boolean isClean() { return status == ComputationStatus.CLEAN; }

    /** True if the status is COMPUTING. */
    public boolean isComputing() { return status == ComputationStatus.COMPUTING; }

    /**
     * Goes through setStatus, so the PROP_STATUS notification fires, which a direct field write
     * would skip.
     */
    public void markDirty() { this.setStatus(ComputationStatus.DIRTY); }

    /**
     * Update all result fields and the status, sending a single status notification.
     */
    public void applyResults(AcousticResult baseResult, AcousticResult idealResult,
                              AcousticResult optimisedResult, ComputationStatus status)
    {
        // The fields are written directly rather than through the setters, so no result-key events
        // fire, and all four values are set before the single PROP_STATUS call below.
        this.baseResult = baseResult;
        this.idealResult = idealResult;
        this.optimisedResult = optimisedResult;
        this.status = status;
        // Passes null as the old value rather than the previous status, so the call carries only
        // the new status.
        notifySet(PROP_STATUS, null, status);
    }

    /**
     * Shows only the status and leaves the results out of the text.
     */
    @Override public String toString() {
        return "Acoustic2DModel{status=" + status + "}";
    }
}
