/*
 * Builds a slice's receiver points from its user section, using a spacing that defaults to 1.0
 * metres. When only one extent or neither is set, the user section is used directly. Otherwise, a
 * temporary section is built from the resolved pieces and passed to ReceiverSectionGeneration.
 */
package com.evberen.d3.core.slice.actions;

import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.core.slice.domain.ReceiverSectionGeneration;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.List;

public final class SliceReceiverSectionGenerate
{
	private SliceReceiverSectionGenerate() {}

	public static final double DEFAULT_SPACING = 1.0;

	public static void execute(final D4SliceModel sliceModel)
	{
		execute(sliceModel, DEFAULT_SPACING);
	}

	public static void execute(final D4SliceModel sliceModel, final double spacingMetres)
	{
		// Without a user section, both the receiver section and the points are cleared, so no
		// stale receivers outlive a removed section.
		if (sliceModel == null || sliceModel.getUserSection() == null)
		{
			if (sliceModel != null)
			{
				sliceModel.setReceiverSection(null);
				sliceModel.setReceiverPoints(null);
			}
			return;
		}

		// With both extents set, the receivers follow the resolved pieces and their coverage.
		UserSection section = sliceModel.getUserSection();
		if (sliceModel.getStartCoverageExtentPosition() != null
				&& sliceModel.getStopCoverageExtentPosition() != null)
		{
			// A fresh section holds the resolved pieces, so the model's own user section is never
			// changed.
			section = new UserSection();
			for (final CoverageExtentResolution.ResolvedSegment piece : CoverageExtentResolution.resolve(
					sliceModel.getUserSection(),
					sliceModel.getStartCoverageExtentPosition(),
					sliceModel.getStopCoverageExtentPosition()))
			{
				// Each piece adds its start as a vertex, numbered from 1, and one segment with its
				// coverage type and listening height. For example, three pieces give vertices 1 to
				// 3 and three segments.
				section.addVertex(new UserSectionVertex(piece.start.getX(), piece.start.getZ(), section.getVertexCount() + 1));
				section.addSegment(new UserSectionSegment(piece.coverageType, piece.listeningHeight));
			}
		}

		final List<D4ReceiverPoint> receiverPoints = ReceiverSectionGeneration.generate(
				section, spacingMetres);
		sliceModel.setReceiverPoints(receiverPoints);
	}
}
