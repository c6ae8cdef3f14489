package com.evberen.d3.model.project.spl;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.model.project.spl.events.SPLChangedListener;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.SPLFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPLModel {

  private List<SPLChangedListener> changedListeners;

  /**
   * The fields are volatile, but the lists themselves are plain ArrayLists, so adding while
   * another thread reads is not made safe by this.
   */
  private volatile List<SPLCalcBatch> splCalcBatches;

  private volatile List<SPLCalcFace> splCalcFaces;

  // splinfo
  private double maxSpl = 0.0;

  public SPLModel() {
    changedListeners = new ArrayList<>();
    splCalcBatches = new ArrayList<>();
    splCalcFaces = new ArrayList<>();
  }

  public void clearBatches() {
    // Batches and faces are cleared together because faces refer to index ranges inside the
    // batches.
    splCalcBatches.clear();
    splCalcFaces.clear();
  }

  /**
   * Removes all calculated SPL data.
   *
   */
  public void clear() {
    clearBatches();
    // No listener is told when maxSpl is reset here, unlike in setMaxSpl.
    maxSpl = 0.0;
  }

  public void addListener(SPLChangedListener listener) {
    changedListeners.add(listener);
  }

  public void removeListener(SPLChangedListener listener) {
    changedListeners.remove(listener);
  }

  public void invokeFaceSplReady(SPLFace splFace) {
    for (SPLChangedListener listener : changedListeners) {
      listener.handleFaceSplReady(splFace);
    }
  }

  /**
   * Whether there are any items in the SPL Calc Batch list or not.
   * 
   * @return true when list is empty, else false.
   */
  public boolean isEmpty() {
    return splCalcBatches.isEmpty();
  }

  public List<SPLCalcBatch> getSPLCalcBatches() {
    // This is a read-only view, not a copy; later additions show through it.
    return Collections.unmodifiableList(splCalcBatches);
  }

  /**
   * @param receiverPointBatch
   *          the receiverPointBatch to add
   */
  public void addSplCalcBatch(SPLCalcBatch receiverPointBatch) {
    // Order of addition sets the global receiver point index that faces use, so batches must be
    // added in index order.
    this.splCalcBatches.add(receiverPointBatch);
  }

  public List<SPLCalcFace> getSplCalFaces() {
    return Collections.unmodifiableList(splCalcFaces);
  }

  public void addSplCalcFace(SPLCalcFace splCalcFace) {
    this.splCalcFaces.add(splCalcFace);
  }

  /**
   * @return the SPLCalcBatches which overlap the given receiver point range
   */
  public List<SPLCalcBatch> getBatches(int startIndex, int endIndex) {
    return ReceiverPointExtractor.extractReceiverPointBatches(splCalcBatches, startIndex, endIndex);
  }

  /**
   * Returns each face's ReceiverPoints as an array of doubles.
   *
   * @param venueFace
   *          the face whose receiver points are returned
   * @return the receiver point coordinates, or null when there are none
   */
  public double[][] getReceiverPointsAsDoubleArray(Face venueFace) {
    List<ReceiverPoint> recPoints = getReceiverPoints(venueFace);
    if (recPoints != null && !recPoints.isEmpty()) {
      // One row per receiver point, in the same order as the face's range.
      return recPoints.stream().map(ReceiverPoint::getCoords).toArray(double[][]::new);
    } else {
      return null;
    }
  }

  /**
   * Returns the receiver points for the <code>SPLCalcFace</code> whose <code>SPLFace</code> id equals the one of the provided
   * <code>Face</code>.
   *
   * @param venueFace
   *          the face for which the receiver points for its <code>SPLFace</code> are extracted
   * @return a list of <code>ReceiverPoint</code> objects, or null when no matching <code>SPLCalcFace</code> exists
   */
  public List<ReceiverPoint> getReceiverPoints(Face venueFace) {
    for (SPLCalcFace splCalcFace : splCalcFaces) {
      // Ids are compared with ==, so the id getters return primitive values. The first matching
      // face wins.
      if (splCalcFace.getSplFace().getId() == venueFace.getId()) {
        return getReceiverPoints(splCalcFace);
      }
    }
    return null;
  }

  /**
   * Returns the receiver point coordinates for a <code>SPLCalcFace</code> as a list of <code>ReceiverPoint</code> objects.
   *
   * @param splCalcFace
   *          a <code>SPLCalcFace</code> corresponding to the face which is examined
   * @return a list of <code>ReceiverPoint</code> objects
   */
  public List<ReceiverPoint> getReceiverPoints(SPLCalcFace splCalcFace) {
    int startIndex = splCalcFace.getRecPointStartIndex();
    int endIndex = splCalcFace.getRecPointEndIndex();
    return getReceiverPoints(startIndex, endIndex);
  }

  /**
   * 
   * @param startIndex
   *          the start index of the ReceiverPoint range which are used.
   * @param endIndex
   *          the end index of the ReceiverPoint range which are used.
   * @return a list of ReceiverPoint objects.
   */
  private List<ReceiverPoint> getReceiverPoints(int startIndex, int endIndex) {
    return ReceiverPointExtractor.extractReceiverPoints(splCalcBatches, startIndex, endIndex);
  }

  /**
   * Returns the SPL data for a <code>SPLCalcFace</code>.
   *
   * @param splCalcFace
   *          a <code>SPLCalcFace</code> corresponding to the face which is examined
   * @return a float array of SPL values
   */
  public float[] getFaceSpl(SPLCalcFace splCalcFace) {
    int startIndex = splCalcFace.getRecPointStartIndex();
    int endIndex = splCalcFace.getRecPointEndIndex();
    return getSpl(startIndex, endIndex);
  }

  /**
   * 
   * @param startIndex
   *          the start index of the SPL data range which is used.
   * @param endIndex
   *          the end index of the SPL data range which is used.
   * @return a float array of SPL values
   */
  private float[] getSpl(int startIndex, int endIndex) {
    return ReceiverPointExtractor.extractSpl(splCalcBatches, startIndex, endIndex);
  }

  /**
   * Returns the complex pressure sum data for a <code>SPLCalcFace</code>.
   *
   * @param splCalcFace
   *          a <code>SPLCalcFace</code> corresponding to the face which is examined
   * @return a <code>ComplexMatrix</code>
   */
  public ComplexMatrix getFaceComplexPressureSum(SPLCalcFace splCalcFace) {
    int startIndex = splCalcFace.getRecPointStartIndex();
    int endIndex = splCalcFace.getRecPointEndIndex();
    return getComplexPressureSum(startIndex, endIndex);
  }

  /**
   * 
   * @param startIndex
   *          the start index of the complex pressure data range which is used.
   * @param endIndex
   *          the end index of the complex pressure data range which is used.
   * @return a <code>ComplexMatrix</code>
   */
  private ComplexMatrix getComplexPressureSum(int startIndex, int endIndex) {
    return ReceiverPointExtractor.extractComplexPressureSum(splCalcBatches, startIndex, endIndex);
  }

  public double getMaxSpl() {
    return maxSpl;
  }

  public void setMaxSpl(double maxSpl) {
    this.maxSpl = maxSpl;
    for (SPLChangedListener listener : changedListeners) {
      // Listeners are called on every call, even if the value is unchanged.
      listener.handleMaxSplChanged(maxSpl);
    }
  }

}
