/*
 * Carries one computed acoustic field: a frequency grid, a matrix of SPL values, and the minimum
 * and maximum SPL. These are set through plain setters that send no notification. The no-argument
 * constructor leaves the grid and matrix null and both bounds at 0.0.
 */
package com.evberen.d3.model.project.venue.slice.d4.acoustic;

/**
 * Holds acoustic field data for one loudspeaker configuration (base, ideal, or optimised).
 */
public class AcousticResult {

    //========================================================================================
    // Data
    //========================================================================================

    private double[]     frequencyGrid;
    private SplMatrix    splMatrix;
    private double       minSpl;
    private double       maxSpl;

    //========================================================================================
    // Constructors
    //========================================================================================

    public AcousticResult(){ }

    /**
     * Clones the grid array and builds a new SplMatrix from the original's, so later setter calls
     * on either result leave the other unchanged. Null fields stay null.
     */
    public AcousticResult(AcousticResult original){
        if (original.frequencyGrid != null) this.frequencyGrid = original.frequencyGrid.clone();
        if (original.splMatrix     != null) this.splMatrix     = new SplMatrix(original.splMatrix);
        this.minSpl = original.minSpl;
        this.maxSpl = original.maxSpl;
    }

    //========================================================================================
    // Access
    //========================================================================================

    public double[] getFrequencyGrid() { return frequencyGrid; }
    /**
     * Stores and returns the array itself, not a copy, so the caller and this result share it.
     */
    public void setFrequencyGrid(double[] g) { this.frequencyGrid = g; }

    public SplMatrix getSplMatrix() { return splMatrix; }
    public void setSplMatrix(SplMatrix m) { this.splMatrix = m; }

    public double getMinSpl() { return minSpl; }
    public void setMinSpl(double v) { this.minSpl = v; }

    public double getMaxSpl() { return maxSpl; }
    public void setMaxSpl(double v) { this.maxSpl = v; }

    //========================================================================================
    // toString
    //========================================================================================

    @Override
    public String toString() {
        // A null grid prints as 0 frequencies, and the matrix is shown through its own toString.
        return "AcousticResult{freqs=" + (frequencyGrid != null ? frequencyGrid.length : 0) +
                ", spl=" + splMatrix +
                ", range=[" + minSpl + ", " + maxSpl + "]" +
                "}";
    }
}
