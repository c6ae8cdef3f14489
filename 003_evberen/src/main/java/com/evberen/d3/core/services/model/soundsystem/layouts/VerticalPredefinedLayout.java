/*
 * Places a vertical cluster whose connectables are a top frame, a run of cabinets and a bottom
 * frame. The top frame sits at the setup origin. The first cabinet hangs from the frame's bottom
 * pivot at the library's default frame-to-cabinet angle. Every cabinet is then placed from the
 * library's predefined box position and rotation for the setup's limit, relative to that one hang
 * point. The bottom frame is attached under the last cabinet at the default cabinet-to-frame
 * angle, and each part gets relative and absolute matrices before its sources are arranged.
 */
package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VerticalPredefinedLayout arranges frames and cabinets of a setup with vertical orientation,
 * using the predefined box positions and rotations from the library.
 *
 * Structure of the connectibles:
 * <pre><code>
 * Connectable[] { Frame, Cabinets, Frame }
 * </code></pre>
 */
public class VerticalPredefinedLayout extends AbstractLayout {

	private static final Logger LOGGER = LoggerFactory.getLogger(VerticalPredefinedLayout.class);

	@Override
	public void arrange(SpeakerSetup setup) {

		String speakerId = setup.getLibraryId();

		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		
		// Compute speaker setup rotation/tilt matrix
		RealMatrix initialMatrix = GeoMath.createInitialMatrix();
		
		RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(initialMatrix);
		
		RealMatrix nextPivotMatrix = GeoMath.createTranslate(0.0, 0.0, 0.0);

		// Counts cabinets only, so the frame at slot 0 does not shift the library index. For
		// {Frame, C, C, C, Frame} the cabinets use indices 0, 1 and 2.
		int cabinetIndex = 0;

		List<Connectable> connectibles = wrapper.getConnectibles();

		for (int i = 0; i < connectibles.size(); i++) {

			Connectable connectable = connectibles.get(i);

			// Each entry is either a mechanical part (frame) or a cabinet.
			
			if (connectable instanceof AbstractMechanicalPart) {
				
				// Mechanical parts are handled only in the first and last slots. A frame in any
				// other slot gets no matrix from this loop.
				if (i == 0) {

					RealMatrix absolutePositionMatrix = nextPivotMatrix.multiply(setupMatrix);
					
					connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
					connectable.setRelativePositionMatrix(nextPivotMatrix);
					
					Point bottomPivot = getLibraryService().getBottomPivot(speakerId, connectable);
					
					// The hang point for the cabinets becomes the top frame's bottom pivot.
					nextPivotMatrix = GeoMath.createTranslate(bottomPivot).multiply(nextPivotMatrix);
					
				} else if (i == connectibles.size() - 1) {
					
					// Relies on the entry before the bottom frame being a cabinet whose relative
					// matrix was already set earlier in this loop.
					Connectable lastCabinet = connectibles.get(i - 1);
					
					RealMatrix lastCabinetMatrix = lastCabinet.getRelativePositionMatrix();

					Point bottomPivot = getLibraryService().getBottomPivot(speakerId, lastCabinet);
					
					RealMatrix nextPivotMatrix1 = GeoMath.createTranslate(bottomPivot).multiply(lastCabinetMatrix);

					double angle =
							getLibraryService().getDefaultAngle(
									setup.getLibraryId(),
									setup.getDeployment().getType(),
									lastCabinet.getLibraryId(),
									connectable.getLibraryId());

					LOGGER.trace("stackAngles: VerticalPredefinedLayout bottom frame deployment={} -> angle={}",
							setup.getDeployment().getType(), angle);

					Point topPivot = getLibraryService().getTopPivot(speakerId, connectable);
					
					// The angle keeps its own sign here, while the first cabinet uses the negated
					// angle. The rotation is about the frame's top pivot, which is then moved onto
					// the last cabinet's bottom pivot.
					RealMatrix positionMatrix = GeoMath.createRotation(0, angle, 0, topPivot).multiply(
							GeoMath.createTranslate(GeoMath.negate(topPivot))).multiply(
									nextPivotMatrix1);
					
					RealMatrix absolutePositionMatrix = positionMatrix.multiply(setupMatrix);

					connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
					connectable.setRelativePositionMatrix(positionMatrix);

				}
				
			} else {

				// Only the first cabinet tilts the hang point. The result replaces nextPivotMatrix
				// and is not changed afterwards, so every cabinet's predefined position is
				// measured from this point, not from the cabinet above.
				if (cabinetIndex == 0) {
					
					Connectable externalFrame = connectibles.get(0);
					double angle = 
							getLibraryService().getDefaultAngle(
									setup.getLibraryId(),
									setup.getDeployment().getType(),
									externalFrame.getLibraryId(), 
									connectable.getLibraryId());

					LOGGER.trace("stackAngles: VerticalPredefinedLayout top frame deployment={} -> angle={}",
							setup.getDeployment().getType(), angle);

					Point topPivot = getLibraryService().getTopPivot(speakerId, connectable);
					RealMatrix positionMatrix = GeoMath.createRotation(0, -angle, 0, topPivot).multiply(
								GeoMath.createTranslate(GeoMath.negate(topPivot))).multiply(
										nextPivotMatrix);
						
					nextPivotMatrix = positionMatrix;

				}

				Point cabinetPosition = getLibraryService().getSetupBoxPosition(setup.getLibraryId(), setup.getLimitId(), cabinetIndex);
				
				Point cabinetRotation = getLibraryService().getSetupBoxRotation(setup.getLibraryId(), setup.getLimitId(), cabinetIndex);

				// For cabinet index 2, both the position and the rotation come from entry 2 of
				// this setup and limit, and they are applied on top of the shared hang point.
				RealMatrix positionMatrix = GeoMath.createRotation(
						cabinetRotation.getX(),
						cabinetRotation.getY(),
						cabinetRotation.getZ()).multiply(
								GeoMath.createTranslate(cabinetPosition)).multiply(nextPivotMatrix);
				
				RealMatrix absolutePositionMatrix = positionMatrix.multiply(setupMatrix);
				
				connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
				connectable.setRelativePositionMatrix(positionMatrix);

				cabinetIndex++;
				
			}
			
			// Reads back the matrix just stored on the connectable, so frames and cabinets share
			// this step.
			arrangeSpeakerSources(speakerId, connectable, connectable.getAbsolutePositionMatrix());

		}
	}
	
	/* (non-Javadoc)
	 * @see com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy#getWidth(com.evberen.d3.model.project.soundsystem.SpeakerSetup)
	 */
	@Override
	public double getWidth(SpeakerSetup setup) {
		Bounds boxBounds = getFirstBoxBounds(setup);
		return boxBounds.getWidth();
	}

}
