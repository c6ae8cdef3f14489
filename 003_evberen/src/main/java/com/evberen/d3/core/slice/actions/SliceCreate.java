/*
 * Initialises a slice from an array position, turn angle, venue faces and margins.
 * SliceInitialisation computes each derived geometry piece, which is copied onto the model.
 * Coverage extents are then seeded from any user section, and the acoustic model is marked dirty.
 */
package com.evberen.d3.core.slice.actions;

import com.evberen.d3.core.slice.domain.SliceInitialisation;
import com.evberen.d3.core.slice.domain.SlicePlaneIntersection;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.List;

public final class SliceCreate
{
	private SliceCreate() {}

	public static void execute(final D4SliceModel sliceModel,
			final double arrayX, final double arrayY, final double arrayZ,
			final double turnDeg, final List<SlicePlaneIntersection.VenueFace3D> venueFaces,
			final double rearMargin, final double topMargin)
	{
		if (sliceModel == null)
		{
			return;
		}
		final SliceInitialisation.InitResult result = SliceInitialisation.initialise(
				arrayX, arrayY, arrayZ, turnDeg, venueFaces, rearMargin, topMargin);

		// Each stored value replaces the earlier one, including the aiming lines.
		sliceModel.setSectionPlane(result.sectionPlane());
		sliceModel.setBoundingBox(result.boundingBox());
		sliceModel.setSliceSection(result.sliceSection());
		sliceModel.setSourcePosition(result.sourcePosition());
		sliceModel.setSliceOrigin(result.sliceOrigin());
		sliceModel.setInitialUserVertex(result.initialUserVertex());
		sliceModel.setArrayGeometry2D(result.arrayGeometry2D());
		sliceModel.setAimingLines(result.aimingLines());

		// Without a user section, the existing extent positions are left as they were.
		if (sliceModel.getUserSection() != null)
		{
			final Position2D[] extentPositions = SliceInitialisation.bootstrapCoverageExtentPositions(
				sliceModel.getUserSection());
			// A null result also leaves the extents unchanged; index 0 is the start and index 1 is
			// the stop.
			if (extentPositions != null)
			{
				sliceModel.setStartCoverageExtentPosition(extentPositions[0]);
				sliceModel.setStopCoverageExtentPosition(extentPositions[1]);
			}
		}

		// Done last, so any stored acoustic results are flagged after all the geometry has been
		// replaced.
		Acoustic2DMarkDirty.execute(sliceModel);
	}
}
