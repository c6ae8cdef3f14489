/*
 * Creates, registers and removes speaker setups in the current project's sound system, and builds
 * the group-model views of them. addSpeakerSetup and addSubArraySetup register a setup from a
 * library ID, place it at a configured default height and apply the library's default deployment.
 * removeSpeakerSetup first strips the setup from the groups and decouples its symmetry group.
 * createBaseSpeaker produces the BaseSpeaker views that the group model stores and that removal
 * and ReplacementService find by equality. The project is fetched from ProjectModelService on each
 * call, so no project state is held here.
 */
package com.evberen.d3.core.services.model.soundsystem;

import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3LineArray;
import com.evberen.d3.model.project.group.D3SingleSpeaker;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service independent of the {@link SoundSystem},
 * providing functionality not related to this one instance
 * but to every speaker sub system.
 */
@SuppressWarnings("java:S5993")
public class SoundSystemService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundSystemService.class);

    @Inject
    private ProjectModelService projectModelService;
    @Inject
    private SpeakerSetupServiceFactory serviceFactory;
    @Inject
    private SoundSystemFactory factory;
    @Inject
    private SymmetryService symmetryService;
    @Inject
    private DeviceLibraryService deviceLibraryService;
    @Inject
    private D3UserConfig userConfig;

    /**
     * Picks the height by checking library types in a fixed order, and the first match wins. The
     * order is array, then cluster, then loudspeaker (with the sub-array height if it is also a
     * sub device), then sub device alone, with the other height as fallback. Example: an ID that
     * is both array and sub type gets the flown-array height.
     */
    private double getDefaultHeight(final String speakerId) {
        double defaultHeight = userConfig.defaultHeightOther();

        if (deviceLibraryService.isArrayType(speakerId))
            defaultHeight = userConfig.defaultHeightFlownArray();
        else if (deviceLibraryService.isClusterType(speakerId))
            defaultHeight = userConfig.defaultHeightFlownCluster();
        else if (deviceLibraryService.isLoudspeakerType(speakerId))
            if (deviceLibraryService.isSubDeviceType(speakerId)) {
                defaultHeight = userConfig.defaultHeightSubArray();
            } else {
                defaultHeight = userConfig.defaultHeightLoudspeaker();
            }
        else if (deviceLibraryService.isSubDeviceType(speakerId))
            defaultHeight = userConfig.defaultHeightSubArray();

        LOGGER.debug("Placing speaker setup with speaker ID '{}' with speaker type={} and device type={} at default height {}.",
                speakerId, deviceLibraryService.getSpeakerType(speakerId), deviceLibraryService.getDeviceType(speakerId), defaultHeight);
        return defaultHeight;
    }

    /**
     * Flags are added and the setup is registered before height, deployment and tilt are set, so
     * the returned setup is already in the sound system. The configuration and orientation
     * services are chosen by the type of the setup the factory created.
     */
    public SpeakerSetup addSpeakerSetup(final String speakerId, SpeakerFlag... flags) {
        LOGGER.info("Adding speaker setup with id '{}'.", speakerId);
        SpeakerSetup setup = factory.createSpeakerSetup(speakerId);
        setup.getSpeakerFlags().addAll(Arrays.asList(flags));
        getSoundSystem().addSpeakerSetup(setup);
        double defaultHeight = getDefaultHeight(speakerId);
        Point currentPosition = setup.getPosition();
        currentPosition.setZ(defaultHeight);
        // The Z change is written back through setPosition, so it takes effect through the setter
        // whether or not getPosition returns a copy.
        setup.setPosition(currentPosition);

        ConfigurationService service = serviceFactory.createConfigService(setup.getType());
        Deployment deployment = factory.getDefaultDeployment(speakerId);
        service.changeDeployment(setup, deployment);

        OrientationService orientationService = serviceFactory.createOrientationService(setup.getType());
        orientationService.setDefaultTilt(setup);
        return setup;
    }

    /**
     * Unlike addSpeakerSetup, this takes no flags, always uses the sub-array default height and
     * sets no default tilt. The default low-pass frequency is initialised before the deployment
     * change, and only when the config service is a SubArraySetupService. invokeTfMatrixDirty is
     * called last.
     */
    public SubArraySetup addSubArraySetup(final String speakerId) {
        LOGGER.info("Adding Sub Array Setup with id '{}'.", speakerId);
        SubArraySetup setup = factory.createSubArraySetup(speakerId);
        getSoundSystem().addSpeakerSetup(setup);
        Deployment deployment = factory.getDefaultSubArrayDeployment(speakerId);
        double defaultHeight = userConfig.defaultHeightSubArray();
        Point currentPosition = setup.getPosition();
        currentPosition.setZ(defaultHeight);
        setup.setPosition(currentPosition);

        ConfigurationService service = serviceFactory.createConfigService(setup.getType());
        if (service instanceof SubArraySetupService subArrayService) {
            subArrayService.initializeDefaultLpfFrequency(setup);
        }

        service.changeDeployment(setup, deployment);

        setup.invokeTfMatrixDirty();
        return setup;
    }

    /**
     * Strips the setup from the group model, decouples any symmetry group holding it, and only
     * then removes it from the sound system.
     */
    public void removeSpeakerSetup(final SpeakerSetup setup) {
        LOGGER.info("Removing speaker setup with id '{}' and type '{}'.", setup.getId(), setup.getLibraryId());
        removeSpeakerSetupFromGroups(setup);
        SymmetryGroup speakerGroup = symmetryService.findSymmetryBySpeaker(setup);
        if (speakerGroup != null) {
            symmetryService.decoupleSpeakers(speakerGroup);
        }
        getSoundSystem().removeSpeakerSetup(setup);
    }

    /**
     * Copies the .mat file to temporary file and adds this to the temporary map.
     *
     * @param setup        The speaker setup for which the {@code .mat} file shall be stored.
     * @param matFilePath  The file path of the {@code .mat} file.
     * @param matFileIndex The index inside the {@code .mat} file of the respective speaker setup.
     */
    public void storeDeviceMatFile(SpeakerSetup setup, final String matFilePath, final int matFileIndex) {
        try {
            File srcFile = new File(matFilePath);
            // Each call makes a new temporary directory prefixed d3_, so a copy never overwrites
            // an earlier one on disk.
            Path tempDirPath = Files.createTempDirectory("d3_");
            File tempDir = tempDirPath.toFile();
            // The directory is registered for deletion before its file. Because deleteOnExit
            // deletes in reverse order of registration, the file goes first and the emptied
            // directory can then be removed.
            tempDir.deleteOnExit();

            String basename = FilenameUtils.getBaseName(srcFile.getName());
            // Example: a source horn.mat whose last-modified time reads 12345 is copied as
            // horn_12345.mat. The same unchanged file yields the same name, so its entry in the
            // map below is replaced.
            String trgFilename = basename + "_" + srcFile.lastModified() + ".mat";

            File trgFile = new File(tempDir, trgFilename);
            trgFile.deleteOnExit();

            FileUtils.copyFile(srcFile, trgFile, true);

            setup.setMatFile(trgFilename);
            setup.setMatFileIndex(matFileIndex);
            // The setup stores only the file name, and the copied File is reached through the
            // project's mat file map under that name.
            getProject().getMatFileMap().put(trgFilename, trgFile);
        } catch (IOException e) {
            // On failure only a log entry is written; the setup and the map keep their previous
            // values, because both are updated after the copy.
            LOGGER.error("Error saving *.mat file to a temporary location.", e);
        }
    }

    /**
     * Removes a fresh BaseSpeaker view of the setup from the flat list and from every input group,
     * and drops each elemental-group element whose setup equals it; elements are iterated from a
     * copy because matches are removed from the live list.
     */
    private void removeSpeakerSetupFromGroups(SpeakerSetup setup) {
        BaseSpeaker speaker = createBaseSpeaker(setup);

        GroupItemsModel groupItemsModel = projectModelService.getProject().getSoundSystem().getGroupItemsModel();
        groupItemsModel.getAllSpeakers().remove(speaker);
        List<BaseGroup> groups = groupItemsModel.getAllGroups();
        for (BaseGroup group : groups) {
            if (group instanceof D3InputGroup inputGroup) {
                inputGroup.getSpeakers().remove(speaker);
            } else if (group instanceof D3ElementalGroup elementalGroup) {
                ObservableList<SpeakerElement> speakerElements = elementalGroup.getSpeakerElements();
                final List<SpeakerElement> list = new ArrayList<>(speakerElements);
                for (SpeakerElement element : list) {
                    if (element instanceof D3SpeakerElement speakerElement
                            && speakerElement.getSpeakerSetup().equals(setup)) {
                        speakerElements.remove(element);
                    }
                }
            }
        }
    }

    /**
     * LOUDSPEAKER yields a single-speaker view. ARRAY, CLUSTER and SUB_ARRAY yield a line array
     * with one element per cabinet in flat order, numbered from zero, so three cabinets give
     * indices 0, 1 and 2, which ReplacementService uses to pick cabinets. Any other type throws
     * IllegalStateException.
     */
    public BaseSpeaker createBaseSpeaker(SpeakerSetup setup) {
        return switch (setup.getType()) {
            case LOUDSPEAKER -> new D3SingleSpeaker(setup);
            case ARRAY, CLUSTER, SUB_ARRAY -> {
                final List<SpeakerElement> acc = new ArrayList<>();
                // AtomicInteger gives the lambda a counter it can increment, since captured locals
                // must be effectively final.
                AtomicInteger index = new AtomicInteger();
                new SpeakerSetupWrapper(setup).getSpeakerFlatList()
                        .forEach(as -> {
                            acc.add(new D3SpeakerElement(setup, as, index.get()));
                            index.incrementAndGet();
                        });
                yield new D3LineArray(setup, acc);
            }
            default -> throw new IllegalStateException("Unknown type: " + setup.getType());
        };
    }

    /**
     * Searches every setup's flat cabinet list in order and returns the first owner, or null when
     * no setup contains the speaker.
     */
    public SpeakerSetup findSpeakerSetup(final AbstractSpeaker speaker) {
        for (SpeakerSetup setup : getSoundSystem().getSpeakerSetups()) {
            SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
            if (wrapper.getSpeakerFlatList().contains(speaker)) {
                return setup;
            }
        }
        return null;
    }

    public InputSettings getInputSettings() {
        return getSoundSystem().getInputSettings();
    }

    /**
     * Resolves the project on each call, so it follows whichever project ProjectModelService
     * currently holds.
     */
    public SoundSystem getSoundSystem() {
        return getProject().getSoundSystem();
    }

    public List<SpeakerSetup> getAllSpeakerSetups() {
        return getSoundSystem().getSpeakerSetups();
    }

    private Project getProject() {
        return projectModelService.getProject();
    }

}
