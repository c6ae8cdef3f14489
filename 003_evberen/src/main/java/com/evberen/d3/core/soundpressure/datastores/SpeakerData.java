/*
 * Holds the precomputed inputs for one speaker's sound pressure calculation: balloon data and
 * filter sets, input and per-source gain and delay values, source and cabinet reference positions,
 * and the complex input equalization and transfer matrices. The constructor creates empty lists
 * and a balloon index array of fixed length. Callers then fill the lists through the references
 * the getters return, and set scalars, arrays and matrices through setters. Status starts as NEW.
 * It is the only volatile field, so of all the fields only status writes are guaranteed to be seen
 * by other threads without extra synchronization.
 */
package com.evberen.d3.core.soundpressure.datastores;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.utils.math.ComplexMatrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Pre-calculated sound pressure data for a single speaker.
 */
public class SpeakerData implements Serializable {
  /**
   * Fixed so that serialized instances stay readable; changing it makes Java deserialization of
   * previously written data fail.
   */
  private static final long serialVersionUID = 12347190891L;
  /** Speaker ID. */
  private long id;
  private String libraryId;
  /**
   * Length is set once from the constructor's sourceCount and never resized here.
   */
  private int[] balloonIndexes;
  private List<BalloonData> balloons;
  private List<FilterSet> filterSets;
  private double inputGain;
  private double inputDelay;
  private boolean inputInverted;
  private double[] sourceGains;
  private double[] sourceDelays;
  private double[] preAmpGains;
  private double[] powerAmpGains;
  private double[] hfGain;
  /**
   * One matrix per source; the size of this list, not balloonIndexes' length, is what
   * getNumSources reports.
   */
  private List<RealMatrix> sourcePositionList;
  private List<Point3D> cabinetRefPositionList;
  private ComplexMatrix inputEqMatrix;
  private ComplexMatrix tfMatrix;
  /** Processing status of this data. */
  private volatile DataStatus status;

  /**
   * Only balloonIndexes is sized from sourceCount; all lists start empty, so new SpeakerData(7, 4)
   * has balloonIndexes.length 4 but getNumSources() 0 until positions are added.
   */
  public SpeakerData(long id, int sourceCount) {
    this.id = id;
    this.balloonIndexes = new int[sourceCount];
    this.balloons = new ArrayList<>();
    this.filterSets = new ArrayList<>();
    this.sourcePositionList = new ArrayList<>();
    this.cabinetRefPositionList = new ArrayList<>();
    this.status = DataStatus.NEW;
  }

  public long getId() {
    return id;
  }

  /**
   * Derived from the position list, so it can differ from the sourceCount given to the
   * constructor.
   */
  public int getNumSources() {
    return sourcePositionList.size();
  }

  /**
   * Returns the internal array itself, so writes through it change this object; the list getters
   * below behave the same way.
   */
  public int[] getBalloonIndexes() {
    return balloonIndexes;
  }

  public List<BalloonData> getBalloons() {
    return balloons;
  }

  public List<FilterSet> getFilterSets() {
    return filterSets;
  }

  public List<RealMatrix> getSourcePositionList() {
    return sourcePositionList;
  }

  public List<Point3D> getCabinetRefPositionList() {
    return cabinetRefPositionList;
  }

  public String getLibraryId() {
    return libraryId;
  }

  public void setLibraryId(String libraryId) {
    this.libraryId = libraryId;
  }

  public double getInputGain() {
    return inputGain;
  }

  public void setInputGain(double inputGain) {
    this.inputGain = inputGain;
  }

  public double getInputDelay() {
    return inputDelay;
  }

  public void setInputDelay(double inputDelay) {
    this.inputDelay = inputDelay;
  }

  public boolean isInputInverted() {
    return inputInverted;
  }

  public void setInputInverted(boolean inputInverted) {
    this.inputInverted = inputInverted;
  }

  public double[] getSourceGains() {
    return sourceGains;
  }

  public void setSourceGains(double[] sourceGains) {
    this.sourceGains = sourceGains;
  }

  public double[] getSourceDelays() {
    return sourceDelays;
  }

  public void setSourceDelays(double[] sourceDelays) {
    this.sourceDelays = sourceDelays;
  }

  public double[] getPreAmpGains() {
    return preAmpGains;
  }

  public void setPreAmpGains(double[] preAmpGains) {
    this.preAmpGains = preAmpGains;
  }

  public double[] getPowerAmpGains() {
    return powerAmpGains;
  }

  public void setPowerAmpGains(double[] powerAmpGains) {
    this.powerAmpGains = powerAmpGains;
  }

  public double[] getHFGain() {
    return hfGain;
  }

  public void setHFGain(double[] hfGain) {
    this.hfGain = hfGain;
  }

  public ComplexMatrix getTFMatrix() {
    return tfMatrix;
  }

  public void setTFMatrix(ComplexMatrix tFMatrix) {
    this.tfMatrix = tFMatrix;
  }

  public ComplexMatrix getInputEqMatrix() {
    return inputEqMatrix;
  }

  public void setInputEqMatrix(ComplexMatrix inputEqMatrix) {
    this.inputEqMatrix = inputEqMatrix;
  }

  public DataStatus getStatus() {
    return status;
  }

  /**
   * Set the status indicating when the speaker data is ready for use.
   */
  public void setStatus(DataStatus status) {
    // The volatile write makes the new status visible to any thread that reads getStatus
    // afterwards.
    this.status = status;
  }
}
