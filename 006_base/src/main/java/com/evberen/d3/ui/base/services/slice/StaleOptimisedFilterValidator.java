package com.evberen.d3.ui.base.services.slice;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and discards optimised filters whose source-count no longer matches the source-count
 * expected by the currently-active library. Only setups of the WP / MLA 2 families are checked.
 * Stale setups get their optimised state cleared and their TF matrix marked dirty, so the user
 * lands on a "re-run Slice optimisation" state.
 */
@Singleton
public class StaleOptimisedFilterValidator
{
  private static final Logger LOGGER =
      LoggerFactory.getLogger(StaleOptimisedFilterValidator.class);

  private final SymmetryService symmetryService;
  private final Set<String> optimisedFamilyLibraryIds;

  @Inject
  public StaleOptimisedFilterValidator(SymmetryService symmetryService)
  {
    this.symmetryService = symmetryService;
    // Union of both families' library IDs. A setup whose library ID is in neither set is never
    // checked.
    Set<String> ids = new HashSet<>();
    ids.addAll(SystemId.SystemFamilyId.WP.getLibraryIds());
    ids.addAll(SystemId.SystemFamilyId.MLA2.getLibraryIds());
    this.optimisedFamilyLibraryIds = ids;
  }

  /** Convenience wrapper that creates its own {@link MigrationReport} for callers that don't aggregate. */
  public MigrationReport validateAndRepair(SoundSystem soundSystem)
  {
    MigrationReport report = new MigrationReport();
    validateAndRepair(soundSystem, report);
    return report;
  }

  public void validateAndRepair(SoundSystem soundSystem, MigrationReport report)
  {
    if (soundSystem == null)
    {
      return;
    }
    for (SpeakerSetup setup : soundSystem.getSpeakerSetups())
    {
      try
      {
        validateSetup(setup, report);
      }
      catch (Exception e)
      {
        // Defensive: a malformed setup must not stop the others from being validated; it is
        // left to the runtime safety net.
        LOGGER.error("[StaleFilter] Validation failed for setup '{}' (id={}) - "
            + "leaving to runtime safety net", setup.getName(), setup.getId(), e);
      }
    }
  }

  private void validateSetup(SpeakerSetup setup, MigrationReport report)
  {
    // Only setups of the WP / MLA 2 families are checked. Gate on the family.
    if (setup.getLibraryId() == null || !optimisedFamilyLibraryIds.contains(setup.getLibraryId()))
    {
      return;
    }

    // Mirrored setups are skipped.
    if (symmetryService.isMirror(setup))
    {
      return;
    }

    // Only check setups that actually carry stored filters.
    if (setup.getOptimFilterContainerXml() == null)
    {
      return;
    }

    int currentSources = new SpeakerSetupWrapper(setup).getAllActiveSources().size();
    // With no active sources there is nothing to compare against, so the stored filters are kept
    // rather than wiped.
    if (currentSources <= 0)
    {
      return;
    }

    int persistedSources = persistedCurrentSourceCount(setup);
    // Example: a stored map of 8 entries against 12 active sources is stale. A count of -1 means
    // nothing is stored and never triggers a repair; an equal count leaves the setup untouched.
    if (persistedSources >= 0 && persistedSources != currentSources)
    {
      LOGGER.info("[StaleFilter] Setup '{}' (id={}, {}): optimised filters sized for {} "
              + "sources but the current library yields {} — discarding stale optimised data and "
              + "recomputing default TF matrix.", setup.getName(), setup.getId(),
          setup.getLibraryId(), persistedSources, currentSources);

      clearCurrentOptimisedState(setup);

      int snapshotsCleared = 0;
      for (SliceSnapshot snapshot : setup.getSliceSnapshots())
      {
        if (snapshotHasOptimisedData(snapshot))
        {
          clearSnapshotOptimisedState(snapshot);
          snapshotsCleared++;
        }
      }

      // Mark the TF matrix dirty so the default one is recomputed from the active library.
      setup.invokeTfMatrixDirty();

      // Recorded even when no snapshot held optimised data, with a count of 0.
      report.addSetup(setup.getName(), snapshotsCleared);
    }
    // When persistedSources == -1 (no persisted source count available), the setup is left
    // to the runtime safety net.
  }

  private int persistedCurrentSourceCount(SpeakerSetup setup)
  {
    // The stored source-to-filter-set map takes precedence: when present, its length is the count
    // even if a TF matrix is also stored.
    String[] sourceToFilterSetMap = setup.getOptimSourceToFilterSetMap();
    if (sourceToFilterSetMap != null)
    {
      return sourceToFilterSetMap.length;
    }
    // Otherwise the row count of the stored TF matrix serves as the persisted source count.
    if (setup.getTfMatrix() != null && setup.getTfMatrix().getReal() != null)
    {
      return setup.getTfMatrix().getReal().length;
    }
    // Neither a map nor TF matrix rows are stored, so the count is unknown.
    return -1;
  }

  private void clearCurrentOptimisedState(SpeakerSetup setup)
  {
    setup.setOptimFilterContainerXml(null);
    setup.setOptimSourceToFilterSetMap(null);
    setup.setElemGroupMap(null);
    setup.setSliceEqFIR(null);
    setup.setTfMatrix(null);
    // The TF-ready flag is cleared along with the matrix, so the nulled matrix is not reported as
    // ready.
    setup.setTFReady(false);
  }

  private boolean snapshotHasOptimisedData(SliceSnapshot snapshot)
  {
    return snapshot.getOptimSourceToFilterSetMap() != null
        || snapshot.getSliceSnapshotFiltersFilePath() != null;
  }

  private void clearSnapshotOptimisedState(SliceSnapshot snapshot)
  {
    // The maps are emptied in place rather than replaced, whereas the filters file path is nulled.
    if (snapshot.getOptimSourceToFilterSetMap() != null)
    {
      snapshot.getOptimSourceToFilterSetMap().clear();
    }
    if (snapshot.getElemGroupMap() != null)
    {
      snapshot.getElemGroupMap().clear();
    }
    snapshot.setSliceSnapshotFiltersFilePath(null);
  }
}
