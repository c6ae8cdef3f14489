/*
 * Gathers the base, ideal and optimised acoustic results of a slice's acoustic-2D model into one
 * record, and reports whether that model is clean.
 */
package com.evberen.d3.core.slice.actions;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;

public final class Acoustic2DGetResults
{
	private Acoustic2DGetResults() {}

	public record Results(
			AcousticResult base,
			AcousticResult ideal,
			AcousticResult optimised) {}

	public static Results execute(final D4SliceModel sliceModel)
	{
		if (sliceModel == null)
		{
			// A null return, not a Results with null fields, means there is no slice or no model,
			// so callers must check for null.
			return null;
		}

		final Acoustic2DModel a2d = sliceModel.getAcoustic2D();
		if (a2d == null)
		{
			return null;
		}
		return new Results(a2d.getBaseResult(), a2d.getIdealResult(), a2d.getOptimisedResult());
	}

	/**
	 * True when the slice has an acoustic-2D model whose results are clean.
	 */
	public static boolean hasCleanResults(final D4SliceModel sliceModel)
	{
		if (sliceModel == null)
		{
			return false;
		}
		final Acoustic2DModel a2d = sliceModel.getAcoustic2D();
		// A slice with no acoustic-2D model counts as not clean.
		return a2d != null && a2d.isClean();
	}
}
