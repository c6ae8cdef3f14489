package com.evberen.d3.ui.base.services.slice;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discards slice snapshots that can no longer be recalled because their stored box types are no
 * longer offered by the speaker library.<br/>
 * <br/>
 * Each stored box type of every snapshot is checked against the box types of the setup's library
 * system; a snapshot referencing any unknown type is logged at {@code WARN} and removed, and its
 * name is collected in the {@link MigrationReport}. The slice itself is unchanged, so re-running
 * slice optimisation regenerates the snapshot.<br/>
 * <br/>
 * Snapshots whose box types are all still known are never removed.
 */
@Singleton
public class StaleSnapshotValidator
{
  private static final Logger LOGGER = LoggerFactory.getLogger(StaleSnapshotValidator.class);

  private final ISpeakerLibrary speakerLibrary;

  @Inject
  public StaleSnapshotValidator(ISpeakerLibrary speakerLibrary)
  {
    this.speakerLibrary = speakerLibrary;
  }

  /**
   * Removes the stale snapshots of every setup, recording the removals in {@code report}.
   */
  public void validateAndDiscard(SoundSystem soundSystem, MigrationReport report)
  {
    if (soundSystem == null)
    {
      return;
    }
    for (SpeakerSetup setup : soundSystem.getSpeakerSetups())
    {
      try
      {
        discardStaleSnapshots(setup, report);
      }
      catch (Exception e)
      {
        // Defensive: a setup we could not validate keeps its snapshots rather than aborting the load.
        LOGGER.error("[SNAPSHOT-LIBRARY] Stale-snapshot check failed for setup '{}' (id={}) - leaving "
            + "its snapshots in place", setup.getName(), setup.getId(), e);
      }
    }
  }

  private void discardStaleSnapshots(SpeakerSetup setup, MigrationReport report)
  {
    // Checked before the library lookup, so setups without snapshots never query the library.
    if (setup.getSliceSnapshots().isEmpty())
    {
      return;
    }
    Set<String> knownBoxTypes = knownBoxTypes(setup.getLibraryId());
    if (knownBoxTypes == null)
    {
      // The setup's library could not be resolved — nothing to validate against, so never act blindly.
      LOGGER.debug("[SNAPSHOT-LIBRARY] Skipping setup '{}': system '{}' does not resolve",
          setup.getName(), setup.getLibraryId());
      return;
    }

    // Stale snapshots are collected first and removed in a second pass, so the setup's snapshot
    // list is never changed while it is being iterated.
    List<SliceSnapshot> stale = new ArrayList<>();
    for (SliceSnapshot snapshot : setup.getSliceSnapshots())
    {
      if (!unknownBoxTypes(snapshot, knownBoxTypes).isEmpty())
      {
        stale.add(snapshot);
      }
    }
    if (stale.isEmpty())
    {
      return;
    }

    List<String> removedNames = new ArrayList<>();
    for (SliceSnapshot snapshot : stale)
    {
      LOGGER.warn("[SNAPSHOT-LIBRARY] Discarding slice snapshot '{}' on setup '{}' ({}): box type(s) {} are "
              + "no longer offered by the speaker library, so it can no longer be recalled. The slice is "
              + "unchanged - re-run Slice optimisation.", snapshot.getName(), setup.getName(),
          setup.getLibraryId(), unknownBoxTypes(snapshot, knownBoxTypes));
      // A removed snapshot must not stay the active one. A null name never matches, so it never
      // clears the active name.
      if (snapshot.getName() != null && snapshot.getName().equals(setup.getActiveSnapshotName()))
      {
        setup.setActiveSnapshotName(null);
      }
      setup.removeSliceSnapshot(snapshot);
      removedNames.add(snapshot.getName());
    }
    // Only reached when at least one snapshot was removed. The names may include null.
    report.addDiscardedSnapshots(setup.getName(), removedNames);
  }

  /**
   * Box-type IDs offered by the given library system, or {@code null} if they cannot be resolved.
   */
  private Set<String> knownBoxTypes(String systemId)
  {
    if (systemId == null)
    {
      return null;
    }
    try
    {
      List<String> boxIds = speakerLibrary.getAllBoxIDs(systemId);
      // A null ID list counts as unresolved and the setup is skipped. An empty list instead yields
      // an empty set, which makes every snapshot with a non-blank stored type stale.
      return boxIds != null ? new HashSet<String>(boxIds) : null;
    }
    catch (Exception e)
    {
      LOGGER.debug("[SNAPSHOT-LIBRARY] Could not resolve box types for system '{}': {}", systemId,
          e.getMessage());
      return null;
    }
  }

  /**
   * Stored box types of the snapshot that are not among the known box types.<br/>
   * <br/>
   * A snapshot without stored box types cannot be verified, so it is treated as non-stale and kept.
   */
  private List<String> unknownBoxTypes(SliceSnapshot snapshot, Set<String> knownBoxTypes)
  {
    List<String> storedBoxTypes = snapshot.getSetupBoxTypes();
    if (storedBoxTypes == null || storedBoxTypes.isEmpty())
    {
      // No stored box types — cannot prove staleness, so keep it.
      return List.of();
    }
    List<String> unknown = new ArrayList<>();
    for (String boxTypeId : storedBoxTypes)
    {
      // Null or blank entries are ignored, so a snapshot whose stored types are all blank is kept.
      if (boxTypeId != null && !boxTypeId.isBlank() && !knownBoxTypes.contains(boxTypeId))
      {
        unknown.add(boxTypeId);
      }
    }
    return unknown;
  }
}
