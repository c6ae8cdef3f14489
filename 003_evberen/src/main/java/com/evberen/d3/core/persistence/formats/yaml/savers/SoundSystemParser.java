/*
 * Reads and writes the sound system part of a project as data maps, with a "speakers" list and an
 * "inputsettings" map. On load, each saved speaker record becomes a live setup through the sound
 * system and setup services. The deployment, limit or pattern, orientation, input values and then
 * each saved connectible are applied in a fixed order. A speaker that fails is logged, removed
 * again and reported by name, and the load goes on with the rest. Most model changes go through
 * the context's callSyncOnFxThread. The speakerIdMap filled while loading lets the group parsers
 * link saved groups to loaded speakers by id, while save builds the matching data maps from the
 * model.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartDataModel;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.persistence.compatibility.FrameIdResolver;
import com.evberen.d3.core.persistence.compatibility.LimitIdResolver;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateParsingUtil;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ClusterSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.LoudspeakerSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.services.utils.SubArrayPatternFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Load/Save of D3Project's Sound System resource. Delegate to this Loader to load the loudspeakers
 * of the project.
 */
public class SoundSystemParser extends AbstractParser<SoundSystem> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundSystemParser.class);

    /**
     * This map contains the speaker ids that have changed between different D3 versions.
     * Keys are the old ids, values are the new ids.
     */
    private static final Map<String, String> SPEAKER_ID_BACKWARD_COMPATIBILITY_MAP = Stream.of(new String[][] {
            {"ACP-55T", "ACP55T"},
            {"ACS-40TS", "ACS40TS"},
            {"ACS-55T", "ACS55T"},
            {"ACS-55TS", "ACS55TS"},
            {"C4.8T", "C48T"},
            {"C6.8T", "C68T"},
            {"C8.1T", "C81T"},
            {"CDD 5", "CDD5"},
            {"CDD 6", "CDD6"},
            {"CDD 8", "CDD8"},
            {"CDD 10", "CDD10"},
            {"CDD 12", "CDD12"},
            {"CDD 15", "CDD15"},
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Guice fills these fields by field injection after the constructor has returned, so none of
     * them can be used from the constructor.
     */
    @Inject
    private SoundSystemService soundSystemService;

    @Inject
    private SoundSystemFactory soundSystemFactory;

    @Inject
    private SubArrayPatternFactory subPatternFactory;

    @Inject
    private ArraySetupService arraySetupService;

    @Inject
    private ClusterSetupService clusterSetupService;

    @Inject
    private LoudspeakerSetupService loudspeakerSetupService;

    @Inject
    private SubArraySetupService subArraySetupService;

    @Inject
    protected D3UserConfig userConfig;

    @Inject
    private DeviceLibraryService libraryService;

    @Inject
    private ISpeakerLibrary speakerLibrary;

    @Inject
    private SpeakerSetupServiceFactory setupServiceFactory;

    @Inject
    private GroupItemsParser groupItemsParser;

    /**
     * Maps each saved speaker's metadata "id" to the setup created for it. An entry is added as
     * soon as loadSpeakerSetup creates a setup and is removed again by discardFailedSetup.
     * groupItemsParser reads the map so that saved groups can point at loaded speakers, and save
     * writes the same ids through getId.
     */
    private Map<Long, SpeakerSetup> speakerIdMap;

    /** Human-readable notices about library items the last {@link #load} had to drop or replace (a speaker that
     *  could not be restored at all is reported separately as a load error). Cleared at the start of each load. */
    private final java.util.List<String> libraryRepairs = new ArrayList<>();

    /**
     * Only the id map is created here; the injected fields are not set yet at this point.
     */
    public SoundSystemParser() {
        super();
        speakerIdMap = new HashMap<>();
    }

    /**
     * Return a Map of Loaded SpeakerSetup's StaticID to SpeakerSetup object.
     *
     * @return the loaded speaker setups by their saved metadata id
     */
    public Map<Long, SpeakerSetup> getSpeakerIdMap() {
        // Returns the live map and not a copy, so callers see later changes made by load and can
        // change it themselves.
        return speakerIdMap;
    }

    /** Notices about saved frames that could not be restored as saved. Empty when every frame loaded intact.
     *  The result describes the most recent {@link #load} only. */
    public java.util.List<String> getLibraryRepairs() {
        // Returns the live list; the next load clears it in place, so a caller that keeps it past
        // that call sees its contents change.
        return libraryRepairs;
    }

    /**
     * Checks the two required sections, builds each speaker in saved order, applies the input
     * settings and groups, then marks the loaded setups initialised. Returns null when every
     * speaker loaded, otherwise the failed speaker names joined by newlines. A failure that is not
     * tied to a single speaker is thrown as a PersistenceException instead.
     */
    @Override
    public String load(SoundSystem dataTarget, DataMap data) throws PersistenceException {
        // Reset before anything can fail, so notices from an earlier load never mix with this one.
        libraryRepairs.clear();
        // A null data map or a missing "speakers" key fails the whole load at once, before any
        // setup has been created.
        if (data == null || data.loadProperty("speakers") == null) {
            throw new PersistenceException("The sound system has no loudspeaker list.", null, "corrupted.loudspeaker.data");
        }

        // Checked up front as well, so a file without input settings is refused before any speaker
        // is built.
        if (data.loadProperty("inputsettings") == null) {
            throw new PersistenceException("The sound system has no input settings.", null, "corrupted.loudspeaker.data");
        }

        // Holds only the setups that loaded fully; these alone are marked initialised at the end.
        List<SpeakerSetup> addedSetups = new ArrayList<>();
        // Trimmed names of the speakers that failed, used for the returned message.
        List<String> failedSpeakers = new ArrayList<>();
        try {
            // Load LoudSpeakers
            List<DataMap> speakers = data.loadProperty("speakers");

            // Speaker loading takes 0.3 of the progress range. An empty list adds the whole 0.3 at
            // once; otherwise each speaker adds 0.3 / n, e.g. 4 speakers add 0.075 each for 0.3 in
            // total.
            double progressRange = 0.3;
            if (speakers.isEmpty()) {
                getContext().incrementProgress(progressRange);
            }
            // With an empty list this double division yields infinity rather than throwing, but
            // the loop below then never runs, so the value is not used.
            double stepPerSpeaker = progressRange / speakers.size();

            for (DataMap speakerDataMap : speakers) {
                try {
                    // Each record has its own try, so one bad speaker does not stop the ones after
                    // it.
                    SpeakerSetup setup = loadSpeakerSetup(speakerDataMap);
                    addedSetups.add(setup);
                } catch (PersistenceException e) {
                    // A PersistenceException is an expected refusal, such as an invalid library id
                    // or a missing box type, and is logged as a warning. The next catch takes any
                    // other failure and also logs its stack trace. Both remove what was half
                    // built.
                    String speakerName = speakerDataMap.loadProperty("name");
                    LOGGER.warn("Speaker {} cannot be loaded: {}", speakerName, e.getMessage());
                    failedSpeakers.add(speakerName.trim());
                    // Without this, a setup created before the failure would stay in the sound
                    // system and in speakerIdMap.
                    discardFailedSetup(speakerDataMap);
                } catch (Exception e) {
                    String speakerName = speakerDataMap.loadProperty("name");
                    LOGGER.error("Error loading speaker {}: {}", speakerName, e.getMessage(), e);
                    failedSpeakers.add(speakerName.trim());
                    discardFailedSetup(speakerDataMap);
                }
                // Progress advances for failed speakers too, so the 0.3 range is used up in every
                // case.
                getContext().incrementProgress(stepPerSpeaker);
            }

            // Load input settings
            DataMap inputSettingsData = data.loadProperty("inputsettings");
            // Values are written onto the sound system's existing InputSettings object rather than
            // a new one.
            InputSettings inputSettings = dataTarget.getInputSettings();

            // "inputGain" is optional and the current gain stays when it is absent, while
            // "spectrumType" below is read and set in every case.
            if (inputSettingsData.containsKey("inputGain")) {
                double inputGain = (double) inputSettingsData.loadProperty("inputGain");
                getContext().callSyncOnFxThread(() -> {
                    inputSettings.setInputGain(inputGain);
                });
            }

            String spectrumType = (String) inputSettingsData.loadProperty("spectrumType");
            getContext().callSyncOnFxThread(() -> {
                inputSettings.setSpectrumType(spectrumType);
            });

            // Groups are read only after all speakers, because they resolve speaker references
            // through speakerIdMap, from which failed speakers have already been removed. Legacy
            // groups are read before the group items model.
            groupItemsParser.loadLegacyGroups(getContext(), dataTarget, inputSettingsData, speakerIdMap);

            groupItemsParser.loadGroupItemsModel(dataTarget, inputSettingsData, speakerIdMap);

            // Set successfully loaded setups as initialised
            getContext().callSyncOnFxThread(() -> {
                // Only setups that reached the end of loadSpeakerSetup are flagged, since failed
                // ones never entered addedSetups.
                addedSetups.forEach(setup -> setup.setInitialised(true));
            });
        } catch (Exception e) {
            // Any error outside a single speaker, including input settings and groups, ends the
            // load here with the cause attached.
            throw new PersistenceException("Speakers loading failed!!!", e, "corrupted.loudspeaker.data");
        }

        String errorMsg = null;
        // Example: failed names "Main L " and "Sub 1" give "Main L\nSub 1"; a null result means
        // that every speaker loaded.
        if (failedSpeakers.size() > 0) {
            errorMsg = StringUtils.join(failedSpeakers, "\n");
        }
        return errorMsg;
    }

    /**
     * Builds one setup from its saved record in a fixed order: create, register the id, name,
     * deployment, limit or pattern, orientation, input values, connectibles, a final arrange and
     * the transfer matrix. If a step throws, the partly built setup stays registered in
     * speakerIdMap for the caller to discard.
     */
    private SpeakerSetup loadSpeakerSetup(DataMap setupDataMap) throws ExecutionException, PersistenceException {
        // Old library ids are renamed before the validity check, e.g. a saved "CDD 5" is looked up
        // as "CDD5"; an id not in the map is used as saved.
        String spLibId = setupDataMap.loadProperty("libraryId");
        // Dirty hack to handle speaker id change between different versions!
        if (SPEAKER_ID_BACKWARD_COMPATIBILITY_MAP.containsKey(spLibId)) {
            spLibId = SPEAKER_ID_BACKWARD_COMPATIBILITY_MAP.get(spLibId);
        }
        final String speakerLibraryId = spLibId;
        Collection<SpeakerFlag> flags = setupDataMap.loadProperty("speakerFlags");

        final SpeakerFlag[] flagsArray;
        // Missing flags become an empty array, so addSpeakerSetup receives an array in every case.
        if (flags != null) {
            flagsArray = flags.toArray(new SpeakerFlag[flags.size()]);
        } else {
            flagsArray = new SpeakerFlag[0];
        }

        // Checked before anything is created, so an invalid id leaves nothing behind to discard.
        if (!libraryService.isValidSpeakerId(speakerLibraryId)) {
            throw new PersistenceException("Invalid speaker Id " + speakerLibraryId);
        }

        final SpeakerType setupType = setupDataMap.loadProperty("type");
        // Sub arrays are created from the library id alone; every other type also gets the saved
        // flags.
        SpeakerSetup setup = getContext().callSyncOnFxThread(() -> {
            if (setupType == SpeakerType.SUB_ARRAY) {
                return soundSystemService.addSubArraySetup(speakerLibraryId);
            } else {
                return soundSystemService.addSpeakerSetup(speakerLibraryId, flagsArray);
            }
        });

        // Both services are chosen from the created setup's type, not from the saved "type" value.
        ConfigurationService configService = setupServiceFactory.createConfigService(setup.getType());
        OrientationService orientationService = setupServiceFactory.createOrientationService(setup.getType());

        // Registered right after creation so that discardFailedSetup can find and remove the setup
        // if any later step fails.
        Long id = setupDataMap.loadMetadataProperty("id");
        speakerIdMap.put(id, setup);

        String name = setupDataMap.loadProperty("name");
        getContext().callSyncOnFxThread(() -> {
            setup.setName(name);
        });

        // Sub arrays get no deployment. For other types the saved id is tried first, then
        // "Default" only when the saved id was "freePosition" and failed, then the library
        // default. Example: an unavailable "freePosition" with "Default" available uses "Default";
        // any other unavailable id goes straight to the library default with a warning.
        if (setupType != SpeakerType.SUB_ARRAY) {
            String deploymentId = setupDataMap.loadProperty("deploymentId");
            // Use the saved deployment; a saved "freePosition" that is no longer available is retried as "Default",
            // and only then the library's default deployment is used.
            Deployment depl = null;
            if (deploymentId != null) {
                try {
                    depl = soundSystemFactory.createDeployment(speakerLibraryId, deploymentId);
                } catch (Exception e) {
                    if (deploymentId.equals("freePosition")) {
                        try {
                            depl = soundSystemFactory.createDeployment(speakerLibraryId, "Default");
                        } catch (Exception ignored) {
                            // Leave depl null and use the library default below.
                        }
                    }
                    // Reached both when a saved id other than "freePosition" failed and when the
                    // "Default" retry failed as well.
                    if (depl == null) {
                        LOGGER.warn("Deployment '{}' is not available for speaker '{}' — falling back to the library's default deployment.",
                                deploymentId, speakerLibraryId);
                    }
                }
            }
            // Also covers records that carry no "deploymentId" at all.
            if (depl == null) {
                depl = soundSystemFactory.getDefaultDeployment(speakerLibraryId);
            }
            Deployment deployment = depl;

            // The deployment has to be set before the switch below, because resolveLimitId reads
            // setup.getDeployment() to find the limits on offer.
            getContext().callSyncOnFxThread(() -> {
                configService.changeDeployment(setup, deployment);
            });
        }

        // LimitId is used depending on setup type
        String limitId = setupDataMap.loadProperty("limitId");
        List<DataMap> connectiblesList = setupDataMap.loadProperty("connectibles");

        getContext().callSyncOnFxThread(() -> {
            // Runs before the connectible loop, because the limit, cluster box count or sub count
            // decides which devices that loop then finds.
            switch (setup.getType()) {
                // Arrays take the stored limit id only after resolveLimitId has matched it against
                // what the library offers for the current deployment.
                case ARRAY:
                    // Load saved limitId
                    // limitId is changed before loading devices
                    arraySetupService.changeLimit(setup, resolveLimitId(setup, limitId));
                    break;

                // Clusters pass the stored limitId unchanged, together with the fixed "Torus" type
                // that the cluster branch below relies on.
                case CLUSTER:
                    // Load saved limitId
                    // limitId is changed before loading devices
                    clusterSetupService.changeBoxesCount(setup, "Torus", limitId);
                    break;

                case SUB_ARRAY:
                    SubArraySetup subSetup = (SubArraySetup) setup;
                    // Load sub array pattern
                    Pattern pattern = loadPattern(setupDataMap);
                    // The pattern and beam values are set directly on the sub array setup before
                    // changeSubCount builds the subs.
                    subSetup.setPattern(pattern);

                    // Load sub array property data
                    double beamWidth = setupDataMap.loadProperty("beamWidth");
                    subSetup.setBeamWidth(beamWidth);

                    double beamDirection = setupDataMap.loadProperty("beamDirection");
                    subSetup.setBeamDirection(beamDirection);

                    boolean beamDirty = setupDataMap.loadProperty("beamDirty");
                    subSetup.setBeamDirty(beamDirty);

                    boolean symmetrical = setupDataMap.loadProperty("symmetrical");
                    subSetup.setSymmetrical(symmetrical);

                    double shading = setupDataMap.loadProperty("shading");
                    subSetup.setShading(shading);

                    double lpfFreq = setupDataMap.loadProperty("lpfFreq");
                    subSetup.setLpfFreq(lpfFreq);

                    // Build subs according to the saved connection list
                    int subCount = getSubArrayBoxCount(connectiblesList);
                    // The sub count is the total of the saved subs over all records, e.g. records
                    // with 3 and 4 subs give 7.
                    subArraySetupService.changeSubCount(setup, subCount);
                    break;
            }
        });

        // Note flying frame is loaded when loading the arrays below

        double tilt = setupDataMap.loadProperty("tilt");
        // Orientation is applied as tilt, then the lift settings, then turn, then relocation to
        // the saved position.
        getContext().callSyncOnFxThread(() -> {
            orientationService.tilt(setup, tilt);
        });

        // Note - snappedToNearestPickPoint needs try/catch handling due to missing property from older project files
        boolean snappedProperty = false;
        // If reading or unboxing this property fails, the value stays false and only a warning is
        // logged.
        try {
            snappedProperty = (boolean) setupDataMap.loadProperty("snappedToNearestPickPoint");
        } catch (Exception e) {
            LOGGER.warn(String.format("Speaker data %s missing configuration for %s property - defaulting to using the value %s", name, "snappedToNearestPickPoint", false));
        }
        final boolean snappedToNearestPickPoint = snappedProperty;
        getContext().callSyncOnFxThread(() -> {
            setup.setSnappedToNearestPickPoint(snappedToNearestPickPoint);
            // The lift type is derived from the same flag, so the two stay in step.
            setup.setLiftType(LiftType.impliedBy(snappedToNearestPickPoint));
        });

        double turn = setupDataMap.loadProperty("turn");
        getContext().callSyncOnFxThread(() -> {
            orientationService.turn(setup, turn);
        });

        Point position = setupDataMap.loadProperty("position");
        getContext().callSyncOnFxThread(() -> {
            orientationService.relocate(setup, position);
        });

        // Tilt, turn, position and input gain are read without a containsKey check, so a failure
        // reading any of them fails the whole speaker.
        double inputGain = setupDataMap.loadProperty("inputGain");
        getContext().callSyncOnFxThread(() -> {
            setup.setInputGain(inputGain);
        });

        // Each of the keys from here on is optional; when a key is absent, the setup keeps its
        // current value.
        if (setupDataMap.containsKey("inputDelay")) {
            double inputDelay = setupDataMap.loadProperty("inputDelay");
            getContext().callSyncOnFxThread(() -> {
                setup.setInputDelay(inputDelay);
            });
        }

        if (setupDataMap.containsKey("splayRolloff")) {
            double splayRolloff = setupDataMap.loadProperty("splayRolloff");
            getContext().callSyncOnFxThread(() -> {
                setup.setSplayRolloff(splayRolloff);
            });
        }
        if (setupDataMap.containsKey("splayLocked")) {
            boolean splayLocked = setupDataMap.loadProperty("splayLocked");
            getContext().callSyncOnFxThread(() -> {
                setup.setSplayLocked(splayLocked);
                if (splayLocked) {
                    // A locked splay is not marked as stale
                    setup.setSplaySolveStale(false);
                }
            });
        }

        if (setupDataMap.containsKey("inputInverted")) {
            boolean inputInverted = setupDataMap.loadProperty("inputInverted");
            getContext().callSyncOnFxThread(() -> {
                setup.setInputInverted(inputInverted);
            });
        }

        if (setupDataMap.containsKey("matFile")) {
            String matFile = setupDataMap.loadProperty("matFile");
            getContext().callSyncOnFxThread(() -> {
                setup.setMatFile(matFile);
            });
        }

        if (setupDataMap.containsKey("matFileIndex")) {
            int matFileIndex = setupDataMap.loadProperty("matFileIndex");
            getContext().callSyncOnFxThread(() -> {
                setup.setMatFileIndex(matFileIndex);
            });
        }

        // Loud Speaker angles
        for (int j = 0; j < connectiblesList.size(); j++) {
            // Saved order matters here. A frame at index 0 is the external frame and a frame at
            // the last index is the bottom frame. For sub arrays, j is also the sub group index. A
            // frame at any other index is not applied.
            DataMap connectible = connectiblesList.get(j);
            Class<?> aClass = connectible.loadClass();
            // Both frame classes take the same path; only their position in the list decides how
            // they are used.
            if (aClass.equals(SingleFrame.class) || aClass.equals(MultiFrame.class)) {
                String storedFrameId = getFrameId(connectible);
                if (j == 0) {
                    // A stored id the library knows is used as it is; otherwise
                    // resolveExternalFrameId tries to map it to a frame offered for the box type
                    // of the array that follows.
                    String frameId = libraryService.hasFrame(setup.getLibraryId(), storedFrameId)
                            ? storedFrameId
                            : resolveExternalFrameId(setup, storedFrameId, connectiblesList, j);
                    // The id is checked again after resolution. If it is still unknown, the frame
                    // is skipped, the default frame is kept and a notice goes to libraryRepairs,
                    // and the speaker does not fail.
                    if (!libraryService.hasFrame(setup.getLibraryId(), frameId)) {
                        LOGGER.warn("External frame '{}' is not available for speaker '{}' ({}) — skipping; the array keeps its default frame.",
                                frameId, setup.getLibraryId(), setup.getName());
                        reportKeptDefaultFrame(setup, frameId);
                    } else {
                        getContext().callSyncOnFxThread(() -> {
                            try {
                                configService.changeExternalFrame(setup, frameId);
                                configService.arrange(setup);
                            } catch (Throwable e) {
                                LOGGER.error("Error changing external frame for speaker {} {}: {}",
                                        setup.getLibraryId(), setup.getName(), e.getMessage(), e);
                                // Rethrowing after logging lets the error leave callSyncOnFxThread
                                // and fail this speaker, which load then discards.
                                throw e;
                            }
                        });
                    }
                } else if (CollectionUtils.isLastIndex(connectiblesList, j)) {
                    // Bottom frames go through clusterSetupService and are not resolved; an
                    // unknown id is only reported in libraryRepairs.
                    String frameId = storedFrameId; // bottom frame ids are used as stored
                    if (!libraryService.hasFrame(setup.getLibraryId(), frameId)) {
                        LOGGER.warn("Bottom frame '{}' is not available for speaker '{}' ({}) — skipping; the cluster keeps its default frame.",
                                frameId, setup.getLibraryId(), setup.getName());
                        libraryRepairs.add(String.format("'%s' (%s): bottom frame '%s' is no longer available, kept the default",
                                setup.getName(), setup.getLibraryId(), frameId));
                    } else {
                        getContext().callSyncOnFxThread(() -> {
                            try {
                                clusterSetupService.changeBottomFrame(setup, frameId);
                                configService.arrange(setup);
                            } catch (Throwable e) {
                                LOGGER.error("Error changing bottom frame for speaker {} {}: {}",
                                        setup.getLibraryId(), setup.getName(), e.getMessage(), e);
                                throw e;
                            }
                        });
                    }
                }
            } else if (aClass.equals(Array.class)) {
                // An array record sets the box count from the saved cabinet list, then restores
                // each cabinet's input config and angle by index.
                List<DataMap> cabinetsDataMap = connectible.loadProperty("cabinets");
                String boxTypeId = connectible.loadProperty("boxTypeId");
                // Throws before the box count changes, so a box type that is gone from the library
                // fails the speaker and load discards it.
                requireDeclaredBoxType(setup, boxTypeId);
                // The boxes are set to the saved count and arranged before the composite and its
                // cabinets are looked up below.
                getContext().callSyncOnFxThread(() -> {
                    // Make sure add box
                    arraySetupService.changeBoxesCount(setup, boxTypeId, cabinetsDataMap.size());
                    arraySetupService.arrange(setup);
                });
                // Cabinets are restored by index from the saved cabinet list
                SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
                // Fails the speaker when the current deployment builds no array of the saved box
                // type.
                Array array = requireComposite(setup, (Array) setupWrapper.findCompositeByBoxType(boxTypeId), boxTypeId);
                List<Cabinet> arraySpeakers = array.getSpeakers();
                // Cabinet i takes saved entry i; the count was set to the saved list size above,
                // which keeps the two indices in step.
                for (int i=0; i<arraySpeakers.size(); i++) {
                    Cabinet cabinet = arraySpeakers.get(i);
                    DataMap cabinetDataMap = cabinetsDataMap.get(i);
                    String inputConfig = cabinetDataMap.loadProperty("inputConfigId");
                    double cabinetTilt = cabinetDataMap.loadProperty("tiltAngle");
                    getContext().callSyncOnFxThread(() -> {
                        // An empty or missing input config leaves the cabinet's current config,
                        // while the saved angle is applied in every case.
                        if (!Strings.isNullOrEmpty(inputConfig)) {
                            arraySetupService.changeInputConfig(setup, cabinet, inputConfig);
                        }
                        arraySetupService.changeBoxAngle(setup, cabinet, cabinetTilt);
                    });
                }
            } else if (aClass.equals(Cluster.class)) {
                List<DataMap> cabinetsDataMap = connectible.loadProperty("cabinets");
                String boxTypeId = connectible.loadProperty("boxTypeId");
                SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
                // The "Torus" cluster type is set in loadSpeakerSetup
                Cluster cluster = requireComposite(setup, (Cluster) setupWrapper.findCompositeByBoxType(boxTypeId), boxTypeId);
                // Cluster cabinets are matched to saved entries by index, as for arrays, but their
                // count was already set in the switch above.
                List<Cabinet> clusterSpeakers = cluster.getSpeakers();
                for (int i = 0; i < clusterSpeakers.size(); i++) {
                    Cabinet cabinet = clusterSpeakers.get(i);
                    DataMap cabinetDataMap = cabinetsDataMap.get(i);

                    // hfGain is optional and is written directly onto the cabinet.
                    if (cabinetDataMap.containsKey("hfGain")) {
                        double hfGain = cabinetDataMap.loadProperty("hfGain");
                        cabinet.setHFGain(hfGain);
                    }

                    // in old project, it is missing "inputConfigId", so it is always null.
                    // -> set it to inputRouting to support old project. Only for cluster device.
                    String loadedConfigId = cabinetDataMap.loadProperty("inputConfigId");
                    String configId;
                    // Records written by save carry only "inputRouting" for cluster cabinets, so
                    // this fallback supplies the config id whenever "inputConfigId" reads as null.
                    if (loadedConfigId == null) {
                        configId = cabinetDataMap.loadProperty("inputRouting");
                    } else {
                        configId = loadedConfigId;
                    }

                    getContext().callSyncOnFxThread(() -> {
                        clusterSetupService.changeInputConfig(setup, cabinet, configId);
                    });
                }
            } else if (aClass.equals(Loudspeaker.class)) {
                // A single loudspeaker record applies its input config to the setup's first
                // speaker, and only when one is stored.
                SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
                // for simple box, the input config goes to the first speaker of the setup
                AbstractSpeaker speaker = setupWrapper.getFirstSpeaker();
                String routingId = connectible.loadProperty("inputConfigId");
                if (routingId != null) {
                    getContext().callSyncOnFxThread(() -> {
                        loudspeakerSetupService.changeInputConfig(setup, speaker, routingId);
                    });
                }
            } else if (aClass.equals(SubGroup.class)) {
                // The sub groups already exist from changeSubCount in the switch;
                // restoreObjectData copies the saved fields onto the one at the same index.
                List<SubGroup> subGroups = subArraySetupService.getSubGroups(setup);
                SubGroup subGroup = subGroups.get(j); // Note that j is the index of the sub groups because they have to be loaded from start (index 0)
                restoreObjectData(subGroup, connectible);

                // Update speaker gains/delays that may have already been loaded, but now are incorrect, because of subgroup params updated just after loading
                subArraySetupService.updateSubGains(setup);
                // Gains and delays are recomputed after each sub group, so that values derived
                // from the earlier group parameters are replaced.
                subArraySetupService.updateSubDelays(setup);
            } else {
                // Unknown classes are skipped with a warning and do not fail the speaker.
                LOGGER.warn("Connectible {} of {} not handled during project load!", connectible, aClass);
            }
        }

        // Arrange the setup once all connectibles are loaded
        getContext().callSyncOnFxThread(() -> {
            configService.arrange(setup);
        });

        // The saved transfer matrix is reused only for D2-imported setups that carry a "tfMatrix"
        // and set it without error; every other case marks the matrix dirty for recalculation.
        boolean recalculateTfMatrix = false;

        // If D3 imported from D2, the tfMatrix will be saved in project file so that it loads much faster
        // if the tfMatrix is not saved, recalculation is needed
        if (setup.getSpeakerFlags().contains(SpeakerFlag.IMPORTED_FROM_D2)) {
            // Example: a D2-imported setup whose record has no "tfMatrix" logs an error and falls
            // through to recalculation.
            ComplexMatrix tfMatrix = setupDataMap.loadProperty("tfMatrix");
            if (tfMatrix != null) {
                try {
                    getContext().callSyncOnFxThread(() -> {
                        setup.setTfMatrix(tfMatrix);
                        setup.setTFReady(true);
                    });
                } catch (Exception e) {
                    LOGGER.error("Error processing 'tfMatrix' from project file for D2 imported {} '{}'", setup.getLibraryId(), setup.getName(), e);
                    recalculateTfMatrix = true;
                }
            } else {
                LOGGER.error("Loaded project file does not contain 'tfMatrix' for D2 imported {} '{}'", setup.getLibraryId(), setup.getName());
                recalculateTfMatrix = true;
            }
        } else {
            // Tf Matrix recalculation
            recalculateTfMatrix = true;
        }

        // Always true for setups without the IMPORTED_FROM_D2 flag.
        if (recalculateTfMatrix) {
            getContext().callSyncOnFxThread(() -> {
                // calculate tf matrix
                setup.invokeTfMatrixDirty();
            });
        }

        return setup;
    }

    /**
     * Resolve the limit id saved with a speaker to one that the speaker library offers for the speaker's
     * system and deployment. Without a stored id, a deployment or any offered limits, the stored id is kept.
     *
     * @param setup           the speaker whose selected system/deployment defines the offered limits
     * @param storedLimitId   the limit id read from the project data
     * @return the resolved id, or the speaker's current limit id (else the first offered one) when none matches
     */
    private String resolveLimitId(SpeakerSetup setup, String storedLimitId) {
        // Example: a stored "L1" on a setup without a deployment is returned unchanged. With a
        // deployment offering limits A and B and no match, the setup's current limit id is used,
        // or A's internal name if that is null.
        Deployment deployment = setup.getDeployment();
        if (storedLimitId == null || deployment == null) {
            return storedLimitId;
        }
        String systemId = setup.getLibraryId();
        java.util.List<LimitType> available;
        try {
            // A failure to list the limits is logged only at debug level, and the stored id is
            // kept.
            available = speakerLibrary.getAvailableLimitsForDeployment(systemId, deployment.getLibraryId());
        } catch (Exception e) {
            LOGGER.debug("Could not list limits for system '{}' deployment '{}': {}",
                    systemId, deployment.getLibraryId(), e.getMessage());
            return storedLimitId;
        }
        if (available == null || available.isEmpty()) {
            return storedLimitId;
        }
        // The resolved id may differ from the stored one; only then is the correction logged at
        // info level.
        Optional<String> resolved = LimitIdResolver.resolve(storedLimitId, available);
        if (resolved.isPresent()) {
            if (!resolved.get().equals(storedLimitId)) {
                LOGGER.info("Correcting limit id for speaker '{}' ({}, deployment '{}'): '{}' -> '{}'",
                        setup.getName(), systemId, deployment.getLibraryId(), storedLimitId, resolved.get());
            }
            return resolved.get();
        }
        // The setup's current limit id wins over the first offered limit.
        String defaultLimitId = setup.getLimitId() != null
                ? setup.getLimitId() : available.get(0).getInternalName();
        LOGGER.warn("Limit '{}' is not available for speaker '{}' ({}, deployment '{}') — falling back to the " +
                "deployment's default limit '{}'.", storedLimitId, setup.getName(), systemId,
                deployment.getLibraryId(), defaultLimitId);
        return defaultLimitId;
    }

    /**
     * Remove a speaker whose load failed partway through from the sound system and its id map.
     * Best effort: any error is logged and the load continues.
     *
     * @param speakerDataMap the speaker data whose load failed
     */
    private void discardFailedSetup(DataMap speakerDataMap) {
        // The id is read again from the saved data, because the failed setup itself was never
        // returned to load.
        SpeakerSetup failedSetup;
        try {
            Long id = speakerDataMap.loadMetadataProperty("id");
            // remove both finds the setup and unregisters it in one step; a null id means there is
            // nothing to discard.
            failedSetup = id != null ? speakerIdMap.remove(id) : null;
        } catch (Exception e) {
            LOGGER.debug("No metadata id on the failed speaker data — nothing to discard: {}", e.getMessage());
            return;
        }
        // Null when the failure came before registration, such as an invalid library id.
        if (failedSetup == null) {
            return; // the failure happened before the setup was registered (e.g. unknown library item)
        }
        try {
            // Errors while removing are logged and swallowed, so the loop in load goes on with the
            // next speaker.
            getContext().callSyncOnFxThread(() -> {
                soundSystemService.removeSpeakerSetup(failedSetup);
            });
            LOGGER.info("Discarded partially loaded speaker '{}' ({}).",
                    failedSetup.getName(), failedSetup.getLibraryId());
        } catch (Exception e) {
            LOGGER.error("Could not discard partially loaded speaker '{}': {}",
                    failedSetup.getName(), e.getMessage(), e);
        }
    }

    /**
     * Resolve the saved external frame id to one the speaker's deployment offers for the box type of the
     * array record that immediately follows it (see {@link FrameIdResolver}). The stored id is kept when no
     * array follows, the speaker has no deployment or no offered frame matches.
     *
     * @param setup           the speaker whose deployment selection defines the offered frames
     * @param storedFrameId   the frame id read from the project data
     * @param connectibles    the saved connectibles
     * @param index           the index of the saved frame record
     * @return the frame id to load
     */
    private String resolveExternalFrameId(SpeakerSetup setup, String storedFrameId,
                                          List<DataMap> connectibles, int index) {
        // Resolution is tried only when the next saved record is an Array, since its "boxTypeId"
        // decides which frames are offered, and only when a deployment is set.
        boolean followedByCabinet = index + 1 < connectibles.size()
                && Array.class.equals(connectibles.get(index + 1).loadClass());
        if (!followedByCabinet || setup.getDeployment() == null) {
            return storedFrameId;
        }
        String boxTypeId = connectibles.get(index + 1).loadProperty("boxTypeId");
        try {
            // Example: stored frame "X" is not in the library and the next record is an array of
            // box type B. The frames offered for the deployment and B go to FrameIdResolver; a
            // match is returned and logged, and no match keeps "X" so that load's hasFrame check
            // reports it.
            java.util.List<String> offered = libraryService.getExternalFrames(
                    setup.getLibraryId(), setup.getDeployment().getLibraryId(), boxTypeId);
            Optional<String> resolved = FrameIdResolver.resolve(storedFrameId, offered);
            if (!resolved.isPresent()) {
                return storedFrameId; // let the existing hasFrame check log the miss and skip
            }
            LOGGER.info("Correcting frame id for speaker '{}' ({}): '{}' -> '{}'",
                    setup.getName(), setup.getLibraryId(), storedFrameId, resolved.get());
            return resolved.get();
        } catch (RuntimeException e) {
            // A RuntimeException from the library lookup keeps the stored id rather than failing
            // the speaker.
            LOGGER.debug("Could not resolve the external frames offered for speaker '{}' ({}): {}",
                    setup.getName(), setup.getLibraryId(), e.getMessage());
            return storedFrameId;
        }
    }

    /**
     * Fail with a {@link PersistenceException} unless the given box type id is still available in the speaker
     * library, so the speaker is removed through discardFailedSetup.
     *
     * @param setup     the speaker setup being loaded
     * @param boxTypeId the box type id stored with the project
     */
    private void requireDeclaredBoxType(SpeakerSetup setup, String boxTypeId) throws PersistenceException {
        // A lookup that throws counts the same as a box type that is not found.
        boolean declared;
        try {
            declared = speakerLibrary.findBoxType(setup.getLibraryId(), boxTypeId) != null;
        } catch (RuntimeException e) {
            declared = false;
        }
        if (!declared) {
            throw new PersistenceException(String.format(
                    "'%s' (%s): box type '%s' is no longer available in the speaker library",
                    setup.getName(), setup.getLibraryId(), boxTypeId));
        }
    }

    /** Fail with a {@link PersistenceException} when the selected deployment builds no array/cluster of the
     *  saved box type. */
    private static <T> T requireComposite(SpeakerSetup setup, T composite, String boxTypeId) throws PersistenceException {
        // Generic so that it hands back an Array or a Cluster unchanged. A null composite means
        // the selected deployment builds none of that box type, and the message names that
        // deployment, or "default" when none is set.
        if (composite == null) {
            throw new PersistenceException(String.format(
                    "'%s' (%s): the %s deployment builds no array or cluster of box type '%s'",
                    setup.getName(), setup.getLibraryId(),
                    setup.getDeployment() != null ? setup.getDeployment().getLibraryId() : "default",
                    boxTypeId));
        }
        return composite;
    }

    /** Record that a saved frame is unavailable, naming the frame the setup has instead, if any. */
    private void reportKeptDefaultFrame(SpeakerSetup setup, String frameId) {
        // Two notice forms: with a frame present, "frame 'X' replaced with 'Y'"; without one,
        // "frame 'X' is no longer available".
        Frame defaultFrame = new SpeakerSetupWrapper(setup).getExternalFrame();
        String kept = defaultFrame != null ? defaultFrame.getLibraryId() : null;
        libraryRepairs.add(kept != null
                ? String.format("'%s' (%s): frame '%s' replaced with '%s'", setup.getName(), setup.getLibraryId(), frameId, kept)
                : String.format("'%s' (%s): frame '%s' is no longer available", setup.getName(), setup.getLibraryId(), frameId));
    }

    private String getFrameId(DataMap connectible) {
        // Three legacy frame ids are replaced with their library ids, and any other id passes
        // through unchanged.
        String frameId = connectible.loadProperty("libraryId");
        // D2 compatibility: map the legacy WPL frame ids to library frame ids
        if (frameId.equals("WPL_TOURING_FRAME")) {
            frameId = "WPLGRIDT-R";
        } else if (frameId.equals("WPL_INSTALL_FRAME")) {
            frameId = "WPLGRIDI";
        } else if (frameId.equals("WPL_STACK_FRAME")) {
            frameId = "WPLGRIDT-GS";
        }
        return frameId;
    }

    /**
     * Every connectible record here must hold a "subs" list; their sizes are summed.
     */
    private int getSubArrayBoxCount(List<DataMap> connectiblesList) {
        int subCount = 0;
        for (DataMap subGroupData : connectiblesList) {
            List<DataMap> subList = subGroupData.loadProperty("subs");
            subCount += subList.size();
        }
        return subCount;
    }

    /**
     * Picks the pattern implementation from the saved class, adds the kernel items in saved order,
     * then copies the remaining saved fields onto the pattern.
     */
    private SubArrayPattern loadPattern(DataMap dataMap) {
        DataMap patternDataMap = dataMap.loadProperty("pattern");
        Class<?> patternClass = patternDataMap.loadClass();

        // An unknown class is only logged; the pattern stays null and no kernel items are read.
        SubArrayPattern pattern = null;
        if (patternClass.equals(CastellatedPattern.class)) {
            pattern = subPatternFactory.createCastellatedPattern();
        } else if (patternClass.equals(BroadsideStacksPattern.class)) {
            pattern = subPatternFactory.createBroadsideStacksPattern();
        } else if (patternClass.equals(BroadsideRowsPattern.class)) {
            pattern = subPatternFactory.createBroadsideRowsPattern();
        } else {
            LOGGER.error("Invalid sub pattern type: {}!!!", patternClass);
        }

        if (pattern != null) {
            // Load kernel items
            List<DataMap> kernelItemListData = patternDataMap.loadProperty("kernalItems");
            for (DataMap kernelItemDataMap : kernelItemListData) {
                KernelItem kernelItem = subPatternFactory.createKernelItem();
                restoreObjectData(kernelItem, kernelItemDataMap);
                pattern.addKernelItem(kernelItem);
            }
        }
        // Load pattern properties
        restoreObjectData(pattern, patternDataMap);

        return pattern;
    }

    /**
     * Recursive. Each group reads its nested groups from its own "groups" list, then its speakers,
     * and is then added to its parent, which is either the InputSettings or another InputGroup.
     */
    private void loadInputGroups(Object model, DataMap dataMap, Map<Long, SpeakerSetup> speakersIdsMap) throws ExecutionException {
        List<DataMap> inputGroupDataList = dataMap.loadProperty("groups");
        // A missing "groups" list means no groups at this level.
        if (inputGroupDataList != null) { // old D2 file may have no groups
            for (DataMap inputGroupData : inputGroupDataList) {
                String groupName = inputGroupData.loadProperty("name");
                InputGroup inputGroup = new InputGroup(groupName);

                double groupGain = inputGroupData.loadProperty("inputGain");
                inputGroup.setInputGain(groupGain);

                // "delay" is optional, while "inputGain" above is read in every case.
                if(inputGroupData.containsKey("delay")) {
                    double groupDelay = inputGroupData.loadProperty("delay");
                    inputGroup.setDelay(groupDelay);
                }

                // load sub groups
                loadInputGroups(inputGroup, inputGroupData, speakersIdsMap);
                // The speaker ids are saved metadata ids; an id with no loaded setup, such as a
                // failed speaker, is logged and left out of the group.
                List<Long> speakersIds = inputGroupData.loadProperty("speakers");
                for (Long id : speakersIds) {
                    SpeakerSetup speakerSetup= speakersIdsMap.get(id);
                    if (speakerSetup != null) {
                        inputGroup.addSpeakerSetup(speakerSetup);
                    } else {
                        LOGGER.error("Speaker setup of metadata id "+id+" does not exist.");
                    }
                }
                // The group is attached only after its children and speakers, so the parent
                // receives it complete. A model of any other type gets nothing.
                getContext().callSyncOnFxThread(() -> {
                    if (model instanceof InputSettings) {
                        ((InputSettings)model).addInputGroup(inputGroup);
                    } else if(model instanceof InputGroup) {
                        ((InputGroup)model).addInputGroup(inputGroup);
                    }
                });
            }
        }
    }

    /**
     * Each chart loader wraps any failure in an ExecutionException with its own prefix, so a deep
     * fault reads e.g. "Error loading Chart Model: Error loading Chart Data Model: Error loading
     * Complex Data Groups: ...".
     */
    private void loadChartModel(ChartModel chartModel, DataMap chartModelDataMap) throws ExecutionException {
        try {
            // Both keys are optional; a missing one leaves that part of the chart model unchanged.
            if(chartModelDataMap.containsKey("chartDataModel")) {
                DataMap chartDataModelDataMap = (DataMap) chartModelDataMap.loadProperty("chartDataModel");
                loadChartDataModel(chartModel.getChartDataModel(), chartDataModelDataMap);
            }
            if(chartModelDataMap.containsKey("ready")) {
                boolean ready = (boolean) chartModelDataMap.loadProperty("ready");
                chartModel.setReady(ready);
            }
        } catch (Exception e) {
            throw new ExecutionException("Error loading Chart Model: "+e.getMessage(), e);
        }

    }

    /**
     * Fills the data model's existing groups map rather than replacing it.
     */
    private void loadChartDataModel(ChartDataModel chartDataModel, DataMap chartDataModelDataMap) throws ExecutionException {
        try {
            if(chartDataModelDataMap.containsKey("complexDataGroups")) {
                DataMap compleDataGroupsDataMap = (DataMap) chartDataModelDataMap.loadProperty("complexDataGroups");
                loadComplexDataGroups(chartDataModel.getComplexDataGroups(), compleDataGroupsDataMap);
            }
        } catch (Exception e) {
            throw new ExecutionException("Error loading Chart Data Model: "+e.getMessage(), e);
        }
    }

    private void loadComplexDataGroups(Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups, DataMap compleDataGroupsDataMap) throws ExecutionException {
        try {
            // Each entry's key becomes the group name and its value must be a DataMap; any other
            // value type fails the cast and is wrapped.
            for(Map.Entry<String, Object> entry : compleDataGroupsDataMap.entrySet()) {
                String groupName = entry.getKey();
                DataMap groupDataMap = (DataMap) entry.getValue();
                ComplexDataGroup<VoidChartDataExtraValue> group = loadComplexDataGroup(groupDataMap);
                complexDataGroups.put(groupName, group);
            }
        } catch (Exception e) {
            throw new ExecutionException("Error loading Complex Data Groups: "+e.getMessage(), e);
        }
    }

    /**
     * Builds a group from its key and the parsed "complexData" string; visible, editable and total
     * are applied only when present.
     */
    private ComplexDataGroup<VoidChartDataExtraValue> loadComplexDataGroup(DataMap groupDataMap) throws ExecutionException {
        try {
            String groupKey = groupDataMap.loadProperty("groupKey");
            String compleDataString = groupDataMap.loadProperty("complexData");
            List<ComplexDataSet> complexData = complexDataFromString(compleDataString);
            ComplexDataGroup<VoidChartDataExtraValue> group = new ComplexDataGroup(groupKey, complexData);

            if(groupDataMap.containsKey("visible")) {
                boolean visible = groupDataMap.loadProperty("visible");
                group.setVisible(visible);
            }
            if(groupDataMap.containsKey("editable")) {
                boolean editable = groupDataMap.loadProperty("editable");
                group.setEditable(editable);
            }
            if(groupDataMap.containsKey("total")) {
                boolean total = groupDataMap.loadProperty("total");
                group.setTotal(total);
            }
            return group;
        } catch (Exception e) {
            throw new ExecutionException("Error loading Complex Data Group: "+e.getMessage(), e);
        }
    }

    @Override
    public DataMap save(SoundSystem dataSource) throws PersistenceException {
        DataMap result = new DataMap();
        try {
            // Save speakers
            List<DataMap> speakersData = new ArrayList<>();
            for(SpeakerSetup speakerSetup : dataSource.getSpeakerSetups()) {

                // parseObjectData supplies the generic fields, and the explicit keys below are
                // added on top of them.
                DataMap speakerSetupDataMap = parseObjectData(speakerSetup);

                // Save metadata items
                speakerSetupDataMap.saveMetadataProperty("id", speakerSetup.getId());

                // The metadata "id" written just above is what load puts into speakerIdMap and
                // what saveInputGroups writes into each group's "speakers" list.
                speakerSetupDataMap.saveProperty("inputGain", speakerSetup.getInputGain());
                speakerSetupDataMap.saveProperty("inputDelay", speakerSetup.getInputDelay());
                speakerSetupDataMap.saveProperty("inputInverted", speakerSetup.isInputInverted());

                // D2 imported tfMatrix optimisation, without this saving, each opening takes time to recalculate tfMatrix
                if (speakerSetup.getSpeakerFlags().contains(SpeakerFlag.IMPORTED_FROM_D2)) {
                    // Only D2-imported setups store their matrix, which matches the loader reusing
                    // it only for that flag.
                    speakerSetupDataMap.saveProperty("tfMatrix", speakerSetup.getTfMatrix());
                }
                // Left out when no deployment is set; load then uses the library default.
                if(speakerSetup.getDeployment()!=null) {
                    speakerSetupDataMap.saveProperty("deploymentId", speakerSetup.getDeployment().getLibraryId());
                }
                if(speakerSetup instanceof SubArraySetup) {
                    SubArraySetup subArray = (SubArraySetup) speakerSetup;
                    speakerSetupDataMap.saveProperty("pattern", savePattern(subArray.getPattern()));
                }

                // Connectibles are written in getConnectionList order, and load relies on it: a
                // frame at index 0, a frame at the last index, and the position of each sub group.
                List<DataMap> connectiblesList = new ArrayList<>();
                for (AbstractEntity connectible : speakerSetup.getConnectionList()) {
                    DataMap connectibleDataMap = parseObjectData(connectible);
                    // The class is written so that load can pick its branch with loadClass().
                    connectibleDataMap.saveClass(connectible.getClass());

                    // Arrays store their box type through CompositeWrapper and one data map per
                    // cabinet, each carrying its own class.
                    if (connectible instanceof Array array) {
                        CompositeWrapper wrapper = new CompositeWrapper((AbstractCompositeDevice) array);
                        connectibleDataMap.saveProperty("boxTypeId", wrapper.getBoxTypeId());

                        List<DataMap> cabinetsList = new ArrayList<>();
                        for (Cabinet cabinet : array.getSpeakers()) {
                            DataMap cabinetDataMap = parseObjectData(cabinet);
                            cabinetDataMap.saveClass(cabinet.getClass());
                            cabinetsList.add(cabinetDataMap);
                        }
                        connectibleDataMap.saveProperty("cabinets", cabinetsList);
                    } else if (connectible instanceof Cluster cluster) {
                        // Cluster cabinets are written as small maps holding only class, hfGain
                        // and inputRouting, which is why load falls back to "inputRouting".
                        List<DataMap> cabinetsList = new ArrayList<>();
                        for (Cabinet cabinet : cluster.getSpeakers()) {
                            DataMap cabinetDataMap = new DataMap();
                            cabinetDataMap.saveClass(cabinet.getClass());
                            cabinetDataMap.saveProperty("hfGain", cabinet.getHFGain());
                            // read back as the input config when "inputConfigId" is missing
                            cabinetDataMap.saveProperty("inputRouting", cabinet.getInputConfigId());
                            cabinetsList.add(cabinetDataMap);
                        }
                        connectibleDataMap.saveProperty("cabinets", cabinetsList);

                    } else if (connectible instanceof Loudspeaker loudspeaker) {
                        connectibleDataMap.saveProperty("inputRouting", loudspeaker.getInputConfigId());
                    } else if (connectible instanceof SubGroup subGroup) {
                        // Each sub group stores its subs as a "subs" list, which
                        // getSubArrayBoxCount sums on load.
                        List<DataMap> subList = new ArrayList<>();
                        for (Loudspeaker sub : subGroup.getSpeakers()) {
                            DataMap subDataMap = parseObjectData(sub);
                            subDataMap.saveClass(sub.getClass());
                            subList.add(subDataMap);
                        }
                        connectibleDataMap.saveProperty("subs", subList);
                    }
                    connectiblesList.add(connectibleDataMap);
                }
                speakerSetupDataMap.saveProperty("connectibles", connectiblesList);

                // Prepare slice snapshots data for saving
                List<DataMap> sliceSnapshotDataMapList = new ArrayList<>();
                for (SliceSnapshot sliceSnapshot : speakerSetup.getSliceSnapshots()) {
                    // Auto-saved snapshots are left out; the others are saved with their name set
                    // explicitly and without their slice model.
                    if (sliceSnapshot.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED) {
                        continue;
                    }
                    DataMap sliceSnapshotDataMap = parseObjectData(sliceSnapshot);
                    sliceSnapshotDataMap.saveProperty("name", sliceSnapshot.getName());
                    // The slice model of the snapshot is not saved
                    sliceSnapshotDataMap.remove("sliceModel");
                    sliceSnapshotDataMapList.add(sliceSnapshotDataMap);
                }
                speakerSetupDataMap.saveProperty("sliceSnapshots", sliceSnapshotDataMapList);

                speakersData.add(speakerSetupDataMap);
            }

            result.saveProperty("speakers", speakersData);

            // Save input settings
            InputSettings inputSettings = dataSource.getInputSettings();
            DataMap inputSettingsDataMap = parseObjectData(inputSettings);
            // Groups are written into the input settings map under "groups", nested to any depth.
            saveInputGroups(inputSettingsDataMap, inputSettings.getInputGroups());

            // The group items model is stored in the same input settings map that load later
            // passes to groupItemsParser.
            groupItemsParser.saveGroupItemsModel(dataSource, inputSettingsDataMap);

            result.saveProperty("inputsettings", inputSettingsDataMap);

        } catch (Exception e) {
            throw new PersistenceException("Layers saving failed!!!", e, "corrupted.loudspeaker.data");
        }

        return result;
    }

    /**
     * Writes the pattern fields, its class and its kernel items; the cast requires the pattern to
     * be a SubArrayPattern.
     */
    private DataMap savePattern(Pattern pattern) {
        DataMap result = parseObjectData(pattern);
        // Save pattern class
        result.saveClass(pattern.getClass());

        // Save kernel items
        List<DataMap> kernelItemListData = new ArrayList<>();
        // Each kernel item also stores its class, alongside the fields from parseObjectData.
        for (KernelItem kernelItem : ((SubArrayPattern) pattern).getKernelItems()) {
            DataMap kernelItemData = parseObjectData(kernelItem);
            kernelItemData.saveClass(kernelItem.getClass());
            kernelItemListData.add(kernelItemData);
        }
        result.saveProperty("kernalItems", kernelItemListData);

        return result;
    }

    /**
     * Mirrors loadInputGroups: nested groups go into each group's own "groups" key and its
     * speakers into a list of their ids. An empty input list still writes an empty "groups" list.
     */
    private void saveInputGroups(DataMap dataMap, List<InputGroup> inputGroups) {
        List<DataMap> groupDataList = new ArrayList<>();
        for (InputGroup inputGroup : inputGroups) {
            DataMap inputGroupDataMap = parseObjectData(inputGroup);

            // save sub groups
            saveInputGroups(inputGroupDataMap, inputGroup.getInputGroups());

            // save speakers
            List<Long> speakersIds = new ArrayList<>();
            // getId here is the same value save writes as each speaker's metadata "id", so load
            // can match them through speakerIdMap.
            for (SpeakerSetup speaker : inputGroup.getSpeakerSetups()) {
                speakersIds.add(speaker.getId());
            }
            inputGroupDataMap.saveProperty("speakers", speakersIds);

            // save group
            groupDataList.add(inputGroupDataMap);
        }
        dataMap.saveProperty("groups", groupDataList);
    }

    /**
     * Writes "chartDataModel" and "ready", the two keys loadChartModel reads back.
     */
    private DataMap saveChartModel(ChartModel chartModel) {
        DataMap chartModelDataMap = new DataMap();

        DataMap chartDataModelDataMap = saveChartDataModel(chartModel.getChartDataModel());
        chartModelDataMap.saveProperty("chartDataModel", chartDataModelDataMap);

        chartModelDataMap.saveProperty("ready", chartModel.isReady());

        return chartModelDataMap;
    }

    private DataMap saveChartDataModel(ChartDataModel chartDataModel) {
        DataMap chartDataModelDataMap = new DataMap();

        DataMap compleDataGroupsMap = saveComplexDataGroups(chartDataModel.getComplexDataGroups());
        chartDataModelDataMap.saveProperty("complexDataGroups", compleDataGroupsMap);

        return chartDataModelDataMap;
    }

    /**
     * Group names become the map keys, which loadComplexDataGroups reads back as names.
     */
    private DataMap saveComplexDataGroups(Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups) {
        DataMap compleDataGroupsMap = new DataMap();
        for (Map.Entry<String, ComplexDataGroup<VoidChartDataExtraValue>> entry : complexDataGroups.entrySet()) {
            String groupName = entry.getKey();
            ComplexDataGroup<VoidChartDataExtraValue> group = entry.getValue();
            DataMap groupDataMap = saveComplexDataGroup(group);
            compleDataGroupsMap.saveProperty(groupName, groupDataMap);
        }
        return compleDataGroupsMap;
    }

    /**
     * All three flags are always written together with the data string, though the loader treats
     * the flags as optional.
     */
    private DataMap saveComplexDataGroup(ComplexDataGroup<VoidChartDataExtraValue> group) {
        DataMap groupDataMap = new DataMap();
        groupDataMap.saveProperty("groupKey", group.getGroupKey());
        groupDataMap.saveProperty("visible", group.isVisible());
        groupDataMap.saveProperty("editable", group.isEditable());
        groupDataMap.saveProperty("total", group.isTotal());
        String complexDataString = complexDataToString(group.getComplexData());
        groupDataMap.saveProperty("complexData", complexDataString);
        return groupDataMap;
    }

    /**
     * Each point is written as "x real imaginary" with two decimals in the root locale, and points
     * are joined by ", ". Example: x=100 and y=0.5+0.25i give "100.00 0.50 0.25"; digits past the
     * second decimal are lost.
     */
    private String complexDataToString(List<ComplexDataSet> complexDataSetList) {
        return complexDataSetList.stream()
                .map(data -> String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", data.getX(), data.getY().getReal(), data.getY().getImaginary()))
                .collect(Collectors.joining(", "));
    }

    private List<ComplexDataSet> complexDataFromString(String dataString) {
        // Null or blank input yields an empty, mutable list.
        if (dataString == null || dataString.trim().isEmpty()) {
            return new ArrayList<>();
        }

        // CoordinateParsingUtil.splitList breaks the string into entries; blank entries are
        // dropped after trimming, and each remaining one must parse or the whole call throws.
        return Arrays.stream(CoordinateParsingUtil.splitList(dataString))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(this::parseComplexDataSet)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private ComplexDataSet parseComplexDataSet(String dataSetString) {
        // format: x real imaginary
        String[] parts = dataSetString.trim().split("\\s+");
        // Example: "100.00 0.50 0.25" gives x=100 and 0.5+0.25i, while "1 2" has two parts and is
        // rejected.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid format: expected 3 values (x real imaginary), got " + parts.length);
        }

        try {
            double x = CoordinateParsingUtil.parseDouble(parts[0]);
            double real = CoordinateParsingUtil.parseDouble(parts[1]);
            double imaginary = CoordinateParsingUtil.parseDouble(parts[2]);
            return new ComplexDataSet(x, new org.apache.commons.math3.complex.Complex(real, imaginary));
        } catch (NumberFormatException e) {
            // Number errors are rethrown as IllegalArgumentException carrying the whole entry
            // text.
            throw new IllegalArgumentException("Invalid number format in: " + dataSetString, e);
        }
    }
}
