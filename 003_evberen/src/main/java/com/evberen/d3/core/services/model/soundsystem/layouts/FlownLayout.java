/*
 * Builds a hanging array by chaining connectables top to bottom. Each box is rotated by its tilt
 * angle about its top pivot. It is then moved so that its top pivot meets the bottom pivot of the
 * box above. The result is combined with the setup's own matrix.
 */
package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * The flown layout.
 */
public class FlownLayout extends AbstractLayout {

  @Override
  public void arrange(SpeakerSetup setup) {
    final String speakerId = setup.getLibraryId();
    final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

    // Cumulative matrix
    RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(GeoMath.createInitialMatrix());
    // A zero translation, so the first box's top pivot lands at the setup origin.
    RealMatrix nextPivotMatrix = GeoMath.createTranslate(0, 0, 0);
    List<Connectable> connectibles = wrapper.getConnectibles();
    for (int i = 0; i < connectibles.size(); i++) {
      Connectable connectable = connectibles.get(i);

      Point topPivot = getLibraryService().getTopPivot(speakerId, connectable);
      Point bottomPivot = getLibraryService().getBottomPivot(speakerId, connectable);

      // With row vectors, the box is first rotated by the negated tilt about its top pivot. It is
      // then shifted so the top pivot sits at the origin, and finally moved to the previous bottom
      // pivot.
      RealMatrix positionMatrix = GeoMath.createRotation(0, -connectable.getTiltAngle(), 0, topPivot)
                                         .multiply(GeoMath.createTranslate(GeoMath.negate(topPivot))).multiply(nextPivotMatrix);
      RealMatrix absolutePositionMatrix = positionMatrix.multiply(setupMatrix);
      connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
      connectable.setRelativePositionMatrix(positionMatrix);

      // Update next matrix
      nextPivotMatrix = GeoMath.createTranslate(bottomPivot).multiply(positionMatrix);

      // Sources are placed from the absolute matrix, so they follow both the chain and the setup
      // placement.
      arrangeSpeakerSources(speakerId, connectable, absolutePositionMatrix);
    }
  }

  @Override
  public double getWidth(SpeakerSetup setup) {
    Bounds boxBounds = getFirstBoxBounds(setup);
    return boxBounds.getWidth();
  }

}
