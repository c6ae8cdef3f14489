package com.evberen.d3.core.services.model.soundsystem;

import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ClusterSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Duplication service is responsible for performing all duplication activities.
 */
public class DuplicationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicationService.class);

    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private SoundSystemService soundSystemService;
    @Inject
    private ProjectModelService projectModelService;

    @Inject
    private SpeakerSetupServiceFactory serviceFactory;
    @Inject
    private DefaultDuplicateNamingStrategy<SpeakerSetup> duplicateNamingStrategy;

    /**
     * Computes the new position for the duplicate speaker based on the source speaker's
     * position and type. The duplicate is placed below or above the source, depending
     * on its current location.
     *
     * @param sourceSpeaker the speaker to duplicate
     * @return the computed position for the duplicate speaker
     */

    private Point computePosition(SpeakerSetup sourceSpeaker) {
        ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());
        double copyDistance = configService.getWidth(sourceSpeaker);
        // Sub arrays move by their width once; every other type moves by twice its width, so the
        // copy sits clear of the source.
        if (sourceSpeaker.getType() != SpeakerType.SUB_ARRAY) {
            copyDistance = 2 * copyDistance;
        }
        Point sourcePosition = sourceSpeaker.getPosition();
        Point newPosition = new Point(sourcePosition);
        // A source exactly on y = 0 counts as positive, so its copy is placed at negative Y.
        if (sourcePosition.getY() >= 0) {
            // if source location is positive - place duplication below original;
            newPosition.setY(newPosition.getY() - copyDistance);
        } else {
            // if source location is behind origin - place duplication above original;
            newPosition.setY(newPosition.getY() + copyDistance);
        }
        return newPosition;
    }

    /**
     * Duplicates the source SpeakerSetup, offsets the duplicate and links it to the source's GroupItemsModel group(s).
     * The muted and disabled states are copied as well.
     *
     * @param sourceSpeaker the speaker to duplicate
     * @param duplicationType the type of duplication
     * @return the duplicated speaker
     */

    public SpeakerSetup deepDuplication(SpeakerSetup sourceSpeaker, DuplicationType duplicationType) {
        // The partial copy is placed at the original position first; only the deep copy moves it
        // and carries over the muted and disabled states.
        SpeakerSetup targetSpeaker = partialDuplication(sourceSpeaker, duplicationType);
        OrientationService orientationService = serviceFactory.createOrientationService(sourceSpeaker.getType());
        Point position = computePosition(sourceSpeaker);
        orientationService.relocate(targetSpeaker, position);
        targetSpeaker.setMuted(sourceSpeaker.isMuted());
        targetSpeaker.setDisabled(sourceSpeaker.isDisabled());
        return targetSpeaker;
    }

    /**
     * Partially duplicates a SpeakerSetup by copying selected aspects from the source instance.
     * <p>This method uses the following helper methods:
     * <ul> <li>{@link #createDuplicateSpeaker(SpeakerSetup, String)}</li>
     * <li>{@link #copyOrientation(SpeakerSetup, SpeakerSetup)}</li>
     * <li>{@link #copyConfiguration(SpeakerSetup, SpeakerSetup)}</li>
     * <li>{@link #copyCabinets(SpeakerSetup, SpeakerSetup)}</li>
     * <li>{@link #copyFilters(SpeakerSetup, SpeakerSetup)}</li>
     * <li>{@link #copyGroupMembership(SpeakerSetup, SpeakerSetup)}</li>
     * <li>{@link #copyInputSetting(SpeakerSetup, SpeakerSetup)}</li>
     * </ul>
     *
     * @param sourceSpeaker   The SpeakerSetup to duplicate.
     * @param duplicationType Determines the base for new name of duplicated SpeakerSetup.
     * @return A partially duplicated SpeakerSetup.
     */
    public SpeakerSetup partialDuplication(SpeakerSetup sourceSpeaker, DuplicationType duplicationType) {
        // make a list of all speakers of the same type then pass in to strategy
        List<SpeakerSetup> sameType = new ArrayList<>();
        // The naming strategy is given every setup with the same library ID; the source itself is
        // always in this list.
        for (SpeakerSetup setup : soundSystemService.getSoundSystem().getSpeakerSetups()) {
            if (sourceSpeaker.getLibraryId().equals(setup.getLibraryId())) {
                sameType.add(setup);
            }
        }
        SpeakerSetup targetSpeaker = createDuplicateSpeaker(sourceSpeaker, duplicateNamingStrategy.getDuplicateName(sourceSpeaker.getName(), duplicationType, sameType));
        // The copy steps run in this order: orientation, then configuration (deployment, limit and
        // box counts), then cabinets, which depend on the configured boxes existing. Group
        // membership comes after the cabinets so that the target's cabinet list is complete.
        copyOrientation(sourceSpeaker, targetSpeaker);
        copyConfiguration(sourceSpeaker, targetSpeaker);
        copyCabinets(sourceSpeaker, targetSpeaker);
        copyFilters(sourceSpeaker, targetSpeaker);
        copyGroupMembership(sourceSpeaker, targetSpeaker);
        copyInputSetting(sourceSpeaker, targetSpeaker);
        return targetSpeaker;
    }

    /**
     * Created a duplicate-SpeakerSetup object to be later filled with values from a source-SpeakerSetup object.
     *
     * @param sourceSpeaker The source SpeakerSetup of which SpeakerFlags will be copied.
     * @param newName       The name of the new SpeakerSetup.
     * @return The SpeakerSetup created from the source parameters.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public SpeakerSetup createDuplicateSpeaker(SpeakerSetup sourceSpeaker, String newName) {
        // Only non-sub-array setups are created with the source flags; sub arrays are created from
        // the library ID alone and then receive their beam, symmetry, shading and low-pass values.
        SpeakerFlag[] sourceSpeakerFlags = sourceSpeaker.getSpeakerFlags().toArray(new SpeakerFlag[0]);
        SpeakerSetup targetSpeaker;
        switch (sourceSpeaker.getType()) {
            case SUB_ARRAY -> {
                SubArraySetup subArray = soundSystemService.addSubArraySetup(sourceSpeaker.getLibraryId());
                SubArraySetup sourceSub = (SubArraySetup) sourceSpeaker;
                subArray.setBeamWidth(sourceSub.getBeamWidth());
                subArray.setBeamDirection(sourceSub.getBeamDirection());
                subArray.setSymmetrical(sourceSub.isSymmetrical());
                subArray.setShading(sourceSub.getShading());
                subArray.setLpfFreq(sourceSub.getLpfFreq());

                targetSpeaker = subArray;
            }
            default -> {
                targetSpeaker = soundSystemService.addSpeakerSetup(sourceSpeaker.getLibraryId(), sourceSpeakerFlags);
            }
        }
        targetSpeaker.setName(newName);
        // The new setup is marked initialised at once, before any of the later copy steps run.
        targetSpeaker.setInitialised(true);

        return targetSpeaker;
    }

    /**
     * Copies the values of tilt, turn, SnappedToNearestPickPoint and lift type from the source SpeakerSetup to the target SpeakerSetup.
     *
     * @param sourceSpeaker The SpeakerSetup of which tilt, turn, SnappedToNearestPickPoint and lift type will be copied.
     * @param targetSpeaker The SpeakerSetup where the values will be applied on.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyOrientation(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        OrientationService orientationService = serviceFactory.createOrientationService(targetSpeaker.getType());
        orientationService.tilt(targetSpeaker, sourceSpeaker.getTilt());
        orientationService.turn(targetSpeaker, sourceSpeaker.getTurn());
        targetSpeaker.setSnappedToNearestPickPoint(sourceSpeaker.isSnappedToNearestPickPoint());
        targetSpeaker.setLiftType(sourceSpeaker.getLiftType());
    }

    /**
     * Returns the maximum box count from all available setups for the given speakerSetup and deployment.
     *
     * @param speakerSetup The speaker setup for which to find the setup with the largest box count.
     * @param deployment   The deployment used to filter the setups.
     * @return The maximum number of boxes of an associated SetupType for the given deployment
     */
    private Integer getMaxBoxCount(SpeakerSetup speakerSetup, Deployment deployment) {
        List<SetupType> setupByDeployment = libraryService.findSetupsByDeployment(speakerSetup.getLibraryId(),
                deployment.getLibraryId());
        // Starts at 0, so a deployment without setups yields a cap of zero boxes.
        Integer maxBoxCount = 0;
        for (SetupType setup : setupByDeployment) {
            int boxesCount = setup.getBoxes().getSetupBox().size();
            if (boxesCount > maxBoxCount) {
                maxBoxCount = boxesCount;
            }
        }
        return maxBoxCount;
    }

    /**
     * Copies the configuration specific to the speaker type from the source to the target setup.
     *
     * @param sourceSetup The SpeakerSetup of which configuration will be copied.
     * @param targetSetup The SpeakerSetup where the configuration will be applied.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyConfiguration(SpeakerSetup sourceSetup, SpeakerSetup targetSetup) {
        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSetup);

        boolean isCluster = sourceSetup.getType() == SpeakerType.CLUSTER;
        boolean isArray = sourceSetup.getType() == SpeakerType.ARRAY;
        boolean isLoudspeaker = sourceSetup.getType() == SpeakerType.LOUDSPEAKER;
        boolean isSubArray = sourceSetup.getType() == SpeakerType.SUB_ARRAY;

        ConfigurationService configService = serviceFactory.createConfigService(sourceSetup.getType());

        List<String> availableDeployments = libraryService.getAvailableDeployments(targetSetup.getLibraryId());
        // The deployment is changed only when the target model offers it; otherwise the target
        // keeps its default deployment.
        if (availableDeployments.contains(sourceSetup.getDeployment().getLibraryId())) {
            configService.changeDeployment(targetSetup, sourceSetup.getDeployment());
        }

        if (isArray) {
            ArraySetupService arraySetupService = (ArraySetupService) configService;
            String boxTypeLibraryID;
            int sourceBoxCount;
            int targetCount;
            // Different library IDs mean a different model, so the source's limit and per-box-type
            // counts cannot be applied directly; only one total count is carried over.
            if (!sourceSetup.getLibraryId().equals(targetSetup.getLibraryId())) {
                // since the target setup is of a different type than the source,
                // we search for the first box type with box count > 0 and use it
                sourceBoxCount = 0;
                // Despite the variable names, this finds the largest count of any single box type
                // in the source. Example: box types with counts 3 and 8 give a source count of 8.
                for (String boxType : sourceWrapper.getAllBoxTypes()) {
                    targetCount = sourceWrapper.getBoxTypeCount(boxType);
                    if (targetCount > sourceBoxCount) {
                        sourceBoxCount = targetCount;
                    }
                }
                SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
                for (String boxType : targetWrapper.getAllBoxTypes()) {
                    targetCount = targetWrapper.getBoxTypeCount(boxType);
                    // Only the first target box type already holding boxes receives the count; if
                    // the source had no boxes at all, the target keeps its default configuration.
                    if (targetCount > 0 && sourceBoxCount > 0) {
                        boxTypeLibraryID = boxType;
                        // limit the count to the max boxes the target model can take
                        int maxBoxCount = libraryService.getMaxNumberOfBoxes(targetSetup.getLibraryId(), targetSetup.getLimitId(), boxTypeLibraryID);
                        if (sourceBoxCount > maxBoxCount) {
                            sourceBoxCount = maxBoxCount;
                        }
                        arraySetupService.changeBoxesCount(targetSetup, boxTypeLibraryID, sourceBoxCount);

                        break;
                    }
                }

            } else {
                // use SetupLimitID
                arraySetupService.changeLimit(targetSetup, sourceSetup.getLimitId());
                for (String boxType : sourceWrapper.getAllBoxTypes()) {
                    targetCount = sourceWrapper.getBoxTypeCount(boxType);
                    arraySetupService.changeBoxesCount(targetSetup, boxType, targetCount);
                }
            }
        } else if (isCluster) {
            ClusterSetupService clusterService = (ClusterSetupService) configService;
            // Clusters are configured only through this one fixed box type ID.
            String boxTypeLibraryID = "Torus";
            int boxCount = sourceWrapper.getBoxTypeCount(boxTypeLibraryID);
            if (!sourceSetup.getLibraryId().equals(targetSetup.getLibraryId())) {

                // This uses the target's deployment as set above, so the cap reflects the
                // deployment the target actually ended up with.
                int max = getMaxBoxCount(targetSetup, targetSetup.getDeployment());
                if (boxCount > max) {
                    boxCount = max;
                }
            }

            clusterService.changeBoxesCount(targetSetup, boxTypeLibraryID, boxCount);

            // Box angles and the bottom frame are copied only between identical models, because
            // the source's limit ID and frame ID only have meaning for that model.
            if (sourceSetup.getLibraryId().equals(targetSetup.getLibraryId())) {
                clusterService.changeBoxAngles(targetSetup, sourceSetup.getLimitId());
                Frame bottomFrame = sourceWrapper.getBottomFrame();
                if (bottomFrame != null) {
                    clusterService.changeBottomFrame(targetSetup, bottomFrame.getLibraryId());
                }
            }
        } else if (isLoudspeaker) {
            // Limitation: Supports only one-cabinet loudspeaker
            AbstractSpeaker sourceSpeaker = sourceWrapper.getFirstSpeaker();
            SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
            AbstractSpeaker targetSpeaker = targetWrapper.getFirstSpeaker();

            List<InputConfigurationsType.InputConfiguration> inputConfigs = libraryService.getAllInputConfigs(targetSetup.getLibraryId(), targetSpeaker.getLibraryId());
            List<String> inputConfigIds = new ArrayList<>();
            for (InputConfigurationsType.InputConfiguration inputConfig : inputConfigs) {
                inputConfigIds.add(inputConfig.getInternalName());
            }
            // An input configuration unknown to the target model is not applied; the target keeps
            // its default and a warning is logged.
            if (inputConfigIds.contains(sourceSpeaker.getInputConfigId())) {
                configService.changeInputConfig(targetSetup, targetSpeaker, sourceSpeaker.getInputConfigId());
            } else {
                LOGGER.warn("Not able to duplicate unsupported InputRoutingId {} to target Speaker {}; reverting to default InputRoutingId {}.",
                        sourceSpeaker.getInputConfigId(), targetSetup.getLibraryId(), targetSpeaker.getInputConfigId());
            }
        } else if (isSubArray) {
            // A fresh Deployment is built from the source's values, so the target does not share
            // the source's Deployment object.
            Deployment deployment = new Deployment(sourceSetup.getDeployment().getLibraryId(), sourceSetup.getDeployment().getName(),
                    sourceSetup.getDeployment().getOrientation(), sourceSetup.getDeployment().getType());
            configService.changeDeployment(targetSetup, deployment);

            // Pattern and element count are set before the kernel items and sub-groups are copied,
            // so the target lists have the shape the index-based copies below rely on.
            if (configService instanceof SubArraySetupService subArraySetupService) {
                subArraySetupService.changePattern(targetSetup, subArraySetupService.getPatternType(sourceSetup));
                subArraySetupService.changeElementCount(targetSetup, subArraySetupService.getElementCount(sourceSetup));
                subArraySetupService.changePreset(targetSetup, subArraySetupService.getPreset(sourceSetup));
                subArraySetupService.changeOrientation(targetSetup, subArraySetupService.getOrientation(sourceSetup));
                SubArraySetup sourceSub = (SubArraySetup) sourceSetup;
                SubArraySetup targetSub = (SubArraySetup) targetSetup;
                copySubArrayPattern(subArraySetupService, sourceSub, targetSub);
                copySubGroupsConfiguration(subArraySetupService, sourceSub, targetSub);
            }
        }

        Frame externalFrame = sourceWrapper.getExternalFrame();
        // The external frame is copied only between identical models, since its library ID belongs
        // to the source model.
        if ((externalFrame != null) && sourceSetup.getLibraryId().equals(targetSetup.getLibraryId())) {
            // if external flybar configured,
            // and same type speaker, apply to target
            configService.changeExternalFrame(targetSetup, externalFrame.getLibraryId());
        }
    }


    /**
     * Copies the configuration of a sub array pattern from the source to the target sub array setup.
     *
     * @param subArraySetupService The subArraySetupService interface of which functionality will be used.
     * @param sourceSub            The subArraySetup that the cardioid, level and delay values of are being copied.
     * @param targetSub            The subArraySetup that the cardioid, level and delay values will be set on.
     */
    private void copySubArrayPattern(SubArraySetupService subArraySetupService, SubArraySetup sourceSub, SubArraySetup targetSub) {
        // Stack Kernel Size is copied from source to target SpeakerSetup.
        subArraySetupService.changeStackKernelSize(targetSub, subArraySetupService.getStackKernelSize(sourceSub));

        SubArrayPattern sourceSubPattern = subArraySetupService.getPatternModel(sourceSub);
        SubArrayPattern targetSubPattern = subArraySetupService.getPatternModel(targetSub);
        List<KernelItem> sourceKernelItems = sourceSubPattern.getKernelItems();
        List<KernelItem> targetKernelItems = targetSubPattern.getKernelItems();
        int kernelItemNumber = 0;
        // Kernel items are paired by position; the target pattern must have at least as many items
        // as the source, or get() throws.
        for (KernelItem sourceKernelItem : sourceKernelItems) {
            KernelItem targetKernelItem = targetKernelItems.get(kernelItemNumber);
            targetKernelItem.setCardioid(sourceKernelItem.isCardioid());
            targetKernelItem.setLevel(sourceKernelItem.getLevel());
            targetKernelItem.setDelay(sourceKernelItem.getDelay());
            kernelItemNumber++;
            LOGGER.trace(
                    "Set target KernelItem values cardoid={}, level={}, delay={} from source: cardoid={}, level={}, delay={}",
                    targetKernelItem.isCardioid(), targetKernelItem.getLevel(), targetKernelItem.getDelay(), sourceKernelItem.isCardioid(),
                    sourceKernelItem.getLevel(), sourceKernelItem.getDelay());
        }
    }

    /**
     * Copies the Subgroups configuration from the source to the target SubArray setup.
     *
     * @param subArraySetupService The subArraySetupService interface of which functionality will be used.
     * @param sourceSub            The subArraySetup that the Gain, Delay and Turn values are being copied from.
     * @param targetSub            The subArraySetup that the Gain, Delay and TUrn values will be applied to.
     */
    private void copySubGroupsConfiguration(SubArraySetupService subArraySetupService, SubArraySetup sourceSub, SubArraySetup targetSub) {
        targetSub.setSymmetrical(sourceSub.isSymmetrical());
        List<SubGroup> sourceSubGroups = subArraySetupService.getSubGroups(sourceSub);
        List<SubGroup> targetSubGroups = subArraySetupService.getSubGroups(targetSub);
        // Sub-groups are paired by index; the target must hold at least as many sub-groups as the
        // source.
        for (int i = 0; i < sourceSubGroups.size(); i++) {
            SubGroup sourceSubGroup = sourceSubGroups.get(i);
            SubGroup targetSubGroup = targetSubGroups.get(i);
            subArraySetupService.changeSubGroupGain(targetSub, targetSubGroup, sourceSubGroup.getGain());
            subArraySetupService.changeSubGroupDelay(targetSub, targetSubGroup, sourceSubGroup.getDelay());
            subArraySetupService.changeSubGroupHorAim(targetSub, targetSubGroup, sourceSubGroup.getTurn());
            LOGGER.trace(
                    "Set target SubGroup values gain={}, delay={}, turn={} from source: gain={}, delay={}, turn={}",
                    targetSubGroup.getGain(), targetSubGroup.getDelay(), targetSubGroup.getTurn(), sourceSubGroup.getGain(),
                    sourceSubGroup.getDelay(), sourceSubGroup.getTurn());
        }
    }

    /**
     * Copy SpeakerSetup input settings from source to target.
     *
     * @param sourceSpeaker The SpeakerSetup from which to copy input settings.
     * @param targetSpeaker The target SpeakerSetup to apply copied settings to.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyInputSetting(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        targetSpeaker.setInputFilterSet(InputFilterSetFactory.copyOf(sourceSpeaker.getInputFilterSet()));
    }

    /**
     * Copy SpeakerSetup group-membership from source to target.
     *
     * @param sourceSpeaker The SpeakerSetup from which to copy group-membership.
     * @param targetSpeaker The SpeakerSetup to apply copied group-membership.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyGroupMembership(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        BaseSpeaker source = soundSystemService.createBaseSpeaker(sourceSpeaker);
        BaseSpeaker target = soundSystemService.createBaseSpeaker(targetSpeaker);
        List<AbstractSpeaker> destCabs = new SpeakerSetupWrapper(targetSpeaker).getSpeakerFlatList();
        GroupItemsModel groupItemsModel = projectModelService.getProject().getSoundSystem().getGroupItemsModel();

        ObservableList<BaseSpeaker> allSpeakers = groupItemsModel.getAllSpeakers();
        // A source missing from the model gives -1; the target is then still added, but keeps its
        // own default X/Y.
        int sourceIndex = allSpeakers.indexOf(source);
        // place target on top of source in GroupItemsModel
        if (sourceIndex >= 0) {
            target.getX().set(allSpeakers.get(sourceIndex).getX().get());
            target.getY().set(allSpeakers.get(sourceIndex).getY().get());
        }
        allSpeakers.add(target);
        List<BaseGroup> groups = groupItemsModel.getAllGroups();
        for (BaseGroup group : groups) {
            // Input groups are matched by BaseSpeaker equality; this relies on the freshly created
            // source BaseSpeaker comparing equal to the one held in the group.
            if (group instanceof D3InputGroup inputGroup && inputGroup.getSpeakers().contains(source)) {
                inputGroup.getSpeakers().add(target);
            } else if (group instanceof D3ElementalGroup elementalGroup) {
                ObservableList<SpeakerElement> speakerElements = elementalGroup.getSpeakerElements();
                // get a plain collection to work with (to avoid ConcurrentModificationExceptions)
                List<SpeakerElement> tempSpeakerElements = new ArrayList<>(speakerElements);
                // Iterating over the copy lets the live list grow inside the loop; the newly added
                // target elements are not visited again.
                for (SpeakerElement element : tempSpeakerElements) {
                    if (element instanceof D3SpeakerElement speakerElement) {
                        if (speakerElement.getSpeakerSetup().equals(sourceSpeaker)) {
                            int elementIndex = (int) speakerElement.getIndex();
                            // The index is the cabinet's place in its setup's flat list, so the new
                            // element takes the target cabinet at the same place and keeps the index.
                            D3SpeakerElement newSpeakerElement = new D3SpeakerElement(targetSpeaker, destCabs.get
                                    (elementIndex), elementIndex);
                            speakerElements.add(newSpeakerElement);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy filters from source to target SpeakerSetup if the source was imported from D2.
     *
     * @param sourceSpeaker The SpeakerSetup from which to copy the filters
     * @param targetSpeaker The target SpeakerSetup to apply the copied filters to
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyFilters(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        // The transfer-function matrix and MAT file data are copied only for setups that carry the
        // D2 import flag.
        if (sourceSpeaker.getSpeakerFlags().contains(SpeakerFlag.IMPORTED_FROM_D2)) {
            targetSpeaker.setTfMatrix(sourceSpeaker.getTfMatrix());
            targetSpeaker.setMatFile(sourceSpeaker.getMatFile());
            targetSpeaker.setMatFileIndex(sourceSpeaker.getMatFileIndex());
        }
    }

    /**
     * Gets the list of connector angle values declared in the device library for a given connection of a speaker
     * in a deployment.
     *
     * @param speakerId   The speaker ID from which to return values.
     * @param deployment  The deployment being used in this instance of the speaker
     * @param upperId     The upper element of the connection
     * @param lowerId     The lower element of the connection
     * @return The list of angles declared as available for a given connection in a deployment for a speaker; an empty list if no value(s) could be found.
     */
    private List<Double> getAvailableConnectors(String speakerId, Deployment deployment, String upperId, String lowerId) {
        List<Double> result = new ArrayList<>();

        List<AnglesType.Angle> angles = libraryService.getAngles(speakerId, deployment.getType(), upperId, lowerId);
        for (AnglesType.Angle angle : angles) {
            result.add(angle.getReal().doubleValue());
        }
        LOGGER.trace("stackAngles: DuplicationService {} deployment={} '{}'->'{}' -> {} angle(s)", speakerId, deployment.getType(), upperId, lowerId, result.size());
        return result;
    }

    /**
     * Selects the available connector angle closest to the source tilt angle.
     *
     * @param declaredConnectors the available connector angles
     * @param tiltAngle          the source tilt angle
     * @return the closest available connector angle, or null if there is none
     */
    private Double getTiltAngle(List<Double> declaredConnectors, double tiltAngle) {
        // The result stays null only when no connectors are declared; the loop always breaks with
        // a value otherwise, and callers set it directly as the cabinet tilt.
        Double selectedAngle = null;

        // Ensure list is sorted in ascending order
        List<Double> availableConnectors = new ArrayList<>(declaredConnectors);
        Collections.sort(availableConnectors);

        LOGGER.trace("Matching tiltAngle {} against available connector values {}", tiltAngle, availableConnectors);

        for (int i = 0; i < availableConnectors.size(); i++) {
            Double angle = availableConnectors.get(i);
            // Comparing a primitive double against the unboxed Double is a numeric equality, so
            // only an exact match ends the search here.
            if (tiltAngle == angle) {
                // If tiltAngle matches exactly, then return it
                LOGGER.trace("Returning exact match {}", angle);
                selectedAngle = angle;
                break;
            }
            // A tilt above every connector falls through to the last index and gets clamped to the
            // largest angle; a tilt below every connector is clamped to the smallest at i == 0.
            if (tiltAngle > angle) {
                // If the angle is larger than current angle
                // if we are at the end of the list, return current angle
                if (i == (availableConnectors.size() - 1)) {
                    LOGGER.trace("Returning largest available connector value {}", angle);
                    selectedAngle = angle;
                    break;
                } else {
                    // not at the end of the list - move on to next item
                    continue;
                }
            }
            // if we reached here, either the current value (the first item) is larger than the tiltAngle, or the tiltValue is
            // between item[i-1] and item[i];

            // if there is no previous angle then return
            // current angle
            if (i == 0) {
                LOGGER.trace("Returning smallest available connector value {}", angle);
                selectedAngle = angle;
                break;
            }

            Double previousAngle = availableConnectors.get(i - 1);
            Double angleDifference = angle - tiltAngle; // positive
            Double previousAngleDifference = previousAngle - tiltAngle; // negative

            // return the difference with the lowest amplitude
            Double closestDifference = (Math.abs(angleDifference) < Math.abs(previousAngleDifference)) ? angleDifference : previousAngleDifference;

            // Adding the signed difference back to the tilt gives the chosen connector value
            // itself, so the result is always one of the declared angles.
            selectedAngle = tiltAngle + closestDifference;
            LOGGER.trace("tiltAngle {} between {} and {} - returning {}", tiltAngle, previousAngle, angle, selectedAngle);
            break;
        }

        return selectedAngle;
    }

    /**
     * Copies the values for each Cabinet in the Target SpeakerSetup from the Source SpeakerSetup.
     *
     * @param sourceSpeaker The SpeakerSetup of which the cabinet's values are being copied.
     * @param targetSpeaker The speaker that the Cabinets will be applied on.
     * @see #partialDuplication(SpeakerSetup, DuplicationType)
     */
    public void copyCabinets(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        // copy splay roll off frequency
        targetSpeaker.setSplayRolloff(sourceSpeaker.getSplayRolloff());

        ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());

        boolean isCluster = sourceSpeaker.getType() == SpeakerType.CLUSTER;
        boolean isArray = sourceSpeaker.getType() == SpeakerType.ARRAY;
        boolean isSubArray = sourceSpeaker.getType() == SpeakerType.SUB_ARRAY;

        if (isArray || isCluster) {
            SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);
            SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSpeaker);

            List<AbstractSpeaker> sourceCabinets = sourceWrapper.getSpeakerFlatList();
            List<AbstractSpeaker> targetCabinets = targetWrapper.getSpeakerFlatList();

            int sourceCabinetsSize = sourceCabinets.size();
            for (int i = 0; i < sourceCabinetsSize; i++) {
                Cabinet sourceCabinet = (Cabinet) sourceCabinets.get(i);
                // A target with fewer cabinets than the source only has its first cabinets set;
                // the extra source cabinets are ignored.
                if (targetCabinets.size() > i) {
                    Cabinet targetCabinet = (Cabinet) targetCabinets.get(i);
                    if (isArray) {
                        Connectable previousConnectible = targetWrapper.findPreviousConnectible(targetCabinet);
                        // Array cabinets can only take angles the library declares for the joint
                        // between the previous element and this cabinet in the target deployment,
                        // so the source tilt is snapped to the nearest one.
                        List<Double> availableConnectors = getAvailableConnectors(targetSpeaker.getLibraryId(), targetSpeaker.getDeployment(),
                                previousConnectible.getLibraryId(), targetCabinet.getLibraryId());
                        targetCabinet.setTiltAngle(getTiltAngle(availableConnectors, sourceCabinet.getTiltAngle()));
                    } else {
                        targetCabinet.setTiltAngle(sourceCabinet.getTiltAngle());
                    }
                    targetCabinet.setHFGain(sourceCabinet.getHFGain());
                    // Input configurations are copied only between identical models, since the IDs
                    // are specific to the model.
                    if (sourceSpeaker.getLibraryId().equals(targetSpeaker.getLibraryId())) {
                        configService.changeInputConfig(targetSpeaker, targetCabinet, sourceCabinet.getInputConfigId());
                    }
                }
            }
            // Rearranging after the tilts change recomputes the geometry from the new angles.
            this.rearrangeSpeaker(targetSpeaker);
        }
    }

    /**
     * Re-arranges the given speaker setup with the configuration service for its type.
     *
     * @param targetSpeaker the speaker setup to arrange
     */
    private void rearrangeSpeaker(SpeakerSetup targetSpeaker) {
        ConfigurationService configService = serviceFactory.createConfigService(targetSpeaker.getType());

        configService.arrange(targetSpeaker);
    }

}
