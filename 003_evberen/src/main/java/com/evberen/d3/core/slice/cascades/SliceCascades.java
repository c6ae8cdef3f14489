package com.evberen.d3.core.slice.cascades;

import com.evberen.d3.core.slice.domain.ArrayGeometryCalculation;
import com.evberen.d3.core.slice.domain.CoordinateProjection;
import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.core.slice.domain.GeometryUtils;
import com.evberen.d3.core.slice.domain.ReferencePositionSnapping;
import com.evberen.d3.core.slice.update.SliceUpdateManager;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;

import java.util.List;

/**
 * Cross-component cascades within a 2D Environment Slice.
 *
 * <p>When something changes (a parameter edit, a section drag, etc.), the
 * dependent state of the slice is resynced by these operations.
 */
public final class SliceCascades
{
	private SliceCascades() {}

	/**
	 * Recalculate and store aiming line endpoints for rendering.
	 */
	public static void updateAimingLines(final D4SliceModel sliceModel,
			final List<Position2D> cabinetCenters2D, final List<double[]> cabinetDirections2D)
	{
		// The slice must be non-null here, unlike the action classes that guard against null.
		final List<AimingLine> lines = ArrayGeometryCalculation.recalculateAimingLines(
			sliceModel, cabinetCenters2D, cabinetDirections2D);
		sliceModel.setAimingLines(lines);
	}

	/**
	 * Re-snap the reference position onto the user section.
	 */
	public static void resnapReferencePosition(final D4SliceModel sliceModel)
	{
		// Skipped unless both a reference position and a user section exist.
		if (sliceModel.getReferencePosition() != null && sliceModel.getUserSection() != null)
		{
			final ReferencePosition refPos =
				ReferencePositionSnapping.resnap(
					sliceModel.getReferencePosition(), sliceModel.getUserSection());
			sliceModel.setReferencePosition(refPos);
		}
	}

	/**
	 * Re-project the coverage extent positions onto the nearest segment of the
	 * user section.
	 */
	public static void reprojectExtentPositions(final D4SliceModel sliceModel)
	{
		// Each extent is snapped independently, so one null extent does not stop the other being
		// moved.
		if (sliceModel.getUserSection() == null)
		{
			return;
		}
		if (sliceModel.getStartCoverageExtentPosition() != null)
		{
			final GeometryUtils.SnapResult sr = GeometryUtils.snapToNearestSegment(
				sliceModel.getStartCoverageExtentPosition().getX(),
				sliceModel.getStartCoverageExtentPosition().getZ(),
				sliceModel.getUserSection());
			// A new Position2D is stored rather than mutating the old one.
			sliceModel.setStartCoverageExtentPosition(new Position2D(sr.x(), sr.z()));
		}
		if (sliceModel.getStopCoverageExtentPosition() != null)
		{
			final GeometryUtils.SnapResult sr = GeometryUtils.snapToNearestSegment(
				sliceModel.getStopCoverageExtentPosition().getX(),
				sliceModel.getStopCoverageExtentPosition().getZ(),
				sliceModel.getUserSection());
			sliceModel.setStopCoverageExtentPosition(new Position2D(sr.x(), sr.z()));
		}
	}

	/**
	 * When the extent positions were tracking, recalculate them from the section's
	 * base coverage; otherwise leave them as they are.
	 */
	public static void updateExtentPositionsTracking(final D4SliceModel sliceModel, final boolean wasTracking)
	{
		// wasTracking should be the state before the edit, since the edit itself may change
		// whether extents still track.
		if (!wasTracking)
		{
			// Not tracking: existing extent positions are preserved as-is.
			return;
		}
		if (sliceModel.getUserSection() == null)
		{
			sliceModel.setStartCoverageExtentPosition(null);
			sliceModel.setStopCoverageExtentPosition(null);
			return;
		}
		// A null result clears both extents so they are never left half set.
		final Position2D[] extentPositions =
			CoverageExtentResolution.calculateExtentPositionsFromBase(
				sliceModel.getUserSection());
		if (extentPositions != null)
		{
			sliceModel.setStartCoverageExtentPosition(extentPositions[0]);
			sliceModel.setStopCoverageExtentPosition(extentPositions[1]);
		}
		else
		{
			sliceModel.setStartCoverageExtentPosition(null);
			sliceModel.setStopCoverageExtentPosition(null);
		}
	}

	/** Clear receiver section + points. */
	public static void clearReceiverData(final D4SliceModel sliceModel)
	{
		sliceModel.setReceiverSection(null);
		sliceModel.setReceiverPoints(null);
	}

	/**
	 * Recompute the "driven" flag on every segment. When both extent positions are
	 * set and not tracking, a segment is flagged if it is split or its resolved
	 * coverage type differs from its base coverage type; otherwise all flags are cleared.
	 */
	public static void updateDrivenFlags(final D4SliceModel sliceModel)
	{
		final UserSection us = sliceModel.getUserSection();
		// An empty section has no flags to update.
		if (us == null || us.getSegmentCount() == 0)
		{
			return;
		}

		final Position2D startPos = sliceModel.getStartCoverageExtentPosition();
		final Position2D stopPos = sliceModel.getStopCoverageExtentPosition();

		// Flags only mean something in free-floating mode; with tracking or a missing extent all
		// are cleared.
		if (startPos == null || stopPos == null || CoverageExtentResolution.areExtentPositionsTracking(sliceModel))
		{
			// Tracking or missing extents — clear all driven flags.
			for (int i = 0; i < us.getSegmentCount(); i++)
			{
				us.getSegment(i).setDrivenByCoverageExtent(false);
			}
			return;
		}

		// Free-floating mode — resolve and compare each segment to its base coverage type.
		final List<CoverageExtentResolution.ResolvedSegment> resolved =
			CoverageExtentResolution.resolve(us, startPos, stopPos);

		for (int i = 0; i < us.getSegmentCount(); i++)
		{
			final UserSectionSegment seg =
				us.getSegment(i);
			final CoverageType base =
				seg.getBaseCoverage();

			// Copied into an effectively final local so the lambda can capture it.
			final int idx = i;
			final List<CoverageExtentResolution.ResolvedSegment> portions = resolved.stream()
				.filter(rs -> rs.originalIndex == idx).toList();

			// More than one resolved portion from the same original index means the extents split
			// the segment.
			final boolean isSplit = portions.size() > 1;
			final boolean hasResolvedDifference = portions.stream()
				.anyMatch(rs -> rs.coverageType != base);

			seg.setDrivenByCoverageExtent(isSplit || hasResolvedDifference);
		}
	}

	/** Recompute the trim-height position projected onto the slice plane. */
	public static void updateTrimHeightPosition(final D4SliceModel sliceModel,
			final SpeakerSetup setup)
	{
		if (sliceModel == null)
		{
			return;
		}
		// setup must be non-null; only the slice is null-checked.
		final Point trimHeight = setup.getTrimHeight();
		final SectionPlane plane = sliceModel.getSectionPlane();
		final Point arrayPosition = setup.getPosition();
		// Without trim height, or with neither a section plane nor an array position, there is no
		// anchor, so the stored position is cleared.
		if (trimHeight == null || (plane == null && arrayPosition == null))
		{
			sliceModel.setTrimHeightPosition(null);
			return;
		}
		// Derive section line position from array position when no section plane is set
		final double arrayAnchorX = plane != null ? plane.getOriginX() : arrayPosition.getX();
		// The world Y of the anchor is used as the slice's Z anchor, matching the horizontal axes
		// of the plane origin.
		final double arrayAnchorZ = plane != null ? plane.getOriginY() : arrayPosition.getY();
		final double turnDeg = sliceModel.getTurnAngle();
		// Project the world-frame trim-height into the slice frame, anchored at the section-line origin.
		final Position2D projected = CoordinateProjection.projectToSlice(
			trimHeight.getX(), trimHeight.getY(), trimHeight.getZ(),
			arrayAnchorX, arrayAnchorZ, 0.0, turnDeg);
		sliceModel.setTrimHeightPosition(projected);
	}

	/**
	 * Refresh the driven flags, then mark the acoustic-2D model dirty if present.
	 */
	public static void markAcousticDirty(final D4SliceModel sliceModel)
	{
		// Flags are refreshed before marking dirty so they reflect the extents already set by the
		// caller.
		updateDrivenFlags(sliceModel);
		if (sliceModel.getAcoustic2D() != null)
		{
			sliceModel.getAcoustic2D().markDirty();
		}
	}

	/**
	 * Synchronous part of the geometry cascade: re-snap the reference position,
	 * re-project the coverage extent positions to the nearest segment and mark
	 * the acoustic model dirty.
	 */
	public static void applySyncGeometryCascade(final D4SliceModel sliceModel)
	{
		// Reference position and extents are snapped before the driven flags are recomputed in
		// markAcousticDirty, which reads the snapped extents.
		resnapReferencePosition(sliceModel);
		reprojectExtentPositions(sliceModel);
		markAcousticDirty(sliceModel);
	}

	/**
	 * Synchronous part of coverage cascade: recompute the coverage extent positions from the
	 * current base coverage types when tracking is on, otherwise leave them untouched
	 * (free-floating mode). Marks the acoustic model dirty either way.
	 */
	public static void applySyncCoverageCascade(final D4SliceModel sliceModel,
			final boolean wasTracking)
	{
		updateExtentPositionsTracking(sliceModel, wasTracking);
		markAcousticDirty(sliceModel);
	}

	/**
	 * Apply the cascade that follows a user geometry edit.
	 * Runs {@link #applySyncGeometryCascade}, then requests an update and queues
	 * clearing of the receiver data.
	 */
	public static void applyGeometryCascade(final D4SliceModel sliceModel, final SliceUpdateManager updateManager)
	{
		// The sync part always runs; with a null manager no update is requested and receiver data
		// is left in place.
		applySyncGeometryCascade(sliceModel);
		if (updateManager != null)
		{
			updateManager.requestUpdate();
			// The clear is queued under the "receiverPoints" key rather than run immediately.
			updateManager.queueAsyncWork("receiverPoints", () -> clearReceiverData(sliceModel));
		}
	}

	/**
	 * Apply the cascade that follows a coverage edit on a section.
	 */
	public static void applyCoverageCascade(final D4SliceModel sliceModel,
			final boolean wasTracking, final SliceUpdateManager updateManager)
	{
		applySyncCoverageCascade(sliceModel, wasTracking);
		if (updateManager != null)
		{
			updateManager.requestUpdate();
			updateManager.queueAsyncWork("receiverPoints", () -> clearReceiverData(sliceModel));
		}
	}

	/**
	 * Apply the cascade that follows a user-section deletion.
	 * Clears the receiver data, extent positions and reference position, and
	 * marks the acoustic-2D model dirty.
	 */
	public static void applyUserSectionDeletedCascade(final D4SliceModel sliceModel)
	{
		// The section is nulled first so later steps see no section; markAcousticDirty then
		// returns early from flag updates.
		sliceModel.setUserSection(null);
		clearReceiverData(sliceModel);
		sliceModel.setStartCoverageExtentPosition(null);
		sliceModel.setStopCoverageExtentPosition(null);
		sliceModel.setReferencePosition(null);
		markAcousticDirty(sliceModel);
	}
}
