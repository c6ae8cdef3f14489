package com.evberen.d3.ui.base.services;

import com.google.common.base.Strings;
import com.google.inject.name.Named;
import com.evberen.common.config.convertors.FileLastAccessedData;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.core.services.model.project.events.ProjectLoadedListener;
import com.evberen.common.core.services.model.project.events.ProjectLoadingListener;
import com.evberen.common.core.services.model.project.events.ProjectSavedListener;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.common.utils.ZipFileUtils;
import com.evberen.common.utils.events.EventsService;
import com.evberen.common.utils.reporting.countly.CountlyEventName;
import com.evberen.common.utils.reporting.countly.CountlyLogger;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.persistence.formats.xml.ProjectVersion;
import com.evberen.d3.core.persistence.slice.D4SnapshotSerializer;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.updater.base.ModelUpdaterTaskService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.dto.D4SnapshotFileType;
import com.evberen.d3.model.persistence.dto.OptimFilterCurrentFileType;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.demoprojects.Demo;
import com.evberen.d3.ui.base.model.demoprojects.DemoList;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;
import com.evberen.d3.ui.base.services.slice.MigrationReport;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotFileIntegrity;
import com.evberen.d3.ui.base.services.slice.StaleOptimisedFilterValidator;
import com.evberen.d3.ui.base.services.slice.StaleSnapshotValidator;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;

public class ProjectUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectUIService.class);

    private static final String ZIP_ENTRY_PROJECT = "project";
    /** Archive entry carrying the speaker .mat file of a D2-imported setup. */
    private static final String ZIP_ENTRY_D2_MAT = "d2mat";
    /** Archive entry carrying a slice snapshot's AmpStack export. */
    private static final String ZIP_ENTRY_AMPSTACK = "ampstack";
    /** Archive entry carrying a slice snapshot's D3 optim export. */
    private static final String ZIP_ENTRY_D3OPTIMEXPORT = "d3optimexport";
    /** Archive entry carrying a slice snapshot's OptimFilterContainer file. */
    private static final String ZIP_ENTRY_OPTIMFILTERCONTAINER = "optimfiltercontainer";
    /** Archive entry carrying a D4 slice snapshot file. */
    private static final String ZIP_ENTRY_D4SNAPSHOT = "d4snapshot";
    /** Archive entry for the D4 "current" state of a speaker setup (slice model + acoustic settings). */
    private static final String ZIP_ENTRY_D4CURRENT = "d4current";
    /** Archive entry for the current optimised filter state of a speaker setup. */
    private static final String ZIP_ENTRY_OPTIMFILTERCURRENT = "optimfiltercurrent";

    @Inject
    private EventsService eventsService;

    @Inject
    private ProjectService projectService;

    @Inject
    private DialogFactoryService dialogFactoryService;

    @Inject
    private D3TasksManagerService managerService;

    @Inject
    private RendererManagerService rendererManagerService;

    @Inject
    private ModelUpdaterTaskService updaterTaskService;

    @Inject
    private LookupCachesUIService lookupCachesUIService;

    @Inject
    private SelectionUIService selectionUIService;

    /** D4 snapshot serializer used by the save/load pipeline for the sidecar files. */
    private final D4SnapshotSerializer d4SnapshotSerializer = new D4SnapshotSerializer();

    @Inject
    private TFMatrixService tfMatrixService;

    @Inject
    private StaleOptimisedFilterValidator staleOptimisedFilterValidator;

    @Inject
    private StaleSnapshotValidator staleSnapshotValidator;

    @Inject
    private SymmetryService symmetryService;

    @Inject
    private ProjectBackupService backupService;

    @Inject
    private UIModel uiModel;

    @Inject
    @Named("primaryStage")
    private Stage primaryStage;

    @Inject
    @Named("d3-home-path")
    private String d3HomePath;

    @Inject
    private D3AppConfig d3Config;

    @Inject
    private D3UserConfig userConfig;

    @Inject
    private ConfigWriterService configWriter;

    static BufferedInputStream openProjectEntry(ZipInputStream zipStream) throws IOException, PersistenceException {
        ZipEntry zipEntry;

        try {
            zipEntry = zipStream.getNextEntry();
        } catch (ZipException e) {
            // A ZipException while locating the first entry is reported as truncated project data
            // rather than a general read failure.
            throw PersistenceException.truncatedProjectData(e);
        }

        // The "project" entry must come first in the archive, because it is read before any
        // sidecar entry. The load pass looks up sidecars against snapshots and setups that only
        // exist once the project has been parsed.
        if ((zipEntry != null) && zipEntry.getName().equals(ZIP_ENTRY_PROJECT)) {
            return new BufferedInputStream(zipStream);
        }

        String found = (zipEntry == null) ? "the archive has no entries" : "the first entry is '" + zipEntry.getName() + "'";
        throw new PersistenceException("Invalid D3 project file format: '" + ZIP_ENTRY_PROJECT + "' entry expected, but " + found, null, "corrupted.data");
    }

    static PersistenceFormat detectFileFormat(InputStream inputStream) throws IOException, PersistenceException {
        PersistenceFormat ff;

        // Marks with room for 10 bytes and reads only 5, so reset() can always rewind to the
        // start. The stream must support mark/reset: a BufferedInputStream, as the load task
        // passes it.
        inputStream.mark(10);

        try {
            byte[] buffer = new byte[5];

            int bytesRead;

            try {
                bytesRead = inputStream.read(buffer);
            } catch (EOFException | ZipException e) {
                throw PersistenceException.truncatedProjectData(e);
            }

            // A single read may return fewer than 5 bytes even when more data follows. Any short
            // read is treated as YAML, the same as for a file whose first bytes are not "<?xml".
            if (bytesRead >= 5) {
                String start = new String(buffer, 0, 5, "UTF-8");

                if (start.equals("<?xml")) {
                    ff = PersistenceFormat.XML;

                    LOGGER.debug("Detected XML format (starts with '<?xml')");
                } else {
                    ff = PersistenceFormat.YAML;

                    LOGGER.debug("Detected YAML format (does not start with '<?xml')");
                }
            } else {
                ff = PersistenceFormat.YAML;

                LOGGER.debug("Detected YAML format (does not start with '<?xml')");
            }
        } finally {
            // Rewinds even when detection throws, so the parser that follows sees the stream from
            // its first byte.
            inputStream.reset();
        }

        return ff;
    }

    private void addToRecentProjects(File recentProjectFile, boolean forceRefresh) {

        LOGGER.trace(String.format("Updating list of recently opened projects. recentProjectFile=%s, forceRefresh=%s", recentProjectFile, forceRefresh));

        Map<File, LocalDateTime> updatedRecentProjects = new HashMap<>();

        FileLastAccessedData[] recentProjects = userConfig.recentProjects();

        if (recentProjects != null) {
            for (FileLastAccessedData recentFileAccessDetails : recentProjects) {
                updatedRecentProjects.put(recentFileAccessDetails.getFile(), recentFileAccessDetails.getLastAccessed());
            }
        }

        if (recentProjectFile != null) {
            // The map is keyed by File, so reopening a listed project updates its time instead of
            // adding a second entry. A null file (new project) keeps the list as is.
            updatedRecentProjects.put(recentProjectFile, LocalDateTime.now());
        }

        Set<FileLastAccessedData> updatedRecentProjectDetails = new HashSet<>();

        for (File recentlyAccessedFile : updatedRecentProjects.keySet()) {
            LocalDateTime lastAccessedDateTime = updatedRecentProjects.get(recentlyAccessedFile);

            FileLastAccessedData fileLastAccessedData = new FileLastAccessedData(recentlyAccessedFile, lastAccessedDateTime);

            updatedRecentProjectDetails.add(fileLastAccessedData);
        }

        if (forceRefresh) {
            LOGGER.trace(String.format("Updating list of recently opened projects - clearing existing menu items"));

            // Writing an empty list first makes the following write a change even when the
            // contents are equal. This forces a full rebuild of whatever shows the list.
            configWriter.setRecentProjects(new FileLastAccessedData[0]);
        }

        configWriter.setRecentProjects(updatedRecentProjectDetails.toArray(new FileLastAccessedData[0]));
    }

    public void removeFromRecentProjects(File recentProjectFile) {

        FileLastAccessedData[] recentProjects = userConfig.recentProjects();

        if (recentProjects == null) {
            return;
        }

        List<FileLastAccessedData> remaining = new ArrayList<>();

        for (FileLastAccessedData recentProject : recentProjects) {
            // Paths are compared in absolute form, so a relative and an absolute reference to the
            // same file both match. Symbolic links are not resolved.
            if (!recentProject.getFile().getAbsoluteFile().equals(recentProjectFile.getAbsoluteFile())) {
                remaining.add(recentProject);
            }
        }

        configWriter.setRecentProjects(remaining.toArray(new FileLastAccessedData[0]));
    }

    public DemoList loadDemoList() {
        // Demo file names in the list are relative to the demo library and are rewritten into full
        // paths below.
        String f = d3Config.getDemoLibraryPath() + File.separator + "demo-list.txt";

        LoaderOptions options = new LoaderOptions();
        Yaml yamlParser = new Yaml(new Constructor(DemoList.class, options));

        try (InputStream fileIo = new FileInputStream(new File(f))) {
            DemoList demoList = yamlParser.load(fileIo);

            for (Demo demo : demoList.getDemos()) {
                String newPath = d3Config.getDemoLibraryPath() + File.separator + demo.getFilename();

                demo.setFilename(newPath);
            }

            return demoList;
        } catch (IOException | YAMLException e) {
            LOGGER.error("Error reading demo list from '" + f + "'", e);

            return new DemoList();
        }
    }

    public void newProject() {
        // Passing null only rewrites the existing list, forcing a refresh without adding a file.
        addToRecentProjects(null, true);
    }

    public void loadProject() {
        File file = dialogFactoryService.showLoadFileChooseDialog(PersistenceFormat.XML);

        if (file != null) {
            // If the user cancels closing the open project, nothing is loaded.
            if (projectService.isProjectCreated() && !closeProject()) {
                return;
            }

            this.loadProject(file);
        }
    }

    public void loadProject(File file) {
        this.loadProject(file, new PersistenceParams());
    }

    public void loadProject(File file, PersistenceParams params) {
        CountlyLogger.logEvent(CountlyEventName.OPENING_PROJECT, "file", file.getName());

        InputStream stream;

        try {
            stream = new FileInputStream(file);
        } catch (IOException e) {
            LOGGER.warn("Failed to load project from file " + file.getAbsolutePath(), e);

            dialogFactoryService.showErrorDialog("Project loading failed, file may be corrupted or no longer exist.");

            return;
        }

        ProgressDelegate progressDelegate = dialogFactoryService.showProgressDialog(false);
        progressDelegate.publishMessage("Opening project...");
        progressDelegate.taskStarted();

        // Show the progress dialog first, then start the load once it is up.
        Platform.runLater(() -> {
            this.loadProjectProcedure(stream, params, progressDelegate);

            // This runs on the FX thread right after the load task has been handed over, so the
            // file is set on the project created for this load.
            projectService.getProject().setProjectFile(file);

            addToRecentProjects(file, true);
        });
    }

    public void loadProject(InputStream stream) {
        // Loading from a stream always replaces the open project, and does so only once it has
        // been closed.
        if (projectService.isProjectCreated() && !closeProject()) {
            return;
        }

        loadProjectProcedure(stream);
    }

    private void loadProjectProcedure(InputStream stream) {
        loadProjectProcedure(stream, new PersistenceParams());
    }

    private void loadProjectProcedure(InputStream stream, PersistenceParams params) {
        loadProjectProcedure(stream, params, null);
    }

    private void loadProjectProcedure(InputStream stream, PersistenceParams params, ProgressDelegate preAttachedDelegate) {
        // An import passes false here and keeps the open project; only a full load starts from a
        // fresh project and fires the loading event.
        if (params.isCreateNewProject()) {
            this.projectService.createNewProject();

            this.eventsService.invokeEvent(ProjectLoadingListener.class);
        }

        BkgTask<Void> loadTask = new BkgTask<>("load-project") {
            protected Void call() throws Exception {
                getContext().publishMessage("Preparing...");

                PersistenceParams params = (PersistenceParams) getParam("persistenceParams");

                // Always close the load streams, even when reading the archive fails.
                InputStream inputStream = null;
                ZipInputStream zipStream = null;

                try {
                    inputStream = new BufferedInputStream(stream);

                    // detect compressed project file
                    params.setCompressedFile(ZipFileUtils.isZipFile((BufferedInputStream) inputStream));

                    //extract the project file entry
                    if (params.isCompressedFile()) {
                        zipStream = new ZipInputStream(inputStream);

                        inputStream = openProjectEntry(zipStream);
                    }

                    PersistenceFormat format = detectFileFormat(inputStream);

                    LOGGER.debug("Detected persistence format: {}", format);

                    // load project
                    Map<String, Object> extraData = projectService.loadProject(inputStream, format, params, getContext());

                    // Camera presets are cleared on every load, including imports. They are then
                    // replaced only by presets found in the file's extra data.
                    uiModel.getCameraPresets().clear();

                    if (extraData != null) {
                        // The key "camera-presets" matches the one the save path puts into the
                        // additional data.
                        List<CameraPreset> cameraPresets = (List<CameraPreset>) extraData.get("camera-presets");

                        if (cameraPresets != null) {
                            uiModel.getCameraPresets().addAll(cameraPresets);
                        }
                    }

                    // extract content of compressed project file
                    if (params.isCompressedFile()) {
                        // Finishes the "project" entry so the following getNextEntry() starts at
                        // the first sidecar entry.
                        zipStream.closeEntry();

                        //create a new temp directory with the d3_ prefix in the system temp directory
                        Path tempDirPath = Files.createTempDirectory("d3_");
                        File d3TempDir = tempDirPath.toFile();

                        // and mark the directory for deletion on exit
                        d3TempDir.deleteOnExit();

                        ZipEntry zipEntry = zipStream.getNextEntry();

                        while (zipEntry != null) {
                            //create a temporary file to extract the data and mark it for deletion
                            File trgFile = new File(d3TempDir, zipEntry.getName());

                            // never extract an entry whose name points outside the temp directory
                            if (!trgFile.getCanonicalPath().startsWith(d3TempDir.getCanonicalPath() + File.separator)) {
                                LOGGER.warn("Skipping Zip entry '{}' that points outside the temp directory", zipEntry.getName());

                                // Skipping still advances to the next entry; without this the loop
                                // would test the same entry forever.
                                zipEntry = zipStream.getNextEntry();

                                continue;
                            }

                            // Marked before extraction, so a partially written file is also
                            // removed at exit.
                            trgFile.deleteOnExit();

                            //copy the stream of the zip entry to the newly created file using the stream copy logic from commons-io
                            try (OutputStream out = FileUtils.openOutputStream(trgFile)) {
                                IOUtils.copy(zipStream, out);
                            } catch (Throwable e) {
                                // The data of this entry is unreadable: stop extracting further entries
                                // and let the load complete with what was recovered.
                                LOGGER.error("Error reading Zip entry '{}' into temp file '{}' — stopping further associated-file extraction", zipEntry.getName(), trgFile.getAbsolutePath(), e);

                                FileUtils.deleteQuietly(trgFile);

                                // Returning null ends call() normally, so the task still reports
                                // success and succeeded() runs. Entries after the unreadable one
                                // are never extracted, and the finally block below still closes
                                // the streams.
                                return null;
                            }

                            // check if the zipEntry is associated to an AmpStack file; if yes, then update
                            // the corresponding slice snapshots of each speaker setups with the path to
                            // the newly created file so that its data can be loaded when required in the future
                            if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_AMPSTACK))) {
                                String fileName = zipEntry.getName();
                                // a speaker may be part of multiple speaker setups, so we should
                                // iterate through all speaker setups (even if it may not be optimal ...)
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .flatMap(setup -> setup.getSliceSnapshots().stream())
                                        .filter(snapshot -> (snapshot.getAmpStackExportFilePath() != null) &&
                                                                Paths.get(snapshot.getAmpStackExportFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .forEach(snapshot -> {
                                            snapshot.setAmpStackExportFilePath(trgFile.getAbsolutePath());

                                            LOGGER.debug("Updated AmpStack file path for snapshot '{}' to '{}'", snapshot.getName(), trgFile.getAbsolutePath());
                                        });

                                // check if the zipEntry is associated to a D3OptimExport file; if yes, then update
                                // the corresponding slice snapshots of each speaker setups with the path to
                                // the newly created file so that its data can be loaded when required in the future
                            } else if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_D3OPTIMEXPORT))) {
                                String fileName = zipEntry.getName();
                                // a speaker may be part of multiple speaker setups, so we should
                                // iterate through all speaker setups (even if it may not be optimal ...)
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .flatMap(setup -> setup.getSliceSnapshots().stream())
                                        .filter(snapshot -> (snapshot.getD3OptimExportFilePath() != null) &&
                                                                Paths.get(snapshot.getD3OptimExportFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .forEach(snapshot -> {
                                            snapshot.setD3OptimExportFilePath(trgFile.getAbsolutePath());

                                            LOGGER.debug("Updated D3OptimExport file path for snapshot '{}' to '{}'", snapshot.getName(), trgFile.getAbsolutePath());
                                        });

                                // check if the zipEntry is associated to an OptimFilterContainer file; if yes,
                                // re-attach it to the matching slice snapshots by file name, like the
                                // ampstack / d3optimexport entries above
                            } else if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_OPTIMFILTERCONTAINER))) {
                                String fileName = zipEntry.getName();
                                // Matching works the same way as for the ampstack and
                                // d3optimexport entries. Snapshots whose filters path is null are
                                // never touched.
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .flatMap(setup -> setup.getSliceSnapshots().stream())
                                        .filter(snapshot -> (snapshot.getSliceSnapshotFiltersFilePath() != null) &&
                                                                Paths.get(snapshot.getSliceSnapshotFiltersFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .forEach(snapshot -> {
                                            snapshot.setSliceSnapshotFiltersFilePath(trgFile.getAbsolutePath());

                                            LOGGER.debug("Updated OptimFilterContainer file path for snapshot '{}' to '{}'", snapshot.getName(), trgFile.getAbsolutePath());
                                        });

                            // check if the zipEntry is associated to a D4 snapshot XML file;
                            // if yes, deserialize it and apply it to the matching slice snapshots
                            } else if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_D4SNAPSHOT))) {
                                String fileName = zipEntry.getName();
                                // The path is redirected before deserialisation. If the XML cannot
                                // be read, the snapshot still points to the extracted file and the
                                // error is only logged, so one bad sidecar does not fail the whole
                                // load.
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .flatMap(setup -> setup.getSliceSnapshots().stream())
                                        .filter(snapshot -> (snapshot.getSliceSnapshotFilePath() != null) &&
                                                                Paths.get(snapshot.getSliceSnapshotFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .forEach(snapshot -> {
                                            snapshot.setSliceSnapshotFilePath(trgFile.getAbsolutePath());

                                            try {
                                                String xml = java.nio.file.Files.readString(trgFile.toPath());
                                                D4SnapshotFileType dto = d4SnapshotSerializer.deserialize(xml);
                                                d4SnapshotSerializer.applyToSnapshot(dto, snapshot);

                                                LOGGER.debug("Loaded D4 snapshot for '{}': geom={}, acoustic={}",
                                                    snapshot.getName(),
                                                    dto.getSliceModel() != null,
                                                    dto.getAcoustic() != null);
                                            } catch (Exception e) {
                                                LOGGER.error("Failed to deserialize D4 snapshot for '{}'",
                                                    snapshot.getName(), e);
                                            }
                                        });

                            // check if the zipEntry is associated to a D4 "current" state XML
                            // (slice model + acoustic settings for the speaker setup's last state);
                            // store it in the setup's persisted D4 slice model
                            } else if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_D4CURRENT))) {
                                String fileName = zipEntry.getName();
                                // Matched per setup, not per snapshot: this is the setup's current
                                // slice state.
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .filter(setup -> (setup.getCurSliceFilePath() != null) &&
                                                                Paths.get(setup.getCurSliceFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .forEach(setup -> {
                                            setup.setCurSliceFilePath(trgFile.getAbsolutePath());

                                            try {
                                                String xml = java.nio.file.Files.readString(trgFile.toPath());
                                                D4SnapshotFileType dto = d4SnapshotSerializer.deserialize(xml);
                                                Acoustic2DModel acoustic = d4SnapshotSerializer.toAcoustic2D(dto);
                                                D4SliceModel geom = d4SnapshotSerializer.toSliceModel(dto);

                                                // If no slice model is decoded, the acoustic
                                                // settings are dropped too, because they are stored
                                                // on the slice model.
                                                if (geom != null) {
                                                    if (acoustic != null) {
                                                        geom.setAcoustic2D(acoustic);
                                                    }
                                                    setup.setPersistedD4SliceModel(geom);

                                                    LOGGER.debug("Loaded D4 current state for setup '{}'", setup.getName());
                                                }
                                            } catch (Exception e) {
                                                LOGGER.error("Failed to deserialize D4 current state for setup '{}'", setup.getName(), e);
                                            }
                                        });

                            // check if the zipEntry is associated to an OptimFilterCurrent file
                            // holding the current optimised filter state of a (non-mirror) speaker
                            // setup; restore the filter container, source/element maps and EQ FIR
                            // onto the setup
                            } else if ((zipEntry.getExtra() != null) && (zipEntry.getExtra().length > 0) && (new String(zipEntry.getExtra()).equals(ZIP_ENTRY_OPTIMFILTERCURRENT))) {
                                String fileName = zipEntry.getName();
                                projectService.getProject().getSoundSystem().getSpeakerSetups().stream()
                                        .filter(setup -> (setup.getCurSliceFiltersFilePath() != null) &&
                                                                Paths.get(setup.getCurSliceFiltersFilePath()).getFileName().toString().equalsIgnoreCase(fileName))
                                        .filter(setup -> !symmetryService.isMirror(setup))
                                        .forEach(setup -> {
                                            setup.setCurSliceFiltersFilePath(trgFile.getAbsolutePath());

                                            try {
                                                String xml = java.nio.file.Files.readString(trgFile.toPath());
                                                OptimFilterCurrentFileType dto = d4SnapshotSerializer.deserializeOptimFilterCurrent(xml);

                                                // Each part is applied only when present, so a
                                                // partial file leaves the setup's other optimised
                                                // filter values unchanged.
                                                if (dto.getOptimFilterContainerXml() != null) {
                                                    setup.setOptimFilterContainerXml(dto.getOptimFilterContainerXml());
                                                }
                                                if (dto.getSourceToFilterSetMap() != null) {
                                                    setup.setOptimSourceToFilterSetMap(dto.getSourceToFilterSetMap().getItem().toArray(new String[0]));
                                                }
                                                if (dto.getElemGroupMap() != null) {
                                                    int[] elemGroupArr = dto.getElemGroupMap().getItem().stream().mapToInt(Integer::intValue).toArray();
                                                    setup.setElemGroupMap(elemGroupArr);
                                                }
                                                double[][] sliceEqFIR = D4SnapshotSerializer.decodeSliceEqFIR(dto);

                                                if (sliceEqFIR != null) {
                                                    setup.setSliceEqFIR(sliceEqFIR);
                                                }

                                                LOGGER.debug("Loaded optimFilterCurrent for setup '{}' (EQ FIR restored={})", setup.getName(), sliceEqFIR != null);
                                            } catch (Exception e) {
                                                LOGGER.error("Failed to deserialize optimFilterCurrent for setup '{}'", setup.getName(), e);
                                            }
                                        });
                            } else {
                                // otherwise, the zipEntry is an associated .mat file; hence we should store the link
                                // between .mat file name and the newly created temporary file in the
                                // MatFileMap of the project so that its data can be loaded after the procedure
                                // of loading the project's content has ended
                                projectService.getProject().getMatFileMap().put(zipEntry.getName(), trgFile);
                            }

                            zipEntry = zipStream.getNextEntry();
                        } // end: while zipEntry
                    } // end: if isCompressedFile
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        LOGGER.warn("Cannot close project load input stream", e);
                    }
                }

                return null;
            }

            protected void succeeded() {
                super.succeeded();

                PersistenceParams params = (PersistenceParams) getParam("persistenceParams");

                // Both clean-up steps depend on the extracted sidecars, so they run only for
                // compressed files. The mat-file map and snapshot paths are final only once the
                // load pass has ended.
                if (params.isCompressedFile()) {
                    demoteSetupsWithMissingMatData();
                    removeIncompleteSliceSnapshots("opening");
                }

                if (!Strings.isNullOrEmpty(params.getInvalidSpeakerNames())) {
                    Optional<ButtonType> type = dialogFactoryService.showErrorDialogWithConfirmation("The following loudspeakers cannot be loaded",
                            null,
                            List.of(params.getInvalidSpeakerNames().split("\n")),
                            "Open project without the invalid loudspeakers?");

                    // Only an explicit answer other than YES closes the project. Dismissing the
                    // dialog with no button keeps the project open without the invalid
                    // loudspeakers.
                    if (type.isPresent() && (type.get() != ButtonType.YES)) {
                        projectService.closeProject();

                        return;
                    }
                }

                // These steps run only when a whole project was loaded. An import into the open
                // project skips validation, the loaded event, snapshot recall and the camera
                // reset, and only reports library repairs.
                if (params.isCreateNewProject()) {
                    // Reconcile the loaded setups with the current loudspeaker library and
                    // report any changes to the user.
                    SoundSystem soundSystem = projectService.getProject().getSoundSystem();

                    MigrationReport migrationReport = new MigrationReport();
                    // Repairs made during the load itself are reported alongside the others.
                    migrationReport.addLibraryReplacements(params.getLibraryRepairs());

                    staleSnapshotValidator.validateAndDiscard(soundSystem, migrationReport);

                    // Optimised filters are only validated for files older than version 1.2.
                    String loadedVersion = projectService.getProject().getLoadedFileVersion();

                    // Files at version 1.2 or newer skip the optimised filter repair.
                    if (ProjectVersion.isOlderThan(loadedVersion, "1.2")) {
                        staleOptimisedFilterValidator.validateAndRepair(soundSystem, migrationReport);
                    }

                    if (migrationReport.hasChanges()) {
                        LOGGER.info("Project updated for the new speaker library:\n{}", migrationReport.toUserMessage());

                        dialogFactoryService.showInfoDialogWithLists(
                                "Project updated for the new speaker library",
                                migrationReport.toSections(),
                                migrationReport.closingNote());
                    }

                    // The loaded event fires after validation, so listeners see the repaired sound
                    // system.
                    eventsService.invokeEvent(ProjectLoadedListener.class);

                    // Runs after the loaded event, so symmetry groups are already set up when sync
                    // listeners are attached.
                    autoRecallActiveSnapshots();

                    uiModel.getMainViewerModel().setViewPoint(ViewPoint.ISO1);

                    rendererManagerService.refreshRenderers();
                } else {
                    if (!params.getLibraryRepairs().isEmpty()) {
                        MigrationReport importReport = new MigrationReport();

                        importReport.addLibraryReplacements(params.getLibraryRepairs());

                        LOGGER.info("Imported loudspeakers updated for the new speaker library:\n{}", importReport.toUserMessage());

                        dialogFactoryService.showInfoDialogWithLists(
                                "Imported loudspeakers updated for the new speaker library",
                                importReport.toSections(),
                                importReport.closingNote());
                    }
                }

                String message = String.format("Project ready");

                getContext().publishMessage(message);
            }

            protected void onFailed(Throwable exception) {
                LOGGER.warn("Failed to load project from stream!", exception);

                if (getException() instanceof PersistenceException) {
                    PersistenceException ex = (PersistenceException) getException();

                    // The project file is read before closeProject() because the retry needs it.
                    // The retry reuses the same params with loudspeaker and symmetry processing
                    // turned off. If the user declines, the project stays closed.
                    if (ex.getErrorType().equals("corrupted.loudspeaker.data")) {
                        Optional<ButtonType> type = dialogFactoryService.showErrorDialogWithConfirmation("Project loading failed!", "Invalid sound system settings found. \nOpen project without sound system?");

                        File file = projectService.getProject().getProjectFile();

                        projectService.closeProject();

                        if (type.isPresent() && (type.get() == ButtonType.YES)) {
                            PersistenceParams params = (PersistenceParams) getParam("persistenceParams");
                            params.setProcessLoudspeakerData(false);
                            params.setProcessSymmetryData(false);

                            loadProject(file, params);
                        }

                        return;
                    }
                }

                // Report the cause of the failure back to the user.
                StringBuilder detail;

                // IOExceptions always show their message. Other failures show it only for the
                // generic "corrupted.data" type, which is the type openProjectEntry uses for a
                // missing "project" entry.
                if (getException() instanceof IOException) {
                    detail = new StringBuilder("The project file could not be read.");

                    appendReportedError(detail, getException().getMessage());
                } else {
                    detail = new StringBuilder("File may be corrupted or incompatible with current D3 version.");

                    // Only a generic corrupted-data error gets its message appended.
                    if ((getException() instanceof PersistenceException)
                            && "corrupted.data".equals(
                                    ((PersistenceException) getException()).getErrorType())) {
                        appendReportedError(detail, getException().getMessage());
                    }
                }

                dialogFactoryService.showErrorDialog("Project loading failed!", detail.toString());

                projectService.closeProject();
            }
        };

        loadTask.addParam("persistenceParams", params);

        // Reuses the dialog already shown by loadProject(File), so a second progress indicator is
        // not created.
        if (preAttachedDelegate != null) {
            loadTask.setProgressDelegate(preAttachedDelegate);
        }

        managerService.executeTask(loadTask, ProgressBarType.MODAL_DIALOG, false);
    }

    /**
     * Appends the reported error {@code message} to {@code detail} as a short list item.
     * Skipped when {@code message} is null or blank.
     */
    private static void appendReportedError(StringBuilder detail, String message) {
        if ((message == null) || message.isBlank()) {
            return;
        }

        detail.append("\n\n")
              .append("The following error was reported:")
              .append("\n")
              .append("- ")
              .append(message);
    }

    /**
     * Demotes any imported-from-D2 speaker setup whose {@code .mat} data did not load, so it falls
     * back to the default transfer function.
     */
    private void demoteSetupsWithMissingMatData() {
        Project project = projectService.getProject();

        if ((project == null) || (project.getSoundSystem() == null)) {
            return;
        }

        Map<String, File> matFileMap = project.getMatFileMap();

        for (SpeakerSetup setup : project.getSoundSystem().getSpeakerSetups()) {
            if (!setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2)) {
                continue;
            }

            String matName = setup.getMatFile();
            File matFile = (matName != null) ? matFileMap.get(matName) : null;

            // A setup keeps its D2 flag only if its .mat file was extracted and still exists on
            // disk.
            if ((matFile != null) && matFile.exists()) {
                continue;
            }

            LOGGER.warn("[D2-MAT] Speaker setup '{}' (id={}) is flagged IMPORTED_FROM_D2 but its .mat data ('{}') could not be loaded — clearing the D2 import flag so the array uses the default transfer function.", setup.getName(), setup.getId(), matName);

            setup.getSpeakerFlags().remove(SpeakerFlag.IMPORTED_FROM_D2);
            setup.setMatFile(null);
            setup.setMatFileIndex(0);
            // Clearing the TF matrix together with the dirty notification makes the setup rebuild
            // with the default transfer function.
            setup.setTfMatrix(null);

            if (matName != null) {
                // The stale name is removed so the save path does not look the file up again.
                matFileMap.remove(matName);
            }

            setup.invokeTfMatrixDirty();
        }
    }

    /**
     * Removes every slice snapshot whose saved data files are absent ("incomplete" — see
     * {@link SliceSnapshotFileIntegrity}), so it can no longer be recalled against missing data.
     * An active snapshot name that referenced a removed snapshot is cleared, and a single notice
     * lists all removals. {@code phase} is a participle ("opening" / "saving") used in the log
     * line and the notice.
     */
    private void removeIncompleteSliceSnapshots(String phase) {
        Project project = projectService.getProject();

        if ((project == null) || (project.getSoundSystem() == null)) {
            return;
        }

        List<String> removed = new ArrayList<>();

        for (SpeakerSetup setup : project.getSoundSystem().getSpeakerSetups()) {
            // The incomplete snapshots are collected first, because the setup's snapshot list is
            // changed inside the loop.
            List<SliceSnapshot> incomplete = setup.getSliceSnapshots().stream()
                    .filter(SliceSnapshotFileIntegrity::isIncomplete)
                    .toList();

            for (SliceSnapshot snapshot : incomplete) {
                List<String> missing = SliceSnapshotFileIntegrity.missingCoreFiles(snapshot);

                LOGGER.warn("[SNAPSHOT-INTEGRITY] Removing incomplete slice snapshot '{}' on setup '{}' while {} the project — missing core data: {}",
                        snapshot.getName(), setup.getName(), phase, missing);

                // The active name is cleared only when it matches the removed snapshot exactly; a
                // null name never matches.
                if ((snapshot.getName() != null) && snapshot.getName().equals(setup.getActiveSnapshotName())) {
                    setup.setActiveSnapshotName(null);
                }

                setup.removeSliceSnapshot(snapshot);

                removed.add(setup.getName() + " – " + snapshot.getName() + " (missing " + String.join(", ", missing) + ")");
            }
        }

        // One notice is shown for all removals. Nothing is shown when every snapshot is complete.
        if (!removed.isEmpty()) {
            DialogUtils.showAlert(Alert.AlertType.WARNING, "Incomplete slice snapshots removed",
                    "The following slice snapshot(s) were removed while " + phase
                            + " the project because their saved data could not be found and they can no longer be recalled:\n\n  • "
                            + String.join("\n  • ", removed));
        }
    }

    private void autoRecallActiveSnapshots() {
        LOGGER.info("[CACHE] autoRecallActiveSnapshots called - processing {} setups",
                projectService.getProject().getSoundSystem().getSpeakerSetups().size());

        // Attach the active-snapshot sync listeners for the symmetry groups that already
        // exist in the loaded project.
        symmetryService.attachActiveSnapshotSyncListenersForExistingGroups();

        for (SpeakerSetup setup : projectService.getProject().getSoundSystem().getSpeakerSetups()) {
            // Mirrors are skipped: their TF comes from their master.
            if (symmetryService.isMirror(setup)) {
                continue;
            }

            // Only setups that received an optimFilterContainer XML from the optimFilterCurrent
            // sidecar are restored. The others keep the default TF matrix.
            if (setup.getOptimFilterContainerXml() != null) {
                LOGGER.info("[CACHE] Using optimFilterCurrent for setup '{}'", setup.getName());

                tfMatrixService.restoreFromOptimFilterCurrent(setup);

                continue;
            }

            LOGGER.info("[CACHE] No optimFilterCurrent for setup '{}', default TF matrix will be used", setup.getName());
        }

        // This second pass only logs; mirrors are handled through their master.
        for (SpeakerSetup setup : projectService.getProject().getSoundSystem().getSpeakerSetups()) {
            if (symmetryService.isMirror(setup)) {
                LOGGER.info("[CACHE] Skipping mirror '{}' - TF propagated from master '{}'",
                        setup.getName(), symmetryService.getMaster(setup).getName());
            }
        }
    }

    public boolean saveProject() {
        // Ignore a second save request while one is still running.
        if (managerService.isRunning("save-project")) {
            LOGGER.info("Save already in progress; ignoring this request.");

            // Returns true, so a caller such as closeProjectInternal carries on as if this request
            // had saved.
            return true;
        }

        Project project = projectService.getProject();

        File targetFile = project.getProjectFile();

        if (targetFile == null) {
            // A project with no file yet behaves like "Save As", including cancellation returning
            // false.
            return saveProjectAs();
        }

        PersistenceParams params = new PersistenceParams();
        params.setCompressedFile(d3Config.isProjectFileCompressed());

        // Returns as soon as the save task is queued. The returned file may have gained an
        // extension, and the project adopts that name before the write completes.
        File finalFile = saveProjectIntoD3File("save-project", targetFile, PersistenceFormat.XML, params, true);

        project.setProjectFile(finalFile);

        return true;
    }

    public boolean saveProjectAs() {
        File targetFile = dialogFactoryService.showSaveFileChooseDialog(PersistenceFormat.XML);

        // User cancelled the save dialog: report failure so a caller chaining this
        // (e.g. the "save changes before closing?" prompt) does not proceed as if saved.
        if (targetFile == null) {
            // Cancelling returns false so a chained close stops.
            return false;
        }

        PersistenceParams params = new PersistenceParams();
        params.setCompressedFile(d3Config.isProjectFileCompressed());

        File finalFile = saveProjectIntoD3File("save-as-project", targetFile, PersistenceFormat.XML, params, true);

        Project project = projectService.getProject();
        project.setProjectFile(finalFile);

        // Only "Save As" adds the file to the recent list; a plain save keeps the list as is.
        addToRecentProjects(finalFile, true);

        return true;
    }

    /**
     * Ensures {@link #closeProject()} runs at most once at a time; a second request that arrives
     * while a close is still in progress is ignored.
     */
    private static final AtomicBoolean closeInProgress = new AtomicBoolean();

    /**
     * Closes the open project. Re-entry is guarded (see {@link #closeInProgress}) so repeated
     * close triggers cannot stack up; the actual teardown is in {@link #closeProjectInternal()}.
     */
    public boolean closeProject() {
        // compareAndSet lets exactly one caller in; others get false, the same result as a
        // cancelled close.
        if (!closeInProgress.compareAndSet(false, true)) {
            LOGGER.info("A project close is already in progress; ignoring this request.");

            return false;
        }

        try {
            return closeProjectInternal();
        } finally {
            // Reset in finally, so an exception during teardown does not block every later close.
            closeInProgress.set(false);
        }
    }

    private boolean closeProjectInternal() {
        if (projectService.isProjectCreated()) {
            // Move the focus to the main scene's root before tearing the project down.
            Scene scene = primaryStage.getScene();

            if (scene != null && scene.getRoot() != null) {
                // Focus is moved to the root so that the field being edited is left before the
                // model is cleared.
                scene.getRoot().requestFocus();
            }

            boolean saveChosen = false;

            if (uiModel.getIndicators().isProjectDirty()) {
                var userResponse = dialogFactoryService.showCloseProjectDialog();

                // CANCEL keeps the project open. A dismissed dialog or a "No" answer falls through
                // and closes without saving.
                if (userResponse.isPresent() && (userResponse.get() == ButtonType.CANCEL)) {
                    return false;
                }

                // Closing is aborted when the save itself reports false, as when "Save As" is
                // cancelled, or when the save it started fails (see below).
                saveChosen = userResponse.isPresent() && userResponse.get().getButtonData().equals(ButtonBar.ButtonData.YES);
                if (saveChosen && !saveProject()) {
                    return false;
                }
            }

            // Running tasks are cancelled before the project is closed, so none of them works on a
            // project that is being torn down. This also waits for the save started above, which
            // ignores the cancel request.
            managerService.cancelAllTasks();

            // A failed save leaves the project dirty; it stays open so its changes are not lost.
            if (saveChosen && uiModel.getIndicators().isProjectDirty()) {
                return false;
            }

            updaterTaskService.cancelAllTasks();

            projectService.closeProject();

            lookupCachesUIService.clearCaches();

            selectionUIService.selectNone();

            // The UI model is cleared last, after the caches and the selection that refer to it.
            uiModel.clear();
        }

        // Returns true when no project is open, so callers may go ahead with loading.
        return true;
    }

    public void importSpeakers() {
        File file = dialogFactoryService.showLoadFileChooseDialog(PersistenceFormat.XML);

        if (file != null) {
            try {
                InputStream stream = new FileInputStream(file);

                PersistenceParams params = new PersistenceParams();
                // Importing reads only loudspeakers into the open project, without venue or
                // symmetry data and without creating a new project.
                params.setProcessVenueData(false);
                params.setProcessSymmetryData(false);
                params.setCreateNewProject(false);

                this.loadProjectProcedure(stream, params);
            } catch (IOException e) {
                LOGGER.error("Failed to load project from file " + file.getAbsolutePath(), e);

                dialogFactoryService.showErrorDialog("Project loading failed, file may be corrupted!");
            }
        }
    }

    public void exportProject(PersistenceFormat format) {
        File targetFile = dialogFactoryService.showSaveFileChooseDialog(format);

        if (targetFile == null) {
            return;
        }

        exportProject(targetFile, format);
    }

    public void exportProject(File targetFile, PersistenceFormat format) {
        // Exports are never compressed and make no backup. Snapshot clean-up is also skipped,
        // because new PersistenceParams leaves compression off.
        saveProjectIntoD3File("export-project", targetFile, format, new PersistenceParams(), false);
    }

    private File saveProjectIntoD3File(String taskName, File file, PersistenceFormat targetFormat, PersistenceParams params, boolean backupBeforeOverwrite) {
        File targetFile = file;

        // The target format's extension is added when missing, so "stage" becomes
        // "stage.<extension>". The returned file therefore may differ from the one passed in.
        if (!FilenameUtils.isExtension(file.getAbsolutePath(), targetFormat.getFileExtension())) {
            targetFile = new File(targetFile.getAbsolutePath() + "." + targetFormat.getFileExtension());
        }

        HashMap<String, Object> additionalData = new HashMap<>();
        // Camera presets travel in the additional data under "camera-presets", which is the key
        // the load path reads back.
        additionalData.put("camera-presets", uiModel.getCameraPresets());

        // Drop slice snapshots whose saved data files are missing before writing a compressed archive.
        if (params.isCompressedFile()) {
            // Runs on the calling thread before the task starts, so the removal notice appears
            // before the write and incomplete snapshots are never archived.
            removeIncompleteSliceSnapshots("saving");
        }

        BkgTask<Void> task = new BkgTask<>(taskName) {
            @Override
            protected void succeeded() {
                super.succeeded();

                // Only a save (the one path that backs up the file it overwrites) marks the
                // project saved; an export writes a copy and leaves the saved state as it was.
                String done = backupBeforeOverwrite ? "saved" : "exported";
                if (backupBeforeOverwrite) {
                    eventsService.invokeEvent(ProjectSavedListener.class);
                }

                File targetFile = (File) getParam("targetFile");

                LOGGER.info("Project {} successfully into {}", done, targetFile.getAbsolutePath());

                String message = String.format("Project %s into %s", done, targetFile.getAbsolutePath());

                getContext().publishMessage(message);
            }

            protected void onFailed(Throwable exception) {
                File targetFile = (File) getParam("targetFile");

                // The message says the previous version is unchanged because a failure anywhere
                // before the move leaves the target file as it was.
                LOGGER.warn("Project saving failed into file {}; the previous version is unchanged.", targetFile.getAbsolutePath(), exception);

                // IO failures get a plain message that suggests another folder. Anything else
                // shows the full exception dialog. Either is shown once this event is done, since a
                // close waiting for this save would otherwise leave the dialog blank.
                if (exception instanceof IOException) {
                    StringBuilder detail = new StringBuilder("The project file could not be saved to ")
                            .append(targetFile.getParent())
                            .append(".\nTry saving it to a different folder.");

                    appendReportedError(detail, exception.getMessage());

                    Platform.runLater(() -> dialogFactoryService.showErrorDialog("Project saving failed!", detail.toString()));
                } else {
                    Platform.runLater(() -> dialogFactoryService.showExceptionDialog(exception));
                }
            }

            @Override
            protected Void call() throws Exception {
                File targetFile = (File) getParam("targetFile");
                PersistenceParams params = (PersistenceParams) getParam("persistenceParams");

                // Stage this save in a temp file and move it over the previous file only once it is
                // complete, so a failure mid-save leaves the previous file intact.
                File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");

                boolean movedIntoPlace = false;

                OutputStream stream = null;

                try {
                    stream = new FileOutputStream(tempFile);

                    // check if compressed file
                    if (params.isCompressedFile()) {
                        stream = new ZipOutputStream(stream);
                    }

                    if (params.isCompressedFile()) {
                        ZipEntry zipEntry = new ZipEntry(ZIP_ENTRY_PROJECT);
                        // The project entry is the first written and is also tagged in its extra
                        // field. The load path requires it to be the first entry.
                        zipEntry.setExtra(ZIP_ENTRY_PROJECT.getBytes());

                        ((ZipOutputStream) stream).putNextEntry(zipEntry);
                    }

                    projectService.saveProject(stream, targetFormat, additionalData, params, getContext());

                    // add any associated *.mat file into the compressed project file
                    if (params.isCompressedFile() && params.isProcessLoudspeakerData()) {
                        ZipOutputStream zipStream = (ZipOutputStream) stream;
                        // iterate through imported speaker setups and copy the .mat file content into the zip file
                        List<SpeakerSetup> setupList = projectService.getProject().getSoundSystem().getSpeakerSetups();
                        Map<String, File> zippedMatFiles = new HashMap<>();

                        for (SpeakerSetup setup : setupList) {
                            if (!setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2)
                                    || (setup.getMatFile() == null)) {
                                continue;
                            }

                            // setup has been imported from the previous version of D3 and is linked to a .mat file; look up the temporary file holding its data
                            File matFile = projectService.getProject()
                                                                               .getMatFileMap()
                                                                               .get(setup.getMatFile());

                            if (matFile.exists()) {
                                // Deduplication is by .mat name, which is also the key the load
                                // path uses in the mat-file map.
                                if (!zippedMatFiles.containsKey(setup.getMatFile())) {
                                    ZipEntry zipEntry = new ZipEntry(setup.getMatFile());
                                    zipEntry.setExtra(ZIP_ENTRY_D2_MAT.getBytes());

                                    zipStream.putNextEntry(zipEntry);
                                    FileUtils.copyFile(matFile, zipStream);
                                    zipStream.closeEntry();

                                    zippedMatFiles.put(setup.getMatFile(), matFile);
                                }
                            } else {
                                throw new PersistenceException("Temporary *.mat file '" + matFile.getAbsolutePath() + "' does not exist!");
                            }
                        }
                    }

                    // if compressed file, add any associated per-snapshot export file
                    // (amp stack / d3 optim export / optim-filter container) into the archive.
                    // Each kind is deduplicated by file name in its own set.
                    if (params.isCompressedFile() && params.isProcessSliceSnapshotFiles()) {
                        // Each kind is deduplicated by bare file name, so two different files with
                        // the same name are stored once. On load, every snapshot whose path ends
                        // in that name is pointed at the single extracted copy.
                        Set<String> savedAmpStackFiles = new HashSet<>();
                        Set<String> savedD3OptimExportFiles = new HashSet<>();
                        Set<String> savedOptimFilterContainerFiles = new HashSet<>();

                        ZipOutputStream zipStream = (ZipOutputStream) stream;
                        List<SpeakerSetup> setupList = projectService.getProject().getSoundSystem().getSpeakerSetups();

                        for (SpeakerSetup setup : setupList) {
                            for (SliceSnapshot sliceSnapshot : setup.getSliceSnapshots()) {
                                // add the export file containing the amp stack settings into the project archive
                                String ampStackExportFilePath = sliceSnapshot.getAmpStackExportFilePath();

                                if (ampStackExportFilePath != null && !ampStackExportFilePath.isEmpty()) {
                                    File ampStackFile = new File(ampStackExportFilePath);

                                    // An amp-stack file that no longer exists is skipped without a
                                    // warning, unlike the D3 optim export and D4 snapshot files
                                    // below.
                                    if (ampStackFile.exists() && !savedAmpStackFiles.contains(ampStackFile.getName())) {
                                        ZipEntry zipEntry = new ZipEntry(ampStackFile.getName());
                                        zipEntry.setExtra(ZIP_ENTRY_AMPSTACK.getBytes());

                                        zipStream.putNextEntry(zipEntry);
                                        FileUtils.copyFile(ampStackFile, zipStream);
                                        zipStream.closeEntry();

                                        savedAmpStackFiles.add(ampStackFile.getName());
                                    }
                                }

                                // add the export file containing the D3 optim export data into the project archive
                                String d3OptimExportFilePath = sliceSnapshot.getD3OptimExportFilePath();

                                if (d3OptimExportFilePath != null && !d3OptimExportFilePath.isEmpty()) {
                                    File d3OptimExportFile = new File(d3OptimExportFilePath);

                                    if (!d3OptimExportFile.exists()) {
                                        // Stale link: skip it with a warning.
                                        LOGGER.warn("D3OptimExport file '{}' does not exist for snapshot '{}' — skipping",
                                                    d3OptimExportFile.getAbsolutePath(), sliceSnapshot.getName());
                                    } else if (!savedD3OptimExportFiles.contains(d3OptimExportFile.getName())) {
                                        ZipEntry zipEntry = new ZipEntry(d3OptimExportFile.getName());
                                        zipEntry.setExtra(ZIP_ENTRY_D3OPTIMEXPORT.getBytes());

                                        zipStream.putNextEntry(zipEntry);
                                        FileUtils.copyFile(d3OptimExportFile, zipStream);
                                        zipStream.closeEntry();

                                        savedD3OptimExportFiles.add(d3OptimExportFile.getName());
                                    }
                                }

                                // add the OptimFilterContainer file into the project archive; it is
                                // re-attached to the matching snapshot on load by file name
                                String sliceSnapshotFiltersFilePath = sliceSnapshot.getSliceSnapshotFiltersFilePath();

                                if (sliceSnapshotFiltersFilePath != null && !sliceSnapshotFiltersFilePath.isEmpty()) {
                                    File optimFilterContainerFile = new File(sliceSnapshotFiltersFilePath);

                                    if (optimFilterContainerFile.exists() && !savedOptimFilterContainerFiles.contains(optimFilterContainerFile.getName())) {
                                        ZipEntry zipEntry = new ZipEntry(optimFilterContainerFile.getName());
                                        zipEntry.setExtra(ZIP_ENTRY_OPTIMFILTERCONTAINER.getBytes());

                                        zipStream.putNextEntry(zipEntry);
                                        FileUtils.copyFile(optimFilterContainerFile, zipStream);
                                        zipStream.closeEntry();

                                        savedOptimFilterContainerFiles.add(optimFilterContainerFile.getName());
                                    }
                                }
                            }
                        }
                    }

                    // if compressed file, add any associated D4 snapshot XML sidecar files
                    // (slice model + acoustic settings) into the project archive. The ZIP entry
                    // extra byte array is set to ZIP_ENTRY_D4SNAPSHOT so the load path can
                    // distinguish these from the other entries.
                    if (params.isCompressedFile() && params.isProcessSliceSnapshotFiles()) {
                        Set<String> savedD4SnapshotFiles = new HashSet<>();

                        ZipOutputStream d4SnapZipStream = (ZipOutputStream) stream;
                        List<SpeakerSetup> setupList = projectService.getProject().getSoundSystem().getSpeakerSetups();

                        for (SpeakerSetup setup : setupList) {
                            for (SliceSnapshot sliceSnapshot : setup.getSliceSnapshots()) {
                                String sliceSnapshotFilePath = sliceSnapshot.getSliceSnapshotFilePath();

                                if (sliceSnapshotFilePath != null && !sliceSnapshotFilePath.isEmpty()) {
                                    File d4File = new File(sliceSnapshotFilePath);

                                    if (!d4File.exists()) {
                                        // Stale link: skip it with a warning.
                                        LOGGER.warn("D4 snapshot file '{}' does not exist for snapshot '{}' — skipping",
                                                    d4File.getAbsolutePath(), sliceSnapshot.getName());
                                    } else if (!savedD4SnapshotFiles.contains(d4File.getName())) {
                                        ZipEntry zipEntry = new ZipEntry(d4File.getName());
                                        zipEntry.setExtra(ZIP_ENTRY_D4SNAPSHOT.getBytes());

                                        d4SnapZipStream.putNextEntry(zipEntry);
                                        FileUtils.copyFile(d4File, d4SnapZipStream);
                                        d4SnapZipStream.closeEntry();

                                        savedD4SnapshotFiles.add(d4File.getName());
                                    }
                                }
                            }
                        }
                    }

                    // if compressed file, add per-setup "current" state XML sidecars (slice model +
                    // acoustic settings). These are written with a distinct ZIP entry type so the
                    // load path can restore the current slice state on project open.
                    if (params.isCompressedFile()) {
                        Set<String> savedD4CurrentFiles = new HashSet<>();

                        ZipOutputStream d4CurZipStream = (ZipOutputStream) stream;
                        List<SpeakerSetup> setupList = projectService.getProject().getSoundSystem().getSpeakerSetups();

                        for (SpeakerSetup setup : setupList) {
                            String curSliceFilePath = setup.getCurSliceFilePath();

                            if (curSliceFilePath != null && !curSliceFilePath.isEmpty()) {
                                File d4CurFile = new File(curSliceFilePath);

                                if (d4CurFile.exists() && !savedD4CurrentFiles.contains(d4CurFile.getName())) {
                                    ZipEntry zipEntry = new ZipEntry(d4CurFile.getName());
                                    zipEntry.setExtra(ZIP_ENTRY_D4CURRENT.getBytes());

                                    d4CurZipStream.putNextEntry(zipEntry);
                                    FileUtils.copyFile(d4CurFile, d4CurZipStream);
                                    d4CurZipStream.closeEntry();

                                    savedD4CurrentFiles.add(d4CurFile.getName());
                                }
                            }
                        }
                    }

                    // if compressed file, add per-setup optimFilterCurrent XML sidecars (the current
                    // optimised filter state) with a distinct ZIP entry type so the load path can
                    // restore it independently of snapshot files; missing files are skipped.
                    if (params.isCompressedFile()) {
                        Set<String> savedOptimFilterFiles = new HashSet<>();

                        ZipOutputStream optimFilterZipStream = (ZipOutputStream) stream;
                        List<SpeakerSetup> setupList = projectService.getProject().getSoundSystem().getSpeakerSetups();

                        for (SpeakerSetup setup : setupList) {
                            String curSliceFiltersFilePath = setup.getCurSliceFiltersFilePath();

                            if (curSliceFiltersFilePath != null && !curSliceFiltersFilePath.isEmpty()) {
                                File optimFile = new File(curSliceFiltersFilePath);

                                if (optimFile.exists() && !savedOptimFilterFiles.contains(optimFile.getName())) {
                                    ZipEntry zipEntry = new ZipEntry(optimFile.getName());
                                    zipEntry.setExtra(ZIP_ENTRY_OPTIMFILTERCURRENT.getBytes());

                                    optimFilterZipStream.putNextEntry(zipEntry);
                                    FileUtils.copyFile(optimFile, optimFilterZipStream);
                                    optimFilterZipStream.closeEntry();

                                    savedOptimFilterFiles.add(optimFile.getName());
                                }
                            }
                        }
                    }

                    // Close the temp stream before moving it into place; the finally block below
                    // then skips it. Only a completely written and closed save replaces the
                    // previous file.
                    stream.close();
                    // Set to null so the finally block does not close the already closed stream a
                    // second time.
                    stream = null;

                    // The backup is taken only after the new content is fully written, so a failed
                    // write never touches the previous file or its backups.
                    Optional<Path> backup = backupBeforeOverwrite
                            ? backupService.backupBeforeOverwrite(targetFile)
                            : Optional.empty();

                    try {
                        // REPLACE_EXISTING overwrites the previous project file. If the move
                        // fails, the backup, when one was made, is put back before the error goes
                        // on to onFailed.
                        Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        backup.ifPresent(saved -> backupService.restore(saved, targetFile));

                        throw e;
                    }

                    // Set only after a successful move, so the finally block deletes the temp file
                    // on every other path.
                    movedIntoPlace = true;

                    if (backupBeforeOverwrite) {
                        // Old backups are pruned only after the new file is in place.
                        backupService.prune(targetFile);
                    }
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        LOGGER.warn("Cannot close data saving output stream", e);
                    }

                    // If the save did not complete into place, discard the partial temp file.
                    // On success the temp file has been moved, so this skips.
                    if (!movedIntoPlace) {
                        try {
                            Files.deleteIfExists(tempFile.toPath());
                        } catch (IOException e) {
                            LOGGER.warn("Could not remove the temporary save file {}", tempFile.getAbsolutePath(), e);
                        }
                    }
                }

                return null;
            }
        };

        task.addParam("targetFile", targetFile);
        task.addParam("persistenceParams", params);

        managerService.executeTask(task, ProgressBarType.IN_STATUS_BAR, false);

        // The file is returned immediately, before the background save has finished or failed.
        return targetFile;
    }
}
