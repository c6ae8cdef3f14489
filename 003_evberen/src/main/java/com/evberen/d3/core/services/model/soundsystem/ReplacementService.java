/*
 * Replaces a speaker setup with a new one built from another library ID. duplicateSpeaker creates
 * and registers the replacement through SoundSystemService and relocates it. It copies orientation
 * and filters, and copies configuration and cabinets only when both setups share a type, then
 * moves the original's group-model entries onto it. duplicateSymmetry and removeOriginalSpeaker
 * both start from the original's symmetry group: the first puts the replacement on that plane and
 * copies the partner's settings to the new mirror, and the second removes the original together
 * with every related speaker.
 */
package com.evberen.d3.core.services.model.soundsystem;

import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S6541")
public class ReplacementService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplacementService.class);

    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private SoundSystemService soundSystemService;
    @Inject
    private SpeakerSetupServiceFactory setupServiceFactory;
    @Inject
    private DuplicationService duplicationService;
    @Inject
    private SymmetryService symmetryService;
    @Inject
    private ProjectModelService projectModelService;

    /**
     * The returned setup is already registered in the sound system, and the original is left in
     * place.
     */
    public SpeakerSetup duplicateSpeaker(final SpeakerSetup originalSpeaker, final String speakerId) {
        LOGGER.debug("Creating duplicate speaker with library id {} of sourceSpeaker with library ID {} and name {}",
                speakerId, originalSpeaker.getLibraryId(), originalSpeaker.getName());

        // ---- create duplicate speaker
        SpeakerSetup targetSetup = createDuplicateSpeaker(originalSpeaker, speakerId);
        // Position is applied by an orientation service chosen by the new setup's type, and
        // relocation runs before the orientation is copied from the original.
        Point position = originalSpeaker.getPosition();
        OrientationService orientationService = setupServiceFactory.createOrientationService(targetSetup.getType());
        orientationService.relocate(targetSetup, position);

        duplicationService.copyOrientation(originalSpeaker, targetSetup);

        // ---- copy configuration and cabinets only if they are of same type ----
        if (originalSpeaker.getType() == targetSetup.getType()) {
            duplicationService.copyConfiguration(originalSpeaker, targetSetup);
            duplicationService.copyCabinets(originalSpeaker, targetSetup);
        }

        duplicationService.copyFilters(originalSpeaker, targetSetup);
        // The input filters are copied before group membership moves and written back after it, so
        // the new setup ends with a copy of the original's input filters whatever the group step
        // changes.
        FilterSet originalInputSettings = InputFilterSetFactory.copyOf(originalSpeaker.getInputFilterSet());

        // ---- handle group membership without the GUI part ---
        moveGroupMembership(originalSpeaker, targetSetup);

        // overwrite input filter settings
        targetSetup.setInputFilterSet(originalInputSettings);
        targetSetup.setMuted(originalSpeaker.isMuted());
        targetSetup.setDisabled(originalSpeaker.isDisabled());

        return targetSetup;
    }

    /**
     * A sub-array source replaced by a sub-device ID yields a new SubArraySetup that takes the
     * source's beam width, beam direction, symmetry flag, shading and low-pass frequency, and
     * every other pairing goes through addSpeakerSetup.
     */
    private SpeakerSetup createDuplicateSpeaker(final SpeakerSetup sourceSpeaker, final String libraryId) {
        SpeakerSetup targetSpeaker;
        if (sourceSpeaker instanceof SubArraySetup sourceSubArray && libraryService.isSubDeviceType(libraryId)) {
            // replace Sub (array) with Sub (array)
            SubArraySetup subArray = soundSystemService.addSubArraySetup(libraryId);
            subArray.setBeamWidth(sourceSubArray.getBeamWidth());
            subArray.setBeamDirection(sourceSubArray.getBeamDirection());
            subArray.setSymmetrical(sourceSubArray.isSymmetrical());
            subArray.setShading(sourceSubArray.getShading());
            subArray.setLpfFreq(sourceSubArray.getLpfFreq());
            targetSpeaker = subArray;
        } else {
            // Example: a SubArraySetup source with a non-sub library ID lands here, so it keeps
            // its speaker flags but none of its sub-array beam settings; the flags become an array
            // for the varargs parameter.
            SpeakerFlag[] sourceSpeakerFlags = sourceSpeaker.getSpeakerFlags().toArray(new SpeakerFlag[]{});
            targetSpeaker = soundSystemService.addSpeakerSetup(libraryId, sourceSpeakerFlags);
        }
        targetSpeaker.setName(sourceSpeaker.getName());
        targetSpeaker.setInitialised(true);
        return targetSpeaker;
    }

    /**
     * Puts the duplicate on the original's symmetry plane. When the original had a partner, that
     * partner's name, input filters, mute and disabled states are copied onto the first speaker
     * reported as synchronized with the duplicate. If the original is in no symmetry group,
     * nothing happens.
     */
    public void duplicateSymmetry(SpeakerSetup originalSpeaker, SpeakerSetup duplicateSpeaker) {
        SymmetryGroup speakerGroup = symmetryService.findSymmetryBySpeaker(originalSpeaker);

        SymmetryPlane symmetryPlane = null;
        SpeakerSetup originalMirror = null;

        if (speakerGroup != null) {
            symmetryPlane = speakerGroup.getSymmetryPlane();

            List<SpeakerSetup> relatedSpeakers = speakerGroup.getRelatedSpeakerList();
            // The partner is the first related speaker not equal to the original; if the group
            // lists only the original, it stays null and only the plane assignment below runs.
            for (SpeakerSetup relatedSpeaker : relatedSpeakers) {
                if (!relatedSpeaker.equals(originalSpeaker)) {
                    originalMirror = relatedSpeaker;
                    break;
                }
            }
        }

        if (symmetryPlane != null) {
            symmetryService.assignSpeaker(symmetryPlane, duplicateSpeaker);
            List<SpeakerSetup> synchronizedSpeakers = symmetryService.findSynchronizedSpeakers(duplicateSpeaker);
            if (synchronizedSpeakers.size() > 0 && originalMirror != null) {
                SpeakerSetup newMirror = synchronizedSpeakers.get(0);
                newMirror.setName(originalMirror.getName());
                newMirror.setInputFilterSet(InputFilterSetFactory.copyOf(originalMirror.getInputFilterSet()));
                newMirror.setMuted(originalMirror.isMuted());
                newMirror.setDisabled(originalMirror.isDisabled());
            }
        }

    }

    /**
     * Swaps the source for the target in the project's group model: in the flat speaker list, in
     * every input group containing it, and in each elemental-group element pointing at the source
     * setup. BaseSpeaker views are rebuilt here, so indexOf and contains only find entries if a
     * fresh view equals the stored one.
     */
    public void moveGroupMembership(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        BaseSpeaker source = soundSystemService.createBaseSpeaker(sourceSpeaker);
        BaseSpeaker target = soundSystemService.createBaseSpeaker(targetSpeaker);

        List<AbstractSpeaker> destCabs = new SpeakerSetupWrapper(targetSpeaker).getSpeakerFlatList();

        GroupItemsModel groupItemsModel = projectModelService.getProject().getSoundSystem().getGroupItemsModel();
        ObservableList<BaseSpeaker> allSpeakers = groupItemsModel.getAllSpeakers();
        int speakerIndex = allSpeakers.indexOf(source);
        // A replaced entry takes the X and Y stored for the source at the same list index, while a
        // source not in the list leads to the target being appended with its own coordinates.
        if (speakerIndex >= 0) {
            target.getX().set(allSpeakers.get(speakerIndex).getX().get());
            target.getY().set(allSpeakers.get(speakerIndex).getY().get());
            allSpeakers.set(speakerIndex, target);
        } else {
            allSpeakers.add(target);
        }

        List<BaseGroup> groups = groupItemsModel.getAllGroups();
        for (BaseGroup group : groups) {
            if (group instanceof D3InputGroup inputGroup
                    && inputGroup.getSpeakers().contains(source)) {
                // aha! It's there part of a group so replace this one
                inputGroup.getSpeakers().add(target);
                inputGroup.getSpeakers().remove(source);
            } else if (group instanceof D3ElementalGroup elementalGroup) {
                ObservableList<SpeakerElement> speakerElements = elementalGroup.getSpeakerElements();
                // Elements are iterated from a copy because the loop removes from and inserts into
                // the live list.
                final List<SpeakerElement> list = new ArrayList<>(speakerElements);
                for (SpeakerElement element : list) {
                    if (!(element instanceof D3SpeakerElement speakerElement)) {
                        continue;
                    }
                    if (!speakerElement.getSpeakerSetup().equals(sourceSpeaker)) {
                        continue;
                    }

                    // The element's own index is the cabinet index; the position in the group list
                    // is looked up separately, as the two need not line up.
                    int elementIndex = (int) speakerElement.getIndex();
                    // Example: an element with cabinet index 2 at list position 0 is replaced at
                    // position 0 by an element for the target's third cabinet. The target needs at
                    // least elementIndex + 1 cabinets, or destCabs.get throws
                    // IndexOutOfBoundsException.
                    int listPosition = speakerElements.indexOf(speakerElement);
                    speakerElements.remove(listPosition);

                    D3SpeakerElement newSpeakerElement = new D3SpeakerElement(targetSpeaker, destCabs.get(elementIndex), elementIndex);
                    speakerElements.add(listPosition, newSpeakerElement);
                }
            }
        }
    }

    /**
     * If the original is in a symmetry group, every related speaker in that group is removed after
     * the group is decoupled, so a mirrored pair goes as a whole; otherwise only the original is
     * removed.
     */
    public void removeOriginalSpeaker(SpeakerSetup originalSpeaker) {
        // check for splay/symm
        List<SpeakerSetup> setupsToRemove = new ArrayList<>();
        SymmetryGroup speakerGroup = symmetryService.findSymmetryBySpeaker(originalSpeaker);

        if (speakerGroup != null) {
            setupsToRemove.addAll(speakerGroup.getRelatedSpeakerList());
            symmetryService.decoupleSpeakers(speakerGroup);
        } else {
            setupsToRemove.add(originalSpeaker);
        }

        for (SpeakerSetup s : setupsToRemove) {
            soundSystemService.removeSpeakerSetup(s);
        }
    }
}
