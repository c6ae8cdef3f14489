package com.evberen.d3.core.persistence.formats.yaml;

import com.google.inject.Inject;
import com.evberen.common.core.concurency.TaskContext;
import com.evberen.common.utils.HashMapTreeBuilder;
import com.evberen.d3.core.concurrency.BackgroundService;
import com.evberen.d3.core.persistence.formats.yaml.compatibility.SourceCompatibilityService;
import com.evberen.d3.core.persistence.formats.yaml.compatibility.YamlCompatibilityService;
import com.evberen.d3.core.persistence.formats.yaml.savers.CoverageParser;
import com.evberen.d3.core.persistence.formats.yaml.savers.LayersParser;
import com.evberen.d3.core.persistence.formats.yaml.savers.MicrophonesParser;
import com.evberen.d3.core.persistence.formats.yaml.savers.SoundSystemParser;
import com.evberen.d3.core.persistence.formats.yaml.savers.SymmetryPlaneParser;
import com.evberen.d3.core.persistence.formats.yaml.savers.VenueShellParser;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.base.PersistenceService;
import com.evberen.d3.model.project.Project;

import java.util.Date;
import java.util.Map;

import javafx.geometry.Point3D;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Orders the project sections on load and save. The venue shell is loaded first because its entity
 * id map is handed to layers, coverage and microphones.
 */
public class YamlPersistenceService implements PersistenceService, BackgroundService {

    public static final int CURRENT_FORMAT_VERSION = 2;

    private static final String NOT_PROJECT_DATA_MESSAGE = "Project file is empty or does not contain valid project data.";

    private TaskContext taskContext;

    @Inject
    private VenueShellParser venueShellParser;

    @Inject
    private LayersParser layersParser;

    @Inject
    private SoundSystemParser soundSystemParser;

    @Inject
    private SymmetryPlaneParser symmetryPlaneParser;

    @Inject
    private CoverageParser coverageParser;

    @Inject
    private MicrophonesParser microphonesParser;

    public TaskContext getTaskContext() {
        return taskContext;
    }

    @Override
    public void setTaskContext(TaskContext taskContext) {
        // Must be called before load or save; every parser reports progress through this context.
        this.taskContext = taskContext;

        // set task context for all parsers
        venueShellParser.setContext(taskContext);
        layersParser.setContext(taskContext);
        soundSystemParser.setContext(taskContext);
        symmetryPlaneParser.setContext(taskContext);
        coverageParser.setContext(taskContext);
        microphonesParser.setContext(taskContext);
    }

    @Override
    public Map<String, Object> load(
            Project targetProject,
            String sourceString,
            PersistenceParams params
    ) throws PersistenceException {

        taskContext.incrementProgress(0.1);
        taskContext.publishMessage("Reading data...");

        // apply backward compatibility, get untyped map
        Map<String, Object> inputData = applyBackwardCompatibility(sourceString);
        taskContext.incrementProgress(0.1);

        //====================
        // Venue
        if (params.isProcessVenueData()) {
            // The venue map is always present here; applyBackwardCompatibility rejects data
            // without it.
            Map<String, Object> venueDataMap = (Map<String, Object>) inputData.get("venue");

            // Unboxing requires both air values to be stored as doubles; a missing key or an
            // integer value throws.
            double airTemperature = (double) venueDataMap.get("airTemperature");
            targetProject.getVenue().setAirTemperature(airTemperature);

            double airHumidity = (double) venueDataMap.get("airHumidity");
            targetProject.getVenue().setAirHumidity(airHumidity);

            taskContext.publishMessage("Loading venue shell...");

            DataMap venueShellDataMap = (DataMap) venueDataMap.get("shell");
            venueShellParser.load(targetProject.getVenueShell().getRoot(), venueShellDataMap);

            DataMap layersDataMap = (DataMap) venueDataMap.get("layers");
            // Layers, coverage and microphones refer to shell entities by id, so they need the map
            // the shell load just filled.
            layersParser.setEntitiesIdsMap(venueShellParser.getEntitiesIdsMap());
            layersParser.load(targetProject.getVenueShell(), layersDataMap);

            taskContext.incrementProgress(0.05);
        }

        // Sound system
        if (params.isProcessLoudspeakerData()) {
            taskContext.publishMessage("Loading loudspeakers...");
            DataMap soundSystemDataMap = (DataMap) inputData.get("soundsystem");
            String invalidSpeakerNames = soundSystemParser.load(targetProject.getSoundSystem(), soundSystemDataMap);
            params.setInvalidSpeakerNames(invalidSpeakerNames);
            // Collect parser repair messages
            soundSystemParser.getLibraryRepairs().forEach(params::addLibraryRepair);
        }

        if (params.isProcessSymmetryData()) {
            DataMap symmetryDataMap = (DataMap) inputData.get("symmetry");
            // Symmetry planes refer to speakers by id, so this depends on the sound system being
            // loaded first in the same call.
            symmetryPlaneParser.setSpeakersIdMap(soundSystemParser.getSpeakerIdMap());

            symmetryPlaneParser.load(targetProject.getSoundSystem(), symmetryDataMap);
        }

        // Coverage
        if (params.isProcessVenueData()) {
            taskContext.publishMessage("Loading coverage...");
            DataMap coverageDataMap = (DataMap) inputData.get("coverage");
            coverageParser.setEntitiesIdsMap(venueShellParser.getEntitiesIdsMap());
            coverageParser.load(targetProject.getCoverage(), coverageDataMap);
            taskContext.incrementProgress(0.05);
        }

        // Microphones
        DataMap microphonesDataMap = (DataMap) inputData.get("microphones");
        // Microphones are loaded whatever the params say, though their id map is filled only when
        // venue data was processed.
        microphonesParser.setEntitiesIdsMap(venueShellParser.getEntitiesIdsMap());
        microphonesParser.load(targetProject.getMicrophones(), microphonesDataMap);

        // Additional data
        Map<String, Object> extraData = (Map<String, Object>) inputData.get("additional");

        return extraData;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> applyBackwardCompatibility(String sourceString)
            throws PersistenceException {

        // source compatibility
        SourceCompatibilityService sourceCompatibilityService = new SourceCompatibilityService();
        // Text-level fixes run before parsing, so old files that would not parse as YAML can still
        // be repaired.
        String updatedString = sourceCompatibilityService.makeCompatible(sourceString);

        // create yamlParser
        Yaml yamlParser = createYamlParser();

        // load yaml data
        Object parsed;
        try {
            parsed = yamlParser.load(updatedString);
        } catch (YAMLException e) {
            throw new PersistenceException(
                    NOT_PROJECT_DATA_MESSAGE,
                    e,
                    "corrupted.data"
            );
        }

        // An empty document gives null and a scalar document gives a non-map; both are rejected as
        // not project data.
        if (!(parsed instanceof Map<?, ?>)) {
            throw new PersistenceException(
                    NOT_PROJECT_DATA_MESSAGE,
                    null,
                    "corrupted.data"
            );
        }

        Map<String, Object> inputData = (Map<String, Object>) parsed;

        // content compatibility
        YamlCompatibilityService yamlCompatibilityService = new YamlCompatibilityService();
        // Structural fixes run on the untyped map, before any section is read.
        Map<String, Object> result = yamlCompatibilityService.makeCompatible(inputData);

        // check that the map contains the mandatory key "venue" as a map
        if (!(result.get("venue") instanceof Map)) {
            throw new PersistenceException(
                    NOT_PROJECT_DATA_MESSAGE,
                    null,
                    "corrupted.data"
            );
        }

        return result;
    }

    @Override
    public String save(Project sourceProject, Map<String, Object> extraData, PersistenceParams params) throws PersistenceException {
        taskContext.publishMessage("Saving project...");

        // Root DataMap
        HashMapTreeBuilder rootDataMap = new HashMapTreeBuilder();

        //====================
        // Header
        rootDataMap.openSection("header");
        // Written so later loads can tell which compatibility steps to apply.
        rootDataMap.addValue("file-version", CURRENT_FORMAT_VERSION);
        rootDataMap.addValue("creation-date", new Date());
        rootDataMap.closeSection();

        taskContext.incrementProgress(0.1);

        //=====================
        // Venue
        rootDataMap.openSection("venue");

        // -> level 2
        rootDataMap.addValue("airTemperature", sourceProject.getVenue().getAirTemperature());
        rootDataMap.addValue("airHumidity", sourceProject.getVenue().getAirHumidity());

        // -> level 2
        DataMap shellRootDataMap = venueShellParser.save(sourceProject.getVenueShell().getRoot());
        rootDataMap.addValue("shell", shellRootDataMap);

        // -> level 2
        DataMap layerDataMap = layersParser.save(sourceProject.getVenueShell());
        rootDataMap.addValue("layers", layerDataMap);

        rootDataMap.closeSection();

        taskContext.incrementProgress(0.4);

        //=====================
        // Sound System
        DataMap speakersDataMap = soundSystemParser.save(sourceProject.getSoundSystem());
        rootDataMap.addValue("soundsystem", speakersDataMap);

        taskContext.incrementProgress(0.2);

        //=====================
        // Symmetry planes
        DataMap symmetryDataMap = symmetryPlaneParser.save(sourceProject.getSoundSystem());
        rootDataMap.addValue("symmetry", symmetryDataMap);

        taskContext.incrementProgress(0.2);

        //=====================
        // Coverage
        DataMap coverageDataMap = coverageParser.save(sourceProject.getCoverage());
        rootDataMap.addValue("coverage", coverageDataMap);

        taskContext.incrementProgress(0.03);

        //=====================
        // Microphones
        // the microphones parser is given the venue shell root before saving
        microphonesParser.setVenueRoot(sourceProject.getVenueShell().getRoot());
        DataMap microphonesDataMap = microphonesParser.save(sourceProject.getMicrophones());
        rootDataMap.addValue("microphones", microphonesDataMap);

        taskContext.incrementProgress(0.01);

        //=====================
        // Additional data
        rootDataMap.addValue("additional", extraData);

        taskContext.incrementProgress(0.03);

        // Initialize YAML parser
        Yaml yamlParser = createYamlParser();

        // Serialize to YAML string and return
        String result = yamlParser.dump(rootDataMap.build());

        // Save steps add 0.1+0.4+0.2+0.2+0.03+0.01+0.03+0.03 = 1.0 of progress.
        taskContext.incrementProgress(0.03);

        return result;
    }

    private Yaml createYamlParser() {
        // 1. Dumper options (how to dump)
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Lets getter-only properties be written out.
        dumperOptions.setAllowReadOnlyProperties(true);
        dumperOptions.setAllowUnicode(true);

        // 2. Representer with custom tags
        DumperOptions dumpOptions = new DumperOptions();
        // Built from a separate DumperOptions, so the block style and Unicode settings above do
        // not reach the representer.
        Representer representer = new Representer(dumpOptions);
        // These tags must match those registered in D3YamlConstructor, or saved files would not
        // load back.
        representer.addClassTag(DataMap.class, new Tag("!d3obj"));
        representer.addClassTag(Long.class, new Tag("!long"));
        representer.addClassTag(Point3D.class, new Tag("!point3d"));

        // 3. Loader options (how to load)
        LoaderOptions options = new LoaderOptions();

        // Raises SnakeYAML's alias and input size limits; the code point limit is 500 MiB.
        options.setMaxAliasesForCollections(10000);
        options.setCodePointLimit(500 * 1024 * 1024);

        // 4. Parser
        D3YamlConstructor constructor = new D3YamlConstructor(options);
        return new Yaml(constructor, representer, dumperOptions);
    }
}
