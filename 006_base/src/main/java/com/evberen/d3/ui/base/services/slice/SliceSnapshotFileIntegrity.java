package com.evberen.d3.ui.base.services.slice;

import com.evberen.d3.model.project.venue.slice.SliceSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin, stateless helper for detecting whether a snapshot's supporting files are still present on disk.
 *
 * Only the core slice geometry and optimisation filter files are considered for "incomplete" determination.
 */
public final class SliceSnapshotFileIntegrity
{
	/**
	 * Static utility with no instances.
	 */
	private SliceSnapshotFileIntegrity() {}

	/**
	 * Returns true if the path is non-null, non-blank, and points to an existing file.
	 */
	public static boolean isPresent(String path)
	{
		return path != null && !path.isBlank() && new File(path).exists();
	}

	/**
	 * Internal: does this snapshot rely on external files (slice + filters)?
	 *
	 *  - If snapshot is null -> false
	 *  - If type == AUTO_SAVED -> true
	 *  - Else if neither external file path is set -> true only when no inline optimisation filters are present
	 *  - Else true
	 */
	private static boolean usesExternalFiles(SliceSnapshot snapshot)
	{
		if (snapshot == null)
		{
			return false; // defensive: null snapshot not considered external
		}
		// Auto-saved snapshots always count as external, whatever their paths are.
		if (snapshot.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED)
		{
			return true;
		}
		if (snapshot.getSliceSnapshotFilePath() == null &&
			snapshot.getSliceSnapshotFiltersFilePath() == null)
		{
			// Snapshots carrying inline optimisation filters don't rely on external files
			List<String> inlineMap = snapshot.getOptimSourceToFilterSetMap();
			// With no external paths set, a snapshot counts as external only when it carries no
			// inline filters; a null list counts as no filters.
			return inlineMap == null || inlineMap.isEmpty();
		}
		return true;
	}

	/**
	 * Returns list of missing core artifact descriptors (e.g. "slice geometry", "optimisation filters").
	 * Empty list means no missing files we care about (or snapshot not external).
	 */
	public static List<String> missingCoreFiles(SliceSnapshot snapshot)
	{
		// A fresh mutable list is returned each time, empty when nothing is missing or the
		// snapshot is not external.
		List<String> missing = new ArrayList<>();
		if (!usesExternalFiles(snapshot))
		{
			return missing;
		}
		if (!isPresent(snapshot.getSliceSnapshotFilePath()))
		{
			missing.add("slice geometry");
		}
		if (!isPresent(snapshot.getSliceSnapshotFiltersFilePath()))
		{
			missing.add("optimisation filters");
		}
		return missing;
	}

	/**
	 * Convenience wrapper: true if any core file is missing.
	 */
	public static boolean isIncomplete(SliceSnapshot snapshot)
	{
		return !missingCoreFiles(snapshot).isEmpty();
	}
}
