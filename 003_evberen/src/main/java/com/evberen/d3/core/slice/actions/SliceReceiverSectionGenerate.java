package com.evberen.d3.core.slice.actions;

import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.core.slice.domain.ReceiverSectionGeneration;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import java.util.List;

public final class SliceReceiverSectionGenerate
{
	private SliceReceiverSectionGenerate() {}

	/**
	 * Receiver spacing in metres.
	 */
	public static final double DEFAULT_SPACING = 1.0;

	public static void execute(final D4SliceModel sliceModel)
	{
		execute(sliceModel, DEFAULT_SPACING);
	}

	public static void execute(final D4SliceModel sliceModel, final double spacingMetres)
	{
		// Without a user section there is nothing to sample, so stale receiver data is cleared
		// rather than left behind.
		if (sliceModel == null || sliceModel.getUserSection() == null)
		{
			if (sliceModel != null)
			{
				sliceModel.setReceiverSection(null);
				sliceModel.setReceiverPoints(null);
			}
			return;
		}

		// Resolution runs only when both extents are set; its return value is discarded here.
		if (sliceModel.getStartCoverageExtentPosition() != null
				&& sliceModel.getStopCoverageExtentPosition() != null)
		{
			CoverageExtentResolution.resolve(sliceModel.getUserSection(),
					sliceModel.getStartCoverageExtentPosition(),
					sliceModel.getStopCoverageExtentPosition());
		}

		// The receiver section field is left unchanged; only the points are replaced.
		final List<D4ReceiverPoint> receiverPoints = ReceiverSectionGeneration.generate(
				sliceModel.getUserSection(), spacingMetres);
		sliceModel.setReceiverPoints(receiverPoints);
	}
}
