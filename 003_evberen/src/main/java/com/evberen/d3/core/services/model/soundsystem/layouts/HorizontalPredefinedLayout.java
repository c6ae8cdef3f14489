/*
 * Places the boxes of a setup at fixed positions and rotations read from the library for each box
 * index, rather than by chaining pivots. Only speaker connectables get new matrices. Every
 * connectable is still passed on so its sources can be placed. After the loop, the external
 * frame's behaviour, if it has one, arranges the frame for the setup.
 */
package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * The horizontal predefined layout.
 */
public class HorizontalPredefinedLayout extends AbstractLayout {

  @Override
  public void arrange(SpeakerSetup setup) {
    final String speakerId = setup.getLibraryId();
    final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

    // Cumulative matrix
    RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(GeoMath.createInitialMatrix());
    RealMatrix nextPivotMatrix = GeoMath.createTranslate(0, 0, 0);

    // Counts speakers only, so it can lag behind i whenever non-speaker connectables sit in the
    // list. The library entries are indexed by speaker.
    int cabinetIndex = 0;
    List<Connectable> connectibles = wrapper.getConnectibles();
    for (int i = 0; i < connectibles.size(); i++) {
      final Connectable connectable = connectibles.get(i);
      if (connectable instanceof AbstractSpeaker) {
        Point cabinetPosition = getLibraryService().getSetupBoxPosition(setup.getLibraryId(), setup.getLimitId(), cabinetIndex);
        Point cabinetRotation = getLibraryService().getSetupBoxRotation(setup.getLibraryId(), setup.getLimitId(), cabinetIndex);

        // The library rotation is applied before the library offset. Because nextPivotMatrix is a
        // zero translation, the relative matrix equals the library placement.
        RealMatrix positionMatrix = GeoMath.createRotation(cabinetRotation.getX(), cabinetRotation.getY(), cabinetRotation.getZ())
                                           .multiply(GeoMath.createTranslate(cabinetPosition)).multiply(nextPivotMatrix);
        RealMatrix absolutePositionMatrix = positionMatrix.multiply(setupMatrix);
        connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
        connectable.setRelativePositionMatrix(positionMatrix);
        cabinetIndex++;
      }
      // Non-speaker connectables keep whatever absolute matrix they already had, and
      // arrangeSpeakerSources ignores them anyway.
      arrangeSpeakerSources(speakerId, connectable, connectable.getAbsolutePositionMatrix());
    }

    MultiFrame externalFrame = (MultiFrame) wrapper.getExternalFrame();
    // With no behaviour set, the frame's placement is left as it is.
    if (externalFrame.getBehaviour() != null) {
      externalFrame.getBehaviour().arrangeFrame(externalFrame, setup);
    }
  }

  @Override
  public double getWidth(SpeakerSetup setup) {
    SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

    Point firstCabinetPosition = getLibraryService().getSetupBoxPosition(setup.getLibraryId(), setup.getLimitId(), 0);
    Point lastCabinetPosition = getLibraryService().getSetupBoxPosition(setup.getLibraryId(), setup.getLimitId(), wrapper.getSpeakerFlatList().size() - 1);

    // Width is the Y span between the library positions of the first and last box. For example, Y
    // 0 and Y 2.4 give 2.4, while a single box gives 0.
    return lastCabinetPosition.getY() - firstCabinetPosition.getY();
  }
}
