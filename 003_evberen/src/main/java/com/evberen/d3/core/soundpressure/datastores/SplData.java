/*
 * Collects the inputs of one SPL computation: faces to evaluate and their triangle meshes,
 * per-speaker data, speaker setup positions and orientations, environment values, the frequency
 * vector with its band indices, weighting and summation blend vectors, and a cache hint. Nearly
 * every member is a plain getter or setter that hands out and stores references directly. The list
 * fields start empty, while the arrays and other objects stay null until set. The one derived
 * value is getEffectiveBand. It turns the stored start and stop indices into a band whose stop
 * lies after its start, and it needs freqVector whenever the stored band is empty or reversed.
 */
package com.evberen.d3.core.soundpressure.datastores;

import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.model.project.venue.shell.SPLFace;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.TriangleMesh;

import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;

/**
 * Sound Pressure Level data store.
 */
public final class SplData {

  /**
   * SplMathUtils' single-argument conversions use this format; with UNREFERENCED they scale by
   * 50000 before taking 20·log10.
   */
  public static final ISpeakerLibrary.BalloonFormat DEFAULT_BALLOON_FORMAT = ISpeakerLibrary.BalloonFormat.UNREFERENCED;

  /**
   * SPL faces to be processed.
   */
  private List<SPLFace> splFaces = new ArrayList<>();

  /**
   * Venue faces meshes stored in a list, with corresponding IDs.
   */
  private List<VenueFaceMesh> venueFacesMeshes = new ArrayList<>();
  /**
   * Starts empty; getSpeakersCount reads its size, so setting null here makes that call throw a
   * NullPointerException.
   */
  private List<SpeakerData> speakersData = new ArrayList<>();

  private double[][] speakerSetupsPositions;

  private double[][] speakerSetupsOrientations;

  private double[] environment;

  private String spectrumType;

  private double inputGain;

  /**
   * Must be set before getEffectiveBand is called with stop <= start, because its length bounds
   * the corrected band.
   */
  private FreqVector freqVector;
  /**
   * Effective band start index.
   */
  private int frqStartIndex;
  /**
   * Effective band end index.
   */
  private int frqStopIndex;
  /**
   * Stop frequency for the complex calculation.
   */
  private double complexStopFreq;
  /**
   * Complex ojalgo matrix store; its setter is named setWeightingVector, not after the getter.
   */
  private MatrixStore<ComplexNumber> weightingVec;
  private double[] summationBlendPhaseVector;
  private double[] summationBlendMagVector;

  private CacheHint cacheHint;

  public List<SPLFace> getSplFaces() {
    return splFaces;
  }

  public void setSplFaces(List<SPLFace> splFaces) {
    this.splFaces = splFaces;
  }

  public void setVenueFacesMeshes(List<VenueFaceMesh> venueFacesMeshes) {
    this.venueFacesMeshes = venueFacesMeshes;
  }

  public List<VenueFaceMesh> getVenueFacesMeshes() {
    return venueFacesMeshes;
  }

  public List<SpeakerData> getSpeakersData() {
    return speakersData;
  }

  public void setSpeakersData(List<SpeakerData> speakersData) {
    this.speakersData = speakersData;
  }

  public int getSpeakersCount() {
    return speakersData.size();
  }

  public double[][] getSpeakerSetupsPositions() {
    return speakerSetupsPositions;
  }

  public void setSpeakerSetupsPositions(double[][] setupsPositions) {
    this.speakerSetupsPositions = setupsPositions;
  }

  public double[][] getSpeakerSetupsOrientations() {
    return speakerSetupsOrientations;
  }

  public void setSpeakerSetupsOrientations(double[][] speakerSetupsOrientations) {
    this.speakerSetupsOrientations = speakerSetupsOrientations;
  }

  public double[] getEnvironment() {
    return environment;
  }

  public void setEnvironment(double[] environment) {
    this.environment = environment;
  }

  public double getInputGain() {
    return inputGain;
  }

  public void setInputGain(double inputGain) {
    this.inputGain = inputGain;
  }

  public String getSpectrumType() {
    return spectrumType;
  }

  public void setSpectrumType(String spectrumType) {
    this.spectrumType = spectrumType;
  }

  public FreqVector getFreqVector() {
    return freqVector;
  }

  public void setFreqVector(FreqVector fullFreqVector) {
    this.freqVector = fullFreqVector;
  }

  public int getFrqStartIndex() {
    return frqStartIndex;
  }

  public void setFrqStartIndex(int iFrqStart) {
    this.frqStartIndex = iFrqStart;
  }

  public int getFrqStopIndex() {
    return frqStopIndex;
  }

  public void setFrqStopIndex(int iFrqStop) {
    this.frqStopIndex = iFrqStop;
  }

  /**
   * Returns a fresh {start, stop} pair each call and leaves the stored indices unchanged; when
   * stop > start they are returned as stored, without range checks.
   */
  public int[] getEffectiveBand() {
    var start = frqStartIndex;
    var stop = frqStopIndex;
    // Empty or reversed band: widen to one step. With freqVector length 10 (maxIdx 9), start 4 and
    // stop 4 give {4, 5}.
    if (stop <= start) {
      int maxIdx = freqVector.length() - 1;
      if (start < maxIdx) {
        stop = start + 1;
      } else {
        // Start already at or past the last index, so the band is anchored at the end instead:
        // start 9 and stop 3 give {8, 9}. Math.max keeps start at 0 for a one-element vector,
        // which gives {0, 0}.
        start = Math.max(0, maxIdx - 1);
        stop = maxIdx;
      }
    }
    return new int[]{start, stop};
  }

  public double getComplexStopFreq() {
    return complexStopFreq;
  }

  public void setComplexStopFreq(double complexStopFreq) {
    this.complexStopFreq = complexStopFreq;
  }

  /**
   * @return the weighting vector.
   */
  public MatrixStore<ComplexNumber> getWeightingVec() {
    return weightingVec;
  }

  public void setWeightingVector(MatrixStore<ComplexNumber> weightingVec) {
    this.weightingVec = weightingVec;
  }

  public double[] getSummationBlendPhaseVector() {
    return summationBlendPhaseVector;
  }

  public void setSummationBlendPhaseVector(double[] summationBlendPhaseVector) {
    this.summationBlendPhaseVector = summationBlendPhaseVector;
  }

  public double[] getSummationBlendMagVector() {
    return summationBlendMagVector;
  }

  public void setSummationBlendMagVector(double[] summationBlendMagVector) {
    this.summationBlendMagVector = summationBlendMagVector;
  }

  public CacheHint getCacheHint() {
    return cacheHint;
  }

  public void setCacheHint(CacheHint cacheHint) {
    this.cacheHint = cacheHint;
  }

  /**
   * TriangleMesh data for a venue face.
   * @param faceId the venue face ID.
   * @param mesh Mesh data for the face.
   */
  public record VenueFaceMesh(long faceId, TriangleMesh mesh) {
  }
}
