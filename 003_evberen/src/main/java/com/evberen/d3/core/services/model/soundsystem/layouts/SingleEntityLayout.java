/*
 * Places every connectable of a setup at the setup's origin with no offset or tilt. All of them
 * therefore share the setup's matrix, and their sources are positioned from it. Width is taken
 * from the first speaker's box bounds.
 */
package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

public class SingleEntityLayout extends AbstractLayout {

  @Override
  public void arrange(SpeakerSetup setup) {
    final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

    // Cumulative matrix
    RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(GeoMath.createInitialMatrix());
    RealMatrix nextPivotMatrix = GeoMath.createTranslate(0, 0, 0);
    List<Connectable> connectibles = wrapper.getConnectibles();
    for (Connectable connectable : connectibles) {
      // nextPivotMatrix is never changed in the loop, so every connectable receives the same
      // absolute matrix. Its relative matrix is a zero translation.
      RealMatrix absolutePositionMatrix = nextPivotMatrix.multiply(setupMatrix);
      connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
      connectable.setRelativePositionMatrix(nextPivotMatrix);

      arrangeSpeakerSources(setup.getLibraryId(), connectable, absolutePositionMatrix);
    }
  }

  @Override
  public double getWidth(SpeakerSetup setup) {
    Bounds boxBounds = getFirstBoxBounds(setup);
    return boxBounds.getWidth();
  }

}
