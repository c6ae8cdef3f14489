/*
 * Stacks the connectables of a setup one on top of another by chaining transform matrices. Each
 * box is tilted about its bottom pivot, and that pivot is placed where the previous box's top
 * pivot ended up. A running pivot matrix carries this placement from one iteration to the next, so
 * the list order is the stacking order. Each box gets a relative matrix and an absolute one that
 * adds the setup's rotation/tilt, and its sources are arranged from the absolute one.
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

public class StackLayout extends AbstractLayout {
	
	@Override
	public void arrange(SpeakerSetup setup) {

		String speakerId = setup.getLibraryId();

		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		
		// Compute speaker setup rotation/tilt matrix
		RealMatrix initialMatrix = GeoMath.createInitialMatrix();
		
		RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(initialMatrix);
		
		RealMatrix nextPivotMatrix = GeoMath.createTranslate(0.0, 0.0, 0.0);
		
		List<Connectable> connectibles = wrapper.getConnectibles();
		
		for (int i = 0; i < connectibles.size(); i++) {
			
			Connectable connectable = connectibles.get(i);
			
			Point topPivot = getLibraryService().getTopPivot(setup.getLibraryId(), connectable);
			
			Point bottomPivot = getLibraryService().getBottomPivot(setup.getLibraryId(), connectable);

			// The first box starts from a zero translation, so its bottom pivot lands at the setup
			// origin. Each later box starts from the pivot matrix left by the box before it.
			RealMatrix positionMatrix = GeoMath.createRotation(0, connectable.getTiltAngle(), 0, bottomPivot).multiply(
					GeoMath.createTranslate(GeoMath.negate(bottomPivot))).multiply(
							nextPivotMatrix);
			


			// The relative matrix stays in setup space. Only the absolute matrix includes the
			// setup's own rotation and tilt.
			RealMatrix absolutePositionMatrix = positionMatrix.multiply(setupMatrix);
			
			connectable.setAbsolutePositionMatrix(absolutePositionMatrix);
			connectable.setRelativePositionMatrix(positionMatrix);
			
			// Moves the running pivot to this box's top pivot through this box's own position. The
			// next box's bottom pivot is then placed there and also carries this box's tilt.
			nextPivotMatrix = GeoMath.createTranslate(topPivot).multiply(positionMatrix);
			
			arrangeSpeakerSources(speakerId, connectable, absolutePositionMatrix);
			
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
