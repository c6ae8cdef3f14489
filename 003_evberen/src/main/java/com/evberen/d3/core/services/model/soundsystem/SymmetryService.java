package com.evberen.d3.core.services.model.soundsystem;

import com.google.common.math.DoubleMath;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.services.utils.SymmetryPlaneFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups all information related to the symmetry plugin. It contains multiple symmetry planes, multiple
 * symmetry groups. Each group is composed by a single symmetry plane and a list of mirrored speakers.
 */
public class SymmetryService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SymmetryService.class);

  @Inject
  private ProjectModelService projectModelService;

  @Inject
  private SpeakerSetupServiceFactory serviceFactory;
  @Inject
  private DuplicationService duplicationService;
  @Inject
  private SymmetryPlaneFactory planeFactory;

  // Active snapshot sync: tracks listeners attached to master SpeakerSetups for mirrored propagation
  private final Map<Long, PropertyChangedListener> activeSnapshotSyncListeners = new HashMap<>();

  // -------------------------------------------------------
  // ------------------ SYMMETRY PLANES --------------------
  // -------------------------------------------------------

  /**
   * Get all symmetry planes in a sound system.
   *
   * @return List of available symmetry planes
   */
  public List<SymmetryPlane> getAllSymmetryPlanes() {
    return getSoundSystem().getSymmetryPlanes();
  }

  /**
   * Get all symmetry groups (each element contains a symmetry plane and the list of mirrored speakers) from sound
   * system.
   *
   * @return List of symmetry groups
   */
  public List<SymmetryGroup> getAllSymmetryGroups() {
    return getSoundSystem().getSymmetryList();
  }

  /**
   * Create a new symmetry plane and add it to the sound system.
   *
   * @return created SymmetryPlane
   */
  public SymmetryPlane createNewSymmetryPlane() {
    // create new symmetry plane
    SymmetryPlane plane = planeFactory.createSymmetryPlane();

    // add it to sound system
    getSoundSystem().addSymmetryPlane(plane);

    return plane;
  }

  /**
   * Destroy a symmetry plane and all its related mirrors.
   *
   * @param symmetryPlane plane to be destroyed
   */
  public void removeSymmetryPlane(SymmetryPlane symmetryPlane) {
    // destroy all symmetry groups related to the specified plane
    List<SymmetryGroup> planeGroups = findSymmetryByPlane(symmetryPlane);
    for (SymmetryGroup group : planeGroups) {
      // remove activeSnapshotName sync listeners attached for this group's mirrors
      List<SpeakerSetup> related = group.getRelatedSpeakerList();
      for (int i = 1; i < related.size(); i++) {
        PropertyChangedListener listener = activeSnapshotSyncListeners.remove(related.get(i).getId());
        if (listener != null) {
          related.get(0).removeEntityChangedListener(listener);
        }
      }
      getSoundSystem().removeSymmetry(group);
    }

    // destroy the specified symmetry plane
    getSoundSystem().removeSymmetryPlane(symmetryPlane);
  }

  /**
   * Compute the symmetric position for a given SpeakerSetup.
   *
   * @param setup target speaker
   * @return final Point after applying symmetry
   */
  public Point computeMirroredPosition(SpeakerSetup setup) {
    // try to find existing symmetry
    SymmetryGroup group = findSymmetryBySpeaker(setup);
    SymmetryPlane plane = group.getSymmetryPlane();
    return computePosition(setup, plane);
  }

  /**
   * Compute the symmetric turn for a given SpeakerSetup.
   *
   * @param setup target speaker
   * @return final angle after applying symmetry
   */
  public double computeMirroredTurn(SpeakerSetup setup) {
    // try to find existing symmetry
    SymmetryGroup group = findSymmetryBySpeaker(setup);
    SymmetryPlane plane = group.getSymmetryPlane();

    return computeTurn(setup, plane);
  }

  /**
   * Change symmetry plane position.
   *
   * @param plane  plane to be modified
   * @param startX horizontal start position
   * @param startY vertical start position
   */
  public void changeStartPosition(SymmetryPlane plane, double startX, double startY) {
    plane.setStartPointX(startX);
    plane.setStartPointY(startY);
  }

  /**
   * Change symmetry plane direction.
   *
   * @param plane plane to be modified
   * @param angle plane orientation
   */
  public void changeDirection(SymmetryPlane plane, double angle) {
    plane.setDirection(angle);
  }

  // -------------------------------------------------------
  // ---------------- SYMMETRY ASSOCIATIONS ----------------
  // -------------------------------------------------------

  /**
   * Create a new SpeakerSetup and assign it to an existing symmetry group. It duplicates the specified source
   * SpeakerSetup, then the new one is added to the symmetry group and its parameters are modified according to the
   * symmetry direction and position. If a symmetry group for the specified plane doesn't exist, it is created.
   *
   * @param symmetryPlane target SymmetryPlane
   * @param sourceSpeaker target SpeakerSetup
   */
  public void assignSpeaker(SymmetryPlane symmetryPlane, SpeakerSetup sourceSpeaker) {
    // create a new speaker setup using a partial duplication process
    SpeakerSetup targetSpeaker = duplicationService.partialDuplication(sourceSpeaker, DuplicationType.SYMMETRY);
    targetSpeaker.setMuted(sourceSpeaker.isMuted());
    targetSpeaker.setDisabled(sourceSpeaker.isDisabled());

    // modify new speaker position and direction
    OrientationService orientationService = serviceFactory.createOrientationService(sourceSpeaker.getType());
    // Mirror geometry is derived from the source, not from the duplicate, so the result does not
    // depend on what partialDuplication copied.
    orientationService.relocate(targetSpeaker, computePosition(sourceSpeaker, symmetryPlane));
    orientationService.turn(targetSpeaker, computeTurn(sourceSpeaker, symmetryPlane));
    orientationService.tilt(targetSpeaker, sourceSpeaker.getTilt());

    // Reuses the group that already holds the source on this plane, so repeated mirroring of one
    // source adds mirrors to one group with the source at index 0.
    SymmetryGroup symmetryGroup = findSymmetryByPlaneAndSpeaker(symmetryPlane, sourceSpeaker);
    if (symmetryGroup == null) {
      // if no group is found for the specified plane, create a new one
      symmetryGroup = new SymmetryGroup(symmetryPlane);
      getSoundSystem().addSymmetry(symmetryGroup);
    }

    // add speaker and the new mirror to the symmetry group
    symmetryGroup.addSpeakerSetup(sourceSpeaker);
    symmetryGroup.addSpeakerSetup(targetSpeaker);

    // copy transfer-function references from source to mirror
    if (sourceSpeaker.getTfMatrix() != null) {
      targetSpeaker.setTfMatrix(sourceSpeaker.getTfMatrix());
      targetSpeaker.setTFReady(sourceSpeaker.isTFReady());
    }

    // copy active snapshot name to mirror
    if (sourceSpeaker.getActiveSnapshotName() != null) {
      targetSpeaker.setActiveSnapshotName(sourceSpeaker.getActiveSnapshotName());
    }

    // attach sync listener for activeSnapshotName propagation
    attachActiveSnapshotSyncListener(sourceSpeaker, targetSpeaker);
  }

  /**
   * Attach a PropertyChangedListener on the master SpeakerSetup that propagates activeSnapshotName changes to the
   * mirror SpeakerSetup.
   *
   * @param master the source/master SpeakerSetup
   * @param mirror the mirrored SpeakerSetup
   */
  private void attachActiveSnapshotSyncListener(SpeakerSetup master, SpeakerSetup mirror) {
    // Prevents a second listener for the same mirror, for example when existing groups are
    // reattached after assignSpeaker.
    if (activeSnapshotSyncListeners.containsKey(mirror.getId())) {
      return;
    }

    PropertyChangedListener syncListener = args -> {
      // Only activeSnapshotName is forwarded; other property changes on the master are ignored.
      if ("activeSnapshotName".equals(args.getPropertyName())) {
        mirror.setActiveSnapshotName((String) args.getNewValue());
      }
    };

    master.addEntityChangedListener(syncListener);
    activeSnapshotSyncListeners.put(mirror.getId(), syncListener);
  }

  /**
   * Attach activeSnapshotName sync listeners for all existing symmetry groups.
   */
  public void attachActiveSnapshotSyncListenersForExistingGroups() {
    int attached = 0;
    for (SymmetryGroup group : getSoundSystem().getSymmetryList()) {
      List<SpeakerSetup> related = group.getRelatedSpeakerList();
      // Groups with no mirror are skipped; index 0 is always taken as the master.
      if (related.size() < 2) continue;

      SpeakerSetup master = related.get(0);
      for (int i = 1; i < related.size(); i++) {
        attachActiveSnapshotSyncListener(master, related.get(i));
        attached++;
      }
    }
    if (attached > 0) {
      LOGGER.debug("Attached {} activeSnapshotName sync listener(s) for existing symmetry groups", attached);
    }
  }

  /**
   * Decouple all speakers from the specified symmetry group. It includes both source SpeakerSetup and all mirrors. The
   * symmetry group is then removed from the sound system.
   *
   * @param symmetryGroup target symmetry group to be decoupled
   */
  public void decoupleSpeakers(SymmetryGroup symmetryGroup) {
    // copy DSP data and remove activeSnapshotName sync listeners before removing mirrored speakers
    List<SpeakerSetup> related = symmetryGroup.getRelatedSpeakerList();
    // Runs before removeMirroredSpeaker because that clears the list, after which master and
    // mirrors can no longer be told apart.
    if (related.size() >= 2) {
      SpeakerSetup master = related.get(0);
      for (int i = 1; i < related.size(); i++) {
        SpeakerSetup mirror = related.get(i);

        // copy all DSP/transformation data from master to mirror before severing link
        mirror.setOptimFilterContainerXml(master.getOptimFilterContainerXml());
        mirror.setOptimSourceToFilterSetMap(master.getOptimSourceToFilterSetMap());
        mirror.setElemGroupMap(master.getElemGroupMap());

        // remove activeSnapshotName sync listener so mirror can diverge independently
        PropertyChangedListener listener = activeSnapshotSyncListeners.remove(mirror.getId());
        if (listener != null) {
          master.removeEntityChangedListener(listener);
        }
      }
    }

    // remove all the mirrored speakers
    removeMirroredSpeaker(symmetryGroup);
  }

  // -------------------------------------------------------
  // ------------------ UTILITY METHODS --------------------
  // -------------------------------------------------------

  /**
   * Look for all symmetry groups involving a specified SymmetryPlane.
   *
   * @param plane target plane
   * @return list of symmetry groups
   */
  public List<SymmetryGroup> findSymmetryByPlane(SymmetryPlane plane) {
    List<SymmetryGroup> result = new ArrayList<>();
    for (SymmetryGroup symmetryGroup : getSoundSystem().getSymmetryList()) {
      // find the specified plane within the symmetry list
      long id = symmetryGroup.getSymmetryPlane().getId();
      if (id == plane.getId()) {
        // if the plane is found, add the symmetry group to the result
        result.add(symmetryGroup);
      }
    }
    // return all symmetry groups involved with the specified plane
    return result;
  }

  /**
   * Look for a symmetry group involving a specified SpeakerSetup.
   *
   * @param setup target SpeakerSetup
   * @return a symmetry group for the given speaker, null otherwise.
   */
  public SymmetryGroup findSymmetryBySpeaker(SpeakerSetup setup) {
    // Returns null with no open project instead of failing in getSoundSystem.
    if (projectModelService.getProject() == null) {
      return null;
    }
    // Returns the first group containing the speaker; a speaker in several groups is resolved to
    // the earliest one.
    for (SymmetryGroup symmetryGroup : getSoundSystem().getSymmetryList()) {
      // find the speaker setup for each symmetry list element
      if (symmetryGroup.getRelatedSpeakerList().contains(setup)) {
        // if found, return the related symmetry group
        return symmetryGroup;
      }
    }

    // if no group is found, return null
    return null;
  }

  /**
   * Check whether a SpeakerSetup is a mirror of another one. It returns true if it is not the first element in the
   * SymmetryGroup's list, false otherwise.
   *
   * @param setup target SpeakerSetup
   * @return true if setup is a mirror, false otherwise.
   */
  public boolean isMirror(SpeakerSetup setup) {
    SymmetryGroup group = findSymmetryBySpeaker(setup);
    if (group == null) {
      return false;
    }
    List<SpeakerSetup> related = group.getRelatedSpeakerList();
    // A speaker at index 0, or one in no group, is not a mirror.
    return !related.isEmpty() && related.get(0) != setup;
  }

  /**
   * Get all mirror SpeakerSetups (the source index 0 of each group is skipped).
   *
   * @return set of all mirrored speakers
   */
  public Set<SpeakerSetup> getMirroredSpeakers() {
    if (projectModelService.getProject() == null) {
      // Empty immutable set when no project is open; callers must not modify it.
      return Set.of();
    }
    Set<SpeakerSetup> mirrors = new HashSet<>();
    for (SymmetryGroup group : getSoundSystem().getSymmetryList()) {
      List<SpeakerSetup> related = group.getRelatedSpeakerList();
      for (int i = 1; i < related.size(); i++) {
        mirrors.add(related.get(i));
      }
    }
    return mirrors;
  }

  /**
   * Get the master (source, index 0) SpeakerSetup for a given setup. If the setup is the master, returns itself. If the
   * setup belongs to a symmetry group whose master is another speaker, returns the master. If no symmetry group exists,
   * returns the setup itself.
   *
   * @param setup the SpeakerSetup to look up
   * @return the master SpeakerSetup, or the setup itself if it is the master
   */
  public SpeakerSetup getMaster(SpeakerSetup setup) {
    SymmetryGroup group = findSymmetryBySpeaker(setup);
    if (group == null) {
      return setup;
    }
    List<SpeakerSetup> related = group.getRelatedSpeakerList();
    if (related.isEmpty()) {
      return setup;
    }
    return related.get(0);
  }

  /**
   * Find all SpeakerSetups that must be kept in sync with the provided one. This includes all mirrors and the master
   * source (if provided speaker is a mirror). Returns empty list if no symmetry group exists.
   *
   * @param sourceSpeaker the reference speaker
   * @return list of related speakers, excluding the reference speaker
   */
  public List<SpeakerSetup> findSynchronizedSpeakers(SpeakerSetup sourceSpeaker) {
    SymmetryGroup symmetryGroup = findSymmetryBySpeaker(sourceSpeaker);
    if (symmetryGroup == null) {
      return new ArrayList<>();
    }

    // return all related speakers, excluding the source itself
    List<SpeakerSetup> targets = new ArrayList<>(symmetryGroup.getRelatedSpeakerList());
    // Removes only the first occurrence of the source.
    targets.remove(sourceSpeaker);
    return targets;
  }

  /**
   * Find a symmetry group given a SymmetryPlane and a SpeakerSetup within it.
   *
   * @param plane target SymmetryPlane
   * @param setup target SpeakerSetup
   * @return a symmetry group related to the given plane, null otherwise.
   */
  public SymmetryGroup findSymmetryByPlaneAndSpeaker(SymmetryPlane plane, SpeakerSetup setup) {
    List<SymmetryGroup> symmetryGroupList = findSymmetryByPlane(plane);
    for (SymmetryGroup symmetryGroup : symmetryGroupList) {
      if (symmetryGroup.getRelatedSpeakerList().contains(setup)) {
        return symmetryGroup;
      }
    }

    // if no group is found, return null
    return null;
  }


  /**
   * Remove all the SpeakerSetup mirrors from the specified symmetry group.
   *
   * @param symmetryGroup target symmetry group
   */
  private void removeMirroredSpeaker(SymmetryGroup symmetryGroup) {
    // remove all the symmetry group related speakers (including source SpeakerSetup)
    symmetryGroup.getRelatedSpeakerList().clear();
    // remove the symmetry group from symmetryList
    getSoundSystem().removeSymmetry(symmetryGroup);
  }

  /**
   * Helper function to calculate symmetric point, given an input point and symmetry plane direction.
   *
   * @param setup target SpeakerSetup
   * @param plane target SymmetryPlane
   * @return symmetric position
   */
  private Point computePosition(SpeakerSetup setup, SymmetryPlane plane) {
    Point sourcePosition = setup.getPosition();
    // Height is never mirrored; Z is copied unchanged.
    Point result = new Point(0, 0, sourcePosition.getZ());
    // check if plane's direction is 0 degrees (0.1 is the tolerance to consider the alignment)
    if (DoubleMath.fuzzyCompare(plane.getDirection(), 0.0, 0.1) == 0) {
      // modify position according to new speaker setup direction
      result.setX(sourcePosition.getX());
      // Plane direction within 0.1 of 0 reflects across the horizontal line y = startY, e.g.
      // startY 2, y 5 gives 2*2-5 = -1; X is kept.
      result.setY(2 * plane.getStartPointY() - sourcePosition.getY());
    } else {
      // modify position according to new speaker setup direction
      result.setX(2 * plane.getStartPointX() - sourcePosition.getX());
      result.setY(sourcePosition.getY());
    }
    return result;
  }

  /**
   * Helper function to calculate symmetric direction, given an input direction and symmetry plane.
   *
   * @param setup target SpeakerSetup
   * @param plane target SymmetryPlane
   * @return symmetric direction
   */
  private double computeTurn(SpeakerSetup setup, SymmetryPlane plane) {
    // Reflects the turn about the plane direction: turn 30, direction 90 gives -(30-90)+90 = 150.
    double transform = setup.getTurn() - plane.getDirection();
    double convert = transform * -1;
    double result = convert + plane.getDirection();
    // keep turn values above 180 within range
    if (result > 180) {
      result -= 360;
    }
    return result;
  }



  // --------------------------------------------------------------
  // -------------------------- RESOURCES -------------------------
  // --------------------------------------------------------------
  private SoundSystem getSoundSystem() {
    // Throws NullPointerException with no open project; callers here that tolerate this check
    // getProject first.
    return projectModelService.getProject().getSoundSystem();
  }

}
