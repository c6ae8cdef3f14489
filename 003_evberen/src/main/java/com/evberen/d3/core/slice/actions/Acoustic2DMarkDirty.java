/*
 * Flags a slice's acoustic-2D model as dirty, and does nothing when the slice or its model is
 * null.
 */
package com.evberen.d3.core.slice.actions;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;

public final class Acoustic2DMarkDirty
{
	private Acoustic2DMarkDirty() {}

	public static void execute(final D4SliceModel sliceModel)
	{
		if (sliceModel == null)
		{
			return;
		}
		final Acoustic2DModel a2d = sliceModel.getAcoustic2D();
		if (a2d != null)
		{
			a2d.markDirty();
		}
	}
}
