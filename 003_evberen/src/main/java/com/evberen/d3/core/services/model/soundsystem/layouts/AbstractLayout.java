/*
 * Base class for the layouts that place a speaker setup's boxes and their sources in space. It
 * reads box meshes, pivots and source offsets from the device library, which is injected. It
 * derives box bounds and stack pitch from that data. Given a connectable's placement matrix, it
 * gives every source of a speaker a position matrix and a forward vector. Subclasses supply
 * arrange and getWidth, and call arrangeSpeakerSources once they have the matrix for each
 * connectable.
 */
package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.text.DecimalFormat;

import javax.inject.Inject;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealMatrixFormat;
import org.apache.commons.math3.linear.RealVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base layout.
 */
public abstract class AbstractLayout implements LayoutStrategy {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLayout.class);
  /**
   * Pivot distances at or below this count as no usable pitch. Two pivots at the same Z give 0, so
   * the box height is used instead.
   */
  private static final double PIVOT_PITCH_EPSILON = 1E-6;

  @Inject
  protected DeviceLibraryService libraryService;

  /**
   * Bounds of the first speaker in the setup, computed from its library mesh. The flown and
   * single-entity layouts use these for their width.
   */
  public Bounds getFirstBoxBounds(SpeakerSetup setup) {
    final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
    final AbstractSpeaker speaker = wrapper.getFirstSpeaker();
    return getBoxBounds(setup, speaker);
  }

  /**
   * Returns the box height when either pivot is missing. For example, a top pivot at Z 0.3 and a
   * bottom pivot at Z -0.1 give a pitch of 0.4.
   */
  protected double getStackPitch(SpeakerSetup setup, Connectable connectable, Bounds boxBounds) {
    final String setupId = setup.getLibraryId();
    final Point topPivot = getLibraryService().getTopPivot(setupId, connectable);
    final Point bottomPivot = getLibraryService().getBottomPivot(setupId, connectable);
    if (topPivot != null && bottomPivot != null) {
      // use the vertical pivot distance when it is positive, otherwise fall back to the box height
      double pivotPitch = topPivot.getZ() - bottomPivot.getZ();
      if (pivotPitch > PIVOT_PITCH_EPSILON) {
        return pivotPitch;
      }
    }

    return boxBounds.getHeight();
  }

  protected Bounds getBoxBounds(SpeakerSetup setup, AbstractSpeaker speaker) {
    final String setupId = setup.getLibraryId();
    // Only the vertex array, the first element of the pair, is used to compute the bounds.
    final Pair<double[][], int[][]> mesh = getLibraryService().getMesh(setupId, speaker);

    final double[][] vertices = mesh.getValue1();
    Bounds bb = GeoMath.calcVerticesBounds(vertices);

    // Reorder the mesh dimensions into the layout's width, height and depth
    final double boxWidth = bb.getHeight();
    final double boxHeight = bb.getDepth();
    final double boxDepth = bb.getWidth();
    // The origin stays the same and only the extents are swapped. Mesh bounds of width 0.5, height
    // 1.2 and depth 0.3 become width 1.2, height 0.3 and depth 0.5.
    bb = new Bounds(bb.getX(), bb.getY(), bb.getZ(), boxWidth, boxHeight, boxDepth);

    return bb;
  }

  protected DeviceLibraryService getLibraryService() {
    return this.libraryService;
  }

  protected void arrangeSpeakerSources(String speakerId, Connectable connectable, RealMatrix positionMatrix) {
    final String connectibleId = connectable.getLibraryId();
    // Only AbstractSpeaker connectables carry sources; any other connectable is left untouched.
    if (connectable instanceof AbstractSpeaker) {
      final AbstractSpeaker speaker = ((AbstractSpeaker) connectable);
      for (final Source source : speaker.getSourceList()) {
        final String sourceId = source.getLibraryId();
        Point sourcePosition = getLibraryService().getSourcePosition(speakerId, connectibleId, sourceId);
        double[] sourceRotation = getLibraryService().getSourceRotation(speakerId, connectibleId, sourceId);
        // Vectors are pre-multiplied as rows, so this product applies the source's own rotation
        // first. It then applies the source offset inside the box, and last the box placement
        // passed in.
        RealMatrix sourcePositionMatrix = GeoMath.createRotation(sourceRotation[0], sourceRotation[1], sourceRotation[2])
                                                 .multiply(GeoMath.createTranslate(sourcePosition)).multiply(positionMatrix);
        source.setPositionMatrix(sourcePositionMatrix);

        logSourceData(speakerId, connectibleId, source, sourceId, sourcePositionMatrix);
        // we have to update also the forward direction of the source
        RealVector forwardVector = new ArrayRealVector(new double[]{1, 0, 0, 1});
        // The vector has w = 1, so the result includes translation. It is the transformed point
        // one unit along the source's local X axis, not a pure direction.
        forwardVector = sourcePositionMatrix.preMultiply(forwardVector);
        source.setForwardVector(forwardVector);

      }
    }
  }

  private void logSourceData(String speakerId, String connectibleId, Source source, String sourceId,
                             RealMatrix sourcePositionMatrix) {
    // Returns early so the matrix formatting below costs nothing when trace logging is off.
    if (!LOGGER.isTraceEnabled()) {
      return;
    }

    DecimalFormat decimalFormat = new DecimalFormat();
    decimalFormat.setMaximumFractionDigits(10);
    decimalFormat.setMinimumFractionDigits(10);
    // The format prints the matrix with no brackets, one row per line and tab-separated values,
    // each to exactly 10 decimals.
    RealMatrixFormat matrixFormatter = new RealMatrixFormat("", "", "", "", "\n", "\t", decimalFormat);
    String matrixString = matrixFormatter.format(sourcePositionMatrix);
    LOGGER.trace("Speaker:\"{}\" Boxtype:\"{}\" Source:\"{}\" Filter:\"{}\"\n{}",
                 speakerId, connectibleId, sourceId, source.getFilterSet(), matrixString);
  }
}
