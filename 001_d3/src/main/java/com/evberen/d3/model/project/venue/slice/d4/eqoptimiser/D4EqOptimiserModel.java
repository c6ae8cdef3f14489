/*
 * Collects the settings for the EQ optimisation of the 2D acoustics view: box resolution, the
 * inverse filter band, target and regularisation settings, tap count, headroom normalisation and a
 * nested D4Environment. Each field starts at a default, and each setter hands its PROP_ key with
 * the old and new value to notifySet. The copy constructor builds a separate copy, including a new
 * environment. The band array is cloned on the way in and on the way out, so callers cannot change
 * it outside the setter. Equality and hashing cover every field, comparing the array by content
 * and the environment through its own equals.
 */
package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

import com.evberen.common.model.base.notification.Notifier;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds EQ and optimisation parameters for the 2D acoustics view.
 *
 * <p>Holds:
 * <ul>
 *   <li>Box resolution and inverse filter bandwidth.</li>
 *   <li>Target and regularisation filter parameters, including the number of filter taps.</li>
 *   <li>The environment (temperature, pressure, humidity).</li>
 * </ul>
 */
public class D4EqOptimiserModel extends Notifier {

    //========================================================================================
    // Property keys
    //========================================================================================

    public static final String PROP_BOX_RESOLUTION        = "boxResolution";
    /**
     * This class uses PROP_ENVIRONMENT only in setEnvironment, so edits made through the
     * environment's own setters are reported under that environment's keys instead.
     */
    public static final String PROP_INV_BANDWIDTH         = "invBandwidth";
    public static final String PROP_AUD_TARGET_GAIN       = "audTargetGain";
    public static final String PROP_NON_AUD_SPEC          = "nonAudSpec";
    public static final String PROP_NON_AUD_REDUCTION     = "nonAudReduction";
    public static final String PROP_START_DB              = "startdB";
    public static final String PROP_STOP_DB               = "stopdB";
    public static final String PROP_REG_FILTER_TYPE       = "regFilterType";
    public static final String PROP_BETA                  = "beta";
    public static final String PROP_INVERSE_METHOD        = "inverseMethod";
    public static final String PROP_MAX_THRESHOLD_GAIN    = "maxThresholdGain";
    public static final String PROP_RE_BALANCE_LOW_SHELF_F = "reBalanceLowShelfF";
    public static final String PROP_RE_BALANCE_LOW_SHELF_G = "reBalanceLowShelfG";
    public static final String PROP_TARGET_FILTER_NAME    = "targetFilterName";
    public static final String PROP_N_TAPS                = "nTaps";
    public static final String PROP_NORMALISE_HEADROOM    = "normaliseHeadroom";
    public static final String PROP_ENVIRONMENT           = "environment";

    //========================================================================================
    // Optimiser parameters, with defaults
    //========================================================================================

    private int    boxResolution = 1;
    /**
     * Never null, because setInvBandwidth calls clone on its argument, which throws on null before
     * any assignment. Its length is not checked. The default 15e3 is 15000 Hz.
     */
    private double[] invBandwidth = new double[]{40, 15e3};   // [low, high] inverse filter bandwidth in Hz
    private double audTargetGain = 0.0;
    /**
     * Stored as a string rather than the NonAudSpec enum, and no setter checks it against that
     * enum. The default matches NonAudSpec.perturbed by name.
     */
    private String nonAudSpec = "perturbed";                  // Non-audible target: 'perturbed' or 'uniform'
    private double nonAudReduction = 12.0;                    // Non-audible target reduction in dB
    private double startdB = 0.0;
    private double stopdB = 0.0;
    /**
     * Also a plain string, and the default matches RegFilterType.classic by name.
     */
    private String regFilterType = "classic";                 // 'classic' or 'lfShelf'
    private double beta = 1e-3;
    /**
     * Holds the enum's text form, not its constant name: "auto-3" maps back through
     * InverseMethod.get to auto_3, while unknown text there gives null.
     */
    private String inverseMethod = "auto-3";                  // Inverse filter evaluation method (see InverseMethod)
    private double maxThresholdGain = 6.0;                    // Max allowed gain due to thresholding
    private double reBalanceLowShelfF = 250.0;                // Low shelf DOF Freq
    private double reBalanceLowShelfG = 6.0;                  // Low shelf DOF Gain
    /**
     * The default matches the only TargetFilter constant, System, by name.
     */
    private String targetFilterName = "System";
    /**
     * Defaults to 999, and setNTaps accepts any int, including zero or negative values.
     */
    private int    nTaps = 999;                               // Number of filter taps
    private boolean normaliseHeadroom = true;

    //========================================================================================
    // Environment (temperature, pressure, humidity)
    //========================================================================================

    private D4Environment environment = new D4Environment();

    //========================================================================================
    // Constructors
    //========================================================================================

    /** Construct with defaults. */
    public D4EqOptimiserModel() {
    }

    /** Copy constructor; the environment is deep-copied. */
    public D4EqOptimiserModel(D4EqOptimiserModel source) {
        // Strings are shared with the source, which is enough because String is immutable. Only
        // the band array needs its own clone.
        this.boxResolution         = source.boxResolution;
        this.invBandwidth          = source.invBandwidth.clone();
        this.audTargetGain         = source.audTargetGain;
        this.nonAudSpec            = source.nonAudSpec;
        this.nonAudReduction       = source.nonAudReduction;
        this.startdB               = source.startdB;
        this.stopdB                = source.stopdB;
        this.regFilterType         = source.regFilterType;
        this.beta                  = source.beta;
        this.inverseMethod         = source.inverseMethod;
        this.maxThresholdGain      = source.maxThresholdGain;
        this.reBalanceLowShelfF    = source.reBalanceLowShelfF;
        this.reBalanceLowShelfG    = source.reBalanceLowShelfG;
        this.targetFilterName      = source.targetFilterName;
        this.nTaps                 = source.nTaps;
        this.normaliseHeadroom     = source.normaliseHeadroom;
        // Goes through setEnvironment, so this constructor makes one PROP_ENVIRONMENT notifySet
        // call, whose old value is the default instance made by the field initializer. A null
        // source environment is replaced by a default one, so the copy always has an environment.
        this.setEnvironment(source.environment != null ? new D4Environment(source.environment) : new D4Environment());
    }

    //========================================================================================
    // Getters and setters (each setter notifies)
    //========================================================================================

    public int    getBoxResolution()                         { return boxResolution; }
    /**
     * Every setter here saves the old value, assigns, then notifies. None of them checks ranges or
     * compares the new value with the old.
     */
    public void   setBoxResolution(int v)                    { int old = this.boxResolution; this.boxResolution = v; notifySet(PROP_BOX_RESOLUTION, old, v); }

    /**
     * Returns a copy, so changing the returned array does not alter this model or get around the
     * notification.
     */
    public double[] getInvBandwidth()                        { return invBandwidth.clone(); }
    /**
     * Both the stored array and the array passed to notifySet are the new clone, while old is the
     * previous array, which this model no longer references. A null b throws before anything
     * changes.
     */
    public void   setInvBandwidth(double[] b)                { double[] old = this.invBandwidth; this.invBandwidth = b.clone(); notifySet(PROP_INV_BANDWIDTH, old, this.invBandwidth); }

    public double getAudTargetGain()                         { return audTargetGain; }
    public void   setAudTargetGain(double v)                 { double old = this.audTargetGain; this.audTargetGain = v; notifySet(PROP_AUD_TARGET_GAIN, old, v); }

    public String getNonAudSpec()                            { return nonAudSpec; }
    /**
     * Null is accepted and stored for every string field, and equals and hashCode go through
     * Objects methods, which handle null.
     */
    public void   setNonAudSpec(String v)                    { String old = this.nonAudSpec; this.nonAudSpec = v; notifySet(PROP_NON_AUD_SPEC, old, v); }

    public double getNonAudReduction()                       { return nonAudReduction; }
    public void   setNonAudReduction(double v)               { double old = this.nonAudReduction; this.nonAudReduction = v; notifySet(PROP_NON_AUD_REDUCTION, old, v); }

    public double getStartdB()                               { return startdB; }
    public void   setStartdB(double v)                       { double old = this.startdB; this.startdB = v; notifySet(PROP_START_DB, old, v); }

    public double getStopdB()                                { return stopdB; }
    public void   setStopdB(double v)                        { double old = this.stopdB; this.stopdB = v; notifySet(PROP_STOP_DB, old, v); }

    public String getRegFilterType()                         { return regFilterType; }
    public void   setRegFilterType(String v)                 { String old = this.regFilterType; this.regFilterType = v; notifySet(PROP_REG_FILTER_TYPE, old, v); }

    public double getBeta()                                  { return beta; }
    public void   setBeta(double v)                          { double old = this.beta; this.beta = v; notifySet(PROP_BETA, old, v); }

    public String getInverseMethod()                         { return inverseMethod; }
    /**
     * The text is stored without a check against InverseMethod.get, so any string is accepted.
     */
    public void   setInverseMethod(String v)                 { String old = this.inverseMethod; this.inverseMethod = v; notifySet(PROP_INVERSE_METHOD, old, v); }

    public double getMaxThresholdGain()                      { return maxThresholdGain; }
    public void   setMaxThresholdGain(double v)              { double old = this.maxThresholdGain; this.maxThresholdGain = v; notifySet(PROP_MAX_THRESHOLD_GAIN, old, v); }

    public double getReBalanceLowShelfF()                    { return reBalanceLowShelfF; }
    public void   setReBalanceLowShelfF(double v)            { double old = this.reBalanceLowShelfF; this.reBalanceLowShelfF = v; notifySet(PROP_RE_BALANCE_LOW_SHELF_F, old, v); }

    public double getReBalanceLowShelfG()                    { return reBalanceLowShelfG; }
    public void   setReBalanceLowShelfG(double v)            { double old = this.reBalanceLowShelfG; this.reBalanceLowShelfG = v; notifySet(PROP_RE_BALANCE_LOW_SHELF_G, old, v); }

    public String getTargetFilterName()                      { return targetFilterName; }
    public void   setTargetFilterName(String v)              { String old = this.targetFilterName; this.targetFilterName = v; notifySet(PROP_TARGET_FILTER_NAME, old, v); }

    public int    getNTaps()                                 { return nTaps; }
    public void   setNTaps(int v)                            { int old = this.nTaps; this.nTaps = v; notifySet(PROP_N_TAPS, old, v); }

    public boolean isNormaliseHeadroom()                     { return normaliseHeadroom; }
    public void    setNormaliseHeadroom(boolean v)           { boolean old = this.normaliseHeadroom; this.normaliseHeadroom = v; notifySet(PROP_NORMALISE_HEADROOM, old, v); }

    /**
     * Returns the live environment, not a copy, so edits through it change this model and are
     * reported under D4Environment's keys rather than PROP_ENVIRONMENT.
     */
    public D4Environment getEnvironment()                    { return environment; }
    /**
     * Stores the given object itself. Null is allowed here, and the copy constructor turns a null
     * source environment into a default one.
     */
    public void setEnvironment(D4Environment v)             { D4Environment old = this.environment; this.environment = v; notifySet(PROP_ENVIRONMENT, old, v); }

    //========================================================================================
    // equals / hashCode — compares the double[] by content
    //========================================================================================

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        D4EqOptimiserModel that = (D4EqOptimiserModel) o;
        // Doubles go through Double.compare, so NaN matches NaN and 0.0 differs from -0.0. The
        // band array is compared by content through Arrays.equals, and the strings and environment
        // through Objects.equals.
        return boxResolution        == that.boxResolution &&
                Arrays.equals(invBandwidth, that.invBandwidth) &&
                Double.compare(audTargetGain, that.audTargetGain) == 0 &&
                Objects.equals(nonAudSpec, that.nonAudSpec) &&
                Double.compare(nonAudReduction, that.nonAudReduction) == 0 &&
                Double.compare(startdB, that.startdB) == 0 &&
                Double.compare(stopdB, that.stopdB) == 0 &&
                Objects.equals(regFilterType, that.regFilterType) &&
                Double.compare(beta, that.beta) == 0 &&
                Objects.equals(inverseMethod, that.inverseMethod) &&
                Double.compare(maxThresholdGain, that.maxThresholdGain) == 0 &&
                Double.compare(reBalanceLowShelfF, that.reBalanceLowShelfF) == 0 &&
                Double.compare(reBalanceLowShelfG, that.reBalanceLowShelfG) == 0 &&
                Objects.equals(targetFilterName, that.targetFilterName) &&
                nTaps               == that.nTaps &&
                normaliseHeadroom    == that.normaliseHeadroom &&
                Objects.equals(environment, that.environment);
    }

    @Override
    public int hashCode() {
        // Hashes the band with Arrays.hashCode, so two models with equal arrays hash alike,
        // matching equals. Passing the array itself would hash its identity instead.
        return Objects.hash(boxResolution, Arrays.hashCode(invBandwidth), audTargetGain,
                nonAudSpec, nonAudReduction, startdB, stopdB, regFilterType, beta, inverseMethod, maxThresholdGain,
                reBalanceLowShelfF, reBalanceLowShelfG, targetFilterName, nTaps, normaliseHeadroom, environment);
    }

    @Override
    public String toString() {
        // Prints five of the fields, so two models that differ elsewhere can print the same text.
        return "D4EqOptimiserModel{" +
                "boxRes=" + boxResolution +
                ", invBw=" + Arrays.toString(invBandwidth) +
                ", method=" + inverseMethod +
                ", nTaps=" + nTaps +
                ", normaliseHeadroom=" + normaliseHeadroom +
                '}';
    }
}
