package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

import java.util.List;

/**
 * Shared validation logic for D4 slice solve operations. Checks that the
 * UserSection has at least one Audience segment and that the Reference position
 * falls within audience coverage.
 * Returns {@code null} when valid, or a descriptive error message on failure.
 */
public final class SliceSolvePrerequisites
{
	private SliceSolvePrerequisites() {}

	/**
	 * Validates that the model's UserSection has at least one Audience segment
	 * and that the receiver point nearest to the Reference position is of
	 * audience type.
	 *
	 * @param model the D4SliceModel to validate (may be null)
	 * @return null if valid, or an error message describing the missing prerequisite
	 */
	public static String validate(D4SliceModel model)
	{
		// --- Check local UserSection for audience coverage ---
		if (model == null)
		{
			return "please draw a slice and assign an audience segment";
		}
		UserSection userSection = model.getUserSection();
		if (userSection == null)
		{
			return "please draw a slice and assign an audience segment";
		}
		boolean hasAudience = false;
		// Returns at the first audience segment; a section with zero segments yields the audience
		// message.
		for (int i = 0; i < userSection.getSegmentCount(); i++)
		{
			if (userSection.getSegment(i).getCoverageType() == CoverageType.AUDIENCE)
			{
				hasAudience = true;
				break;
			}
		}
		if (!hasAudience)
		{
			return "please assign at least one Audience segment";
		}

		// --- Check Reference position is within audience coverage ---
		ReferencePosition refPos = model.getReferencePosition();
		if (refPos == null)
		{
			return "Reference position is required";
		}
		// The reference counts only if its nearest receiver point is audience; with no receiver
		// points the same error is returned.
		D4ReceiverPoint nearest = findNearestReceiverPoint(model, refPos);
		if (nearest == null || nearest.getCoverageType() != CoverageType.AUDIENCE)
		{
			return "Reference position must be within audience coverage";
		}
		return null;
	}

	/**
	 * Finds the receiver point nearest to the reference position.
	 * Uses X,Z proximity only.
	 *
	 * @param model the D4SliceModel containing receiver points
	 * @param refPos the reference position to find the nearest point for
	 * @return the nearest D4ReceiverPoint, or null if none found
	 */
	private static D4ReceiverPoint findNearestReceiverPoint(D4SliceModel model,
			ReferencePosition refPos)
	{
		List<D4ReceiverPoint> receiverPoints = model.getReceiverPoints();
		if (receiverPoints == null || receiverPoints.isEmpty())
		{
			return null;
		}
		double refX = refPos.getX();
		double refZ = refPos.getZ();
		D4ReceiverPoint nearest = null;
		// Starting at MAX_VALUE makes the first finite point win; ties keep the earlier point
		// because the comparison is strict.
		double minDistSq = Double.MAX_VALUE;
		for (D4ReceiverPoint rp : receiverPoints)
		{
			// --- Calculate X,Z distance squared ---
			double dx = rp.getX() - refX;
			double dz = rp.getZ() - refZ;
			// Squared distance avoids a sqrt and keeps the same ordering; e.g. dx 3, dz 4 gives
			// 25. Y is ignored.
			double distSq = dx * dx + dz * dz;
			if (distSq < minDistSq)
			{
				minDistSq = distSq;
				nearest = rp;
			}
		}
		return nearest;
	}
}
