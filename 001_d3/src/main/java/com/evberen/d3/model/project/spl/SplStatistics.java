/*
 * A plain holder for summary statistics of SPL values. Its fields are the minimum, maximum,
 * average, standard deviation, a 90% variance level, the included receiver count, and two arrays
 * of levels and distribution. Setters assign without checks, and the arrays are stored and
 * returned by reference. toString joins every value into one line per field.
 */
package com.evberen.d3.model.project.spl;

import java.util.Arrays;

public class SplStatistics {
  /**
   * Min and max are doubles, while the remaining scalars are floats.
   */
  private double minSpl;
  private double maxSpl;
  private float average;
  private float standardDeviation;
  private float variance90Level;
  /**
   * Stored as a float even though it names a count of receivers.
   */
  private float includedReceivers;
  private float[] splLevels;
  private float[] distribution;

  public float[] getSplLevels() {
    return splLevels;
  }

  /**
   * Keeps the caller's array reference, so later changes to that array show up here and in
   * toString.
   */
  public void setSplLevels(float[] splLevels) {
    this.splLevels = splLevels;
  }

  public float[] getDistribution() {
    return distribution;
  }

  public void setDistribution(float[] distribution) {
    this.distribution = distribution;
  }

  public double getMinSpl() {
    return minSpl;
  }

  public void setMinSpl(double minSpl) {
    this.minSpl = minSpl;
  }

  public double getMaxSpl() {
    return maxSpl;
  }

  public void setMaxSpl(double maxSpl) {
    this.maxSpl = maxSpl;
  }

  public float getAverage() {
    return average;
  }

  public void setAverage(float average) {
    this.average = average;
  }

  public float getStandardDeviation() {
    return standardDeviation;
  }

  public void setStandardDeviation(float standardDeviation) {
    this.standardDeviation = standardDeviation;
  }

  public float getVariance90Level() {
    return variance90Level;
  }

  public void setVariance90Level(float variance90Level) {
    this.variance90Level = variance90Level;
  }

  public float getIncludedReceivers() {
    return includedReceivers;
  }

  public void setIncludedReceivers(float includedReceivers) {
    this.includedReceivers = includedReceivers;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Min SPL: " + minSpl + "\n");
    builder.append("Max SPL: " + maxSpl + "\n");
    builder.append("Average SPL: " + average + "\n");
    builder.append("Standard Deviation: " + standardDeviation + "\n");
    builder.append("90% Variance: " + variance90Level + "\n");
    builder.append("Included Receivers: " + includedReceivers + "\n");
    // Arrays.toString prints "null" when an array has not been set, so toString works before the
    // setters are called.
    builder.append("SPL Levels: " + Arrays.toString(splLevels) + "\n");
    builder.append("SPL Distrib: " + Arrays.toString(distribution) + "\n");
    return builder.toString();
  }

}
