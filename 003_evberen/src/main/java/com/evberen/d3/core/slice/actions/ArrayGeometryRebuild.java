/*
 * Recomputes a slice's aiming lines from the given 2D cabinet centres and directions and stores
 * them on the slice. A null slice is ignored.
 */
package com.evberen.d3.core.slice.actions;

import com.evberen.d3.core.slice.domain.ArrayGeometryCalculation;
import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.List;

public final class ArrayGeometryRebuild
{
	private ArrayGeometryRebuild() {}

	public static void execute(final D4SliceModel sliceModel,
			final List<Position2D> cabinetCenters2D, final List<double[]> cabinetDirections2D)
	{
		if (sliceModel == null)
		{
			return;
		}
		// The lists are passed on unchecked, so ArrayGeometryCalculation sets their null and size
		// rules.
		final List<AimingLine> aimingLines = ArrayGeometryCalculation.recalculateAimingLines(
				sliceModel, cabinetCenters2D, cabinetDirections2D);
		sliceModel.setAimingLines(aimingLines);
	}
}
