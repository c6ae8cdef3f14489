package com.evberen.d3.ui.base.services.slice;

import com.google.inject.Inject;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.linearray.ObjectFactory;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.response.wrappers.ConfigMeta;
import com.evberen.d3.core.persistence.slice.D4SnapshotSerializer;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ReceiverSection;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * SliceSnapshotService
 *
 * Service class for managing slice snapshot operations including export functionality.
 * Exports selected snapshots as individual AmpStack XML files bundled in a zip archive.
 * Each snapshot is saved as "OptimAmpStack-Preset {index} {snapshotName}.xml" within the zip.
 *
 * ### Key Points
 * - Implements lossless zip export: each snapshot as separate XML file
 * - File naming scheme: "OptimAmpStack-Preset {index} {snapshotName}.xml"
 * - Uses existing AmpStack file paths from snapshots for lossless data preservation
 * - Handles I/O operations gracefully with proper error reporting
 *
 * ### Technical details
 * - Uses standard Java java.util.zip.* for zipping functionality
 * - Handles temporary file operations and cleanup
 * - Validates export parameters and provides detailed error messages
 *
 */
public class SliceSnapshotService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SliceSnapshotService.class);

    /** Handles D4 geometry serialization for on-demand save and restore. */
    private final D4SnapshotSerializer d4SnapshotSerializer = new D4SnapshotSerializer();

    @Inject
    private SliceRecPointsService sliceRecPointsService;

    @Inject
    private TFMatrixService tfMatrixService;

    @Inject
    private OptCoreService optCoreService;

    @Inject
    private SymmetryService symmetryService;

    /**
     * Checks if the speaker setup has an auto-saved snapshot.
     *
     * @param setup the speaker setup to check
     * @return true if an auto-saved snapshot exists
     */
    public boolean hasAutoSavedSnapshot(SpeakerSetup setup) {
        // True if any snapshot in the list is auto-saved.
        return setup.getSliceSnapshots().stream()
                .anyMatch(s -> s.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED);
    }

    /**
     * Gets the auto-saved snapshot if it exists.
     *
     * @param setup the speaker setup
     * @return the auto-saved snapshot or null if none exists
     */
    public SliceSnapshot getAutoSavedSnapshot(SpeakerSetup setup) {
        // Returns the first auto-saved snapshot in list order.
        return setup.getSliceSnapshots().stream()
                .filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED)
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates or overwrites the auto-saved snapshot with current MATLAB output.
     * This is called whenever a valid state is generated from MATLAB.
     *
     * @param setup the speaker setup
     * @param d3LineArray the D3LineArray from MATLAB
     * @param ampStackExportFilePath the ampstack export file path
     * @param d3OptimExportXml the d3optimexport XML string
     * @param d4EqOptimiser the d4eqoptimiser state (can be null)
     * @param acoustic2D the acoustic 2d model state (can be null)
     * @param d4SliceModel the d4 slice model state (can be null)
     * @throws IOException if temp file writing fails
     */
    public void addOrOverwriteAutoSavedSnapshot(
            SpeakerSetup setup,
            D3LineArray d3LineArray,
            String ampStackExportFilePath,
            String d3OptimExportXml,
            D4EqOptimiserModel d4EqOptimiser,
            Acoustic2DModel acoustic2D,
            D4SliceModel d4SliceModel
    ) throws IOException {
        if (d3LineArray == null) {
            LOGGER.warn("Skipping auto-saved snapshot: D3LineArray is null (MATLAB solve did not return array data)");
            return;
        }
        // Snapshots are always stored on the master. A call made for a mirror is redirected there,
        // so mirrors never hold an auto-saved snapshot of their own.
        if (symmetryService.isMirror(setup)) {
            SpeakerSetup master = symmetryService.getMaster(setup);
            LOGGER.warn("addOrOverwriteAutoSavedSnapshot called on mirror '{}' - redirecting snapshot to master '{}'", setup.getName(), master.getName());
            setup = master;
        }

        // Step 1: Remove old auto-saved snapshot
        setup.getSliceSnapshots().stream()
                .filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED)
                .findFirst()
                .ifPresent(setup::removeSliceSnapshot);

        // Step 2: Save d3optimexport to temp file if present
        String d3OptimExportFilePath = null;
        // An empty export string is treated like null: no temp file is written and the snapshot's
        // path stays null.
        if (d3OptimExportXml != null && !d3OptimExportXml.isEmpty()) {
            d3OptimExportFilePath = saveD3OptimExportToTmpFile(d3OptimExportXml);
        }

        // Step 2.5: Save snapshot filter container to temp file if present
        String sliceSnapshotFiltersFilePath = null;
        // The filter container is read from the setup at save time, so the snapshot captures the
        // filter state as it is at that moment.
        if (setup.getOptimFilterContainerXml() != null && !setup.getOptimFilterContainerXml().isEmpty()) {
            sliceSnapshotFiltersFilePath = saveOptimFilterContainerToTmpFile(setup.getOptimFilterContainerXml());
        }

        // Step 3: Create new auto-saved snapshot
        SliceSnapshot autoSavedSnapshot = new SliceSnapshot(
                SliceSnapshot.SliceSnapshotType.AUTO_SAVED,
                "Auto-Saved Valid State",
                d3LineArray,
                null,  // sliceEq not applicable for auto-save
                ampStackExportFilePath,
                d3OptimExportFilePath
        );

        // Explicitly set library ID for robustness
        autoSavedSnapshot.setSetupLibraryId(setup.getLibraryId());

        // Inject provided (and possibly null) D4 models
        autoSavedSnapshot.setD4EqOptimiser(d4EqOptimiser != null ? new D4EqOptimiserModel(d4EqOptimiser) : null);
        autoSavedSnapshot.setTransientD4SliceModel(d4SliceModel != null ? new D4SliceModel(d4SliceModel) : null);
        autoSavedSnapshot.setTransientAcoustic2D(acoustic2D != null ? new Acoustic2DModel(acoustic2D) : null);

        // Set snapshot filter container file path (already saved to temp file above)
        autoSavedSnapshot.setSliceSnapshotFiltersFilePath(sliceSnapshotFiltersFilePath);

        // Populate optimSourceToFilterSetMap from SpeakerSetup to Snapshot
        if (setup.getOptimSourceToFilterSetMap() != null) {
            // Appends to the snapshot's own list; the setup's array itself is not kept by the
            // snapshot.
            autoSavedSnapshot.getOptimSourceToFilterSetMap().addAll(Arrays.asList(setup.getOptimSourceToFilterSetMap()));
        }

        // Cache elemGroupMap for splay preview rendering on snapshot recall
        if (setup.getElemGroupMap() != null) {
            // Group values are copied one by one into the snapshot's list.
            for (int val : setup.getElemGroupMap()) {
                autoSavedSnapshot.getElemGroupMap().add(val);
            }
        }

        // Cache EqFIR + InputFilterSet for output coverage tab switching on snapshot recall
        autoSavedSnapshot.setSliceEqFIR(setup.getSliceEqFIR());
        autoSavedSnapshot.setInputFilterSet(setup.getInputFilterSet());

        // Step 3a: Serialize D4 geometry to temp file
        if (d4SliceModel != null || acoustic2D != null) {
            // Geometry serialization is best effort. If it fails, the error is logged and the
            // snapshot is still added, just without a slice snapshot file path.
            try {
                String d4Path = d4SnapshotSerializer.saveSnapshotToTempFile(autoSavedSnapshot,
                        d4SliceModel, acoustic2D);
                autoSavedSnapshot.setSliceSnapshotFilePath(d4Path);
            } catch (Exception e) {
                LOGGER.error("Failed to serialize D4 snapshot data to temp file", e);
            }
        }

        // Set this as the active snapshot
        setup.setActiveSnapshotName(autoSavedSnapshot.getName());
        // Index 0 keeps the auto-saved snapshot first in the list, ahead of user snapshots.
        setup.addSliceSnapshot(0, autoSavedSnapshot); // Insert at top

        // Step 4: Cache the TFMatrix for this new Auto-Saved Snapshot immediately
        tfMatrixService.cacheCurrentTFMatrix(setup, autoSavedSnapshot);
    }

    /**
     * Saves D3OptimExport XML string to a temporary file immediately for reliable persistence.
     * Uses Path API for type-safe file operations with automatic cleanup on JVM exit.
     *
     * @param d3OptimExportXml the XML string to save
     * @return the absolute file path to the temporary file
     * @throws IOException if temp file creation or writing fails
     */
    public String saveD3OptimExportToTmpFile(String d3OptimExportXml) throws IOException {
        // Create temporary file with prefix and suffix
        Path d3OptimExportTempFile = Files.createTempFile("d3optimexport_", ".xml");

        // Mark for deletion on JVM exit
        d3OptimExportTempFile.toFile().deleteOnExit();

        // Write content to file using Files utility
        Files.write(d3OptimExportTempFile, d3OptimExportXml.getBytes(StandardCharsets.UTF_8));

        // Return the absolute path for storage in model
        return d3OptimExportTempFile.toAbsolutePath().toString();
    }

    /**
     * Saves the OptimFilterContainer XML string to a temporary file.
     * This is used to persist the exact filterset state at the time a snapshot is created.
     *
     * @param optimFilterContainerXml the XML string to save
     * @return the absolute file path to the temporary file
     * @throws IOException if temp file creation or writing fails
     */
    public String saveOptimFilterContainerToTmpFile(String optimFilterContainerXml) throws IOException {
        // Create temporary file with prefix and suffix
        Path tempFile = Files.createTempFile("slicesnapshotfilters_", ".xml");

        // Mark for deletion on JVM exit
        tempFile.toFile().deleteOnExit();

        // Write content to file
        Files.write(tempFile, optimFilterContainerXml.getBytes(StandardCharsets.UTF_8));

        // Return the absolute path for storage in model
        return tempFile.toAbsolutePath().toString();
    }

    /**
     * Promotes the currently auto-saved snapshot to a user-defined one.
     * This converts an ephemeral state to a permanent one.
     *
     * @param setup the speaker setup
     * @param snapshotName the user-defined name for the snapshot
     */
    public void addSliceSnapshot(SpeakerSetup setup, String snapshotName) {
        // Get the current auto-saved snapshot
        SliceSnapshot autoSavedSnapshot = setup.getSliceSnapshots().stream()
                .filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED)
                .findFirst()
                .orElse(null);
        // If there is no auto-saved snapshot, nothing happens and snapshotName is ignored.
        if (autoSavedSnapshot != null) {
            // Checked before removal because the promoted copy takes the new name. Without this,
            // an active auto-saved snapshot would leave the active name pointing at nothing.
            boolean wasActive = autoSavedSnapshot.getName().equals(setup.getActiveSnapshotName());
            SliceSnapshot newUserSnapshot = autoSavedSnapshot.getUserSnapshotCopy(snapshotName);
            setup.removeSliceSnapshot(autoSavedSnapshot);
            // The promoted snapshot is appended rather than inserted at the top, and the
            // auto-saved slot is left empty until the next solve.
            setup.addSliceSnapshot(newUserSnapshot);
            if (wasActive) {
                setup.setActiveSnapshotName(snapshotName);
            }
        }
    }

    /**
     * Overwrites an existing snapshot with the current auto-saved state.
     *
     * @param setup the speaker setup
     * @param sliceSnapshot the snapshot to overwrite
     */
    public void overwriteSliceSnapshot(SpeakerSetup setup, SliceSnapshot sliceSnapshot) {
        // Get the current auto-saved snapshot
        SliceSnapshot autoSavedSnapshot = setup.getSliceSnapshots().stream()
                .filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED)
                .findFirst()
                .orElse(null);
        // If there is no auto-saved snapshot, the target is left untouched and stays non-active.
        if (autoSavedSnapshot != null) {
            // Invalidate the old cached matrix before overwriting
            tfMatrixService.remove(setup, sliceSnapshot);

            // Copy all data from autoSaved to the target snapshot
            sliceSnapshot.copyDataFrom(autoSavedSnapshot);
            // Delete the auto-saved snapshot
            setup.removeSliceSnapshot(autoSavedSnapshot);

            // Set this as the active snapshot
            setup.setActiveSnapshotName(sliceSnapshot.getName());

            // Re-cache the TFMatrix since the data has been overwritten
            tfMatrixService.cacheCurrentTFMatrix(setup, sliceSnapshot);
        }
    }

    /**
     * Deletes a user-defined slice snapshot.
     *
     * @param setup the speaker setup
     * @param sliceSnapshot the snapshot to delete
     */
    public void deleteSliceSnapshot(SpeakerSetup setup, SliceSnapshot sliceSnapshot) {
        // Remove the cached matrix for this snapshot
        tfMatrixService.remove(setup, sliceSnapshot);

        // If this was the active snapshot, clear the active snapshot name
        if (sliceSnapshot.getName().equals(setup.getActiveSnapshotName())) {
            // Cleared before removal, so the setup never names a snapshot it no longer holds.
            setup.setActiveSnapshotName(null);
        }

        setup.removeSliceSnapshot(sliceSnapshot);
    }

    /**
     * Recalls a slice snapshot synchronously (SET semantics): restores the target HP
     * setup's own input/polarity bank from the snapshot, and the synchronized mirrors too.
     * The shared setup state is applied once to the target; mirrors swap only their
     * input filter bank.
     *
     * @param setup         the HP setup whose GUI is refreshing (owns the recall)
     * @param sliceSnapshot the snapshot to restore from
     * @throws IOException if the snapshot cannot be loaded
     */
    public void recallSliceSnapshot(SpeakerSetup setup, SliceSnapshot sliceSnapshot) throws IOException {
        // Read once and used for the whole recall. A null persisted model skips the recall flag,
        // the geometry restore and the turn angle.
        D4SliceModel persisted = setup.getPersistedD4SliceModel();
        // Mark the persisted model as recalling while the snapshot state is restored.
        // On success the flag is left set; it is only cleared here on failure.
        if (persisted != null) {
            // The flag is cleared only in the catch block. On success it stays true.
            persisted.setRecallInProgress(true);
        }
        try {
            // Set the active snapshot name for persistence of the selected state
            setup.setActiveSnapshotName(sliceSnapshot.getName());

            // Restore the matching TF matrix if one is cached for this snapshot
            tfMatrixService.restoreForSnapshot(setup, sliceSnapshot);

            // Construct a D3LineArray from snapshot metadata for SpeakerSetup update
            ObjectFactory factory = new ObjectFactory();
            D3LineArray lineArray = factory.createD3LineArray();
            lineArray.setPosition(sliceSnapshot.getSetupPosition());
            lineArray.setRotation(sliceSnapshot.getSetupRotation());
            lineArray.setDeploymentName(sliceSnapshot.getSetupDeployment());
            lineArray.setFrameName(sliceSnapshot.getSetupFrame());
            lineArray.setSplayPinIndices(sliceSnapshot.getSetupSplayPinIndices());
            lineArray.setIInputConfig(sliceSnapshot.getSetupInputConfig());
            lineArray.getBoxTypeNames().addAll(sliceSnapshot.getSetupBoxTypes());
            lineArray.getNumBoxes().addAll(sliceSnapshot.getSetupNumBoxes());

            // Update the SpeakerSetup (core logic sync)
            sliceRecPointsService.updateSpeakerSetup(setup, lineArray);

            // SET: restore the stored input/polarity bank on the HP setup AND all its
            // symmetry mirrors. Carry the current gain, delay and polarity forward so a
            // recall only brings back the stored EQ curve.
            if (sliceSnapshot.getInputFilterSet() != null) {
                // Runs only when the snapshot has a stored input filter set. Otherwise every setup
                // keeps its current bank.
                restoreSnapshotBank(setup, sliceSnapshot);
                // Synchronized mirrors swap ONLY their bank: the shared setup state was
                // applied once above to the target.
                for (SpeakerSetup mirror : symmetryService.findSynchronizedSpeakers(setup)) {
                    // Each mirror receives its own copy of the bank with its own gain, delay and
                    // polarity, not the target's.
                    restoreSnapshotBank(mirror, sliceSnapshot);
                }
            }

            // Restore transient D4 geometry and solve-results from the snapshot after
            // updateSpeakerSetup().
            restoreTransientData(persisted, sliceSnapshot);

            if (persisted != null) {
                // Runs after updateSpeakerSetup, so it takes the setup's turn value after the
                // recall has been applied.
                persisted.setTurnAngle(setup.getTurn());
            }

        } catch (Exception e) {
            if (persisted != null) {
                persisted.setRecallInProgress(false);
            }
            // Propagate a meaningful IOException carrying the root cause so the caller
            // can surface the real problem.
            throw new IOException("Cannot recall slice snapshot '" + sliceSnapshot.getName() + "' - " + e.getMessage(), e);
        }
    }

    /**
     * SET-semantics input/polarity restore for one setup: replace its input EQ curve with
     * the snapshot's, carrying the setup's current gain, delay and polarity so the HP setup
     * and its mirrors all swap only their stored EQ curve.
     *
     * @param target        the setup whose GUI is refreshing
     * @param sliceSnapshot the snapshot carrying the stored filter bank
     */
    private void restoreSnapshotBank(SpeakerSetup target, SliceSnapshot sliceSnapshot) {
        // A fresh copy is made for each target, so the target and each mirror never share one
        // FilterSet with the snapshot or with each other.
        FilterSet restored =
                InputFilterSetFactory.copyOf(sliceSnapshot.getInputFilterSet());
        // Copies the target's current gain, delay and polarity into the restored set before it
        // replaces the old one.
        InputFilterSetFactory.carryOverUserSettings(target.getInputFilterSet(), restored);
        target.setInputFilterSet(restored);
        LOGGER.debug("[Voicing] Restored input EQ curve from snapshot '{}' onto '{}', keeping its own gain, delay and polarity",
                sliceSnapshot.getName(), target.getName());
    }

    /**
     * Sets the snapshot as active and restores its cached TF matrix.
     *
     * @param setup the speaker setup
     * @param sliceSnapshot the snapshot to restore
     */
    public void restoreSnapshotTfMatrix(SpeakerSetup setup, SliceSnapshot sliceSnapshot) {
        // Set the active snapshot name
        setup.setActiveSnapshotName(sliceSnapshot.getName());
        // Restore the matching TF matrix if one is cached for this snapshot
        tfMatrixService.restoreForSnapshot(setup, sliceSnapshot);
    }

    /**
     * Asynchronous part of a snapshot recall. It only marks the progress delegate as
     * complete; the recall itself is performed by {@link #recallSliceSnapshotComplete}.
     *
     * @param setup          the speaker setup
     * @param sliceSnapshot  the snapshot to restore
     * @param progressDelegate the progress tracker (will be marked complete)
     * @throws IOException if the snapshot cannot be loaded
     */
    public void recallSliceSnapshotAsync(SpeakerSetup setup, SliceSnapshot sliceSnapshot,
                                          ProgressDelegate progressDelegate)
            throws IOException {
        LOGGER.debug("[CACHE] recallSliceSnapshotAsync START for snapshot: {}", sliceSnapshot.getName());

        // Reports full progress (1.0) right away; no recall work happens here.
        progressDelegate.incrementProgress(1.0);

        LOGGER.debug("[CACHE] recallSliceSnapshotAsync END for snapshot: {}", sliceSnapshot.getName());
    }

    /**
     * Completes a slice snapshot recall that was performed asynchronously.
     *
     * @param setup          the speaker setup
     * @param sliceSnapshot  the snapshot to restore
     */
    public void recallSliceSnapshotComplete(SpeakerSetup setup, SliceSnapshot sliceSnapshot) {
        try {
            // Recall errors are logged and swallowed here, so callers of this method never see a
            // failure.
            recallSliceSnapshot(setup, sliceSnapshot);
        } catch (IOException e) {
            LOGGER.error("Snapshot recall failed for '{}'", sliceSnapshot.getName(), e);
        }
    }

    /**
     * Restores transient D4 slice data and solve-results from a snapshot back into the
     * live D4SliceModel. This repopulates the geometry (user / receiver sections plus
     * coverage extents and reference position), the EQ optimiser state and the
     * Acoustic2DModel results.
     */
    void restoreTransientData(D4SliceModel model, SliceSnapshot snapshot) {
        // A null model makes this a no-op, even when the snapshot holds D4 data.
        if (model == null) {
            return;
        }
        D4SliceModel geomSnap = snapshot.getTransientD4SliceModel();
        // Each group of data is restored only when the snapshot holds it, so missing data leaves
        // the live values as they were.
        if (geomSnap != null) {
            // Sections and reference position are copied so that later edits in the live model do
            // not reach the snapshot.
            model.setUserSection(geomSnap.getUserSection() != null ? new UserSection(geomSnap.getUserSection()) : null);
            model.setReceiverSection(geomSnap.getReceiverSection() != null ? new ReceiverSection(geomSnap.getReceiverSection()) : null);
            model.setReceiverPoints(geomSnap.getReceiverPoints());
            model.setStartCoverageExtentPosition(geomSnap.getStartCoverageExtentPosition());
            model.setStopCoverageExtentPosition(geomSnap.getStopCoverageExtentPosition());
            model.setReferencePosition(geomSnap.getReferencePosition() != null ? new ReferencePosition(geomSnap.getReferencePosition()) : null);
        }
        D4EqOptimiserModel eqSnap = snapshot.getD4EqOptimiser();
        if (eqSnap != null) {
            // Restore the D4EqOptimiser as a fresh copy so later edits never mutate the
            // snapshot's stored object.
            model.setEqOptimiser(new D4EqOptimiserModel(eqSnap));
        }
        Acoustic2DModel acousticSnap = snapshot.getTransientAcoustic2D();
        if (acousticSnap != null) {
            // Restore the base, ideal and optimised results and the status via applyResults.
            // New results are constructed so the restored tab never aliases the snapshot's
            // stored results.
            model.getAcoustic2D().applyResults(
                    acousticSnap.getBaseResult() != null ? new AcousticResult(acousticSnap.getBaseResult()) : null,
                    acousticSnap.getIdealResult() != null ? new AcousticResult(acousticSnap.getIdealResult()) : null,
                    acousticSnap.getOptimisedResult() != null ? new AcousticResult(acousticSnap.getOptimisedResult()) : null,
                    acousticSnap.getStatus());
        }
    }

    /**
     * Exports selected snapshots as individual AmpStack XML files bundled in a zip archive.
     * Uses existing AmpStack file paths from snapshots for lossless data preservation.
     *
     * @param snapshots the list of snapshots to export (must not be null or empty)
     * @param outputFile the output file for the zip archive (must not be null)
     * @throws IOException if export operations fail or required AmpStack files are missing
     * @throws IllegalArgumentException if parameters are invalid
     */
    public void exportSnapshotsAsAmpStackFile(List<SliceSnapshot> snapshots, File outputFile) throws IOException {
        // Empty and null lists are rejected as arguments; they are not treated as an empty
        // archive.
        if (snapshots == null || snapshots.isEmpty()) {
            throw new IllegalArgumentException("Snapshots list cannot be null or empty");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be null");
        }

        // A snapshot whose optimisation produced no AmpStack data (failed/never-solved) has a null or
        // missing file. Name the offenders up front so the failure is actionable rather than a bare
        // IOException out of zipFiles().
        List<String> snapshotsMissingData = new ArrayList<>();
        for (SliceSnapshot snapshot : snapshots) {
            String path = snapshot.getAmpStackExportFilePath();
            // Null and empty paths are handled here so new File(path) is never called with null.
            File file = (path == null || path.isEmpty()) ? null : new File(path);
            // A zero-length file counts as missing data, the same as a file that is absent.
            if (file == null || !file.exists() || file.length() == 0) {
                snapshotsMissingData.add(snapshot.getName());
            }
        }
        // Runs before the output file is opened, so a missing snapshot leaves any existing output
        // file untouched.
        if (!snapshotsMissingData.isEmpty()) {
            throw new IOException("Cannot export AmpStack file — no saved AmpStack data for: "
                    + String.join(", ", snapshotsMissingData) + ". Re-solve "
                    + (snapshotsMissingData.size() == 1 ? "this slice" : "these slices") + " and export again.");
        }

        LOGGER.info("Starting export of {} snapshots to file: {}", snapshots.size(), outputFile.getAbsolutePath());
        try {
            zipFiles(snapshots, outputFile);
            LOGGER.info("Successfully exported {} snapshots to: {}", snapshots.size(), outputFile.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error("I/O error during export: {}", e.getMessage(), e);
            // Wraps the error with the original as its cause; the message from zipFiles is still
            // in the chain.
            throw new IOException("Failed to create files or zip archive", e);
        }
        catch (Exception e) {
            LOGGER.error("Unexpected error during export: {}", e.getMessage(), e);
            // Runtime failures are also turned into IOException, so callers handle a single
            // exception type.
            throw new IOException("Unexpected error during export", e);
        }
    }

    /**
     * Creates the final zip archive containing all AmpStack XML files.
     *
     * @param snapshots the list of snapshots to zip (must contain valid ampStackExportFilePath)
     * @param outputFile the output zip file
     * @throws IOException if zip operations fail
     */
    private void zipFiles(List<SliceSnapshot> snapshots,
                                        File outputFile) throws IOException {
        // Ensure output directory exists
        File parentDir = outputFile.getParentFile();
        // mkdirs is only tried when the parent is missing. A path with no parent component writes
        // to the current directory.
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Failed to create output directory: " + parentDir.getAbsolutePath());
        }

        // Opening the stream creates or truncates the output file before any entry is written.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // One buffer is shared by all entries. Each write uses only the bytes returned by that
            // read.
            byte[] buffer = new byte[8192]; // 8KB buffer for efficient I/O

            for (int i = 0; i < snapshots.size(); i++) {
                SliceSnapshot snapshot = snapshots.get(i);
                String ampStackExportFilePath = snapshot.getAmpStackExportFilePath();
                File ampStackFile = new File(ampStackExportFilePath);

                // Checks existence again because the file can disappear between validation and
                // zipping.
                if (!ampStackFile.exists()) {
                    throw new IOException("AmpStack file does not exist: " + ampStackFile.getAbsolutePath());
                }

                try (FileInputStream fis = new FileInputStream(ampStackFile)) {
                    // Create zip entry with proper file naming
                    String entryName = String.format("OptimAmpStack-Preset %d %s.xml",
                            i + 1, sanitizeFileName(snapshot.getName()));
                    ZipEntry zipEntry = new ZipEntry(entryName);

                    zos.putNextEntry(zipEntry);

                    // Copy file content to zip
                    int length;
                    // Stops at end of stream; read returns -1 there.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                    LOGGER.debug("Added entry to zip: {}", entryName);
                } catch (IOException e) {
                    LOGGER.error("Failed to add file to zip: {} - {}", ampStackFile.getName(), e.getMessage());
                    throw new IOException("Failed to add file to zip: " + ampStackFile.getName(), e);
                }
            }

            // Writes the zip central directory explicitly; closing the stream would also do this.
            zos.finish();
        }
    }

    // Filesystem-unsafe characters in snapshot export names. Cntrl catches control chars.
    private static final Pattern UNSAFE_FILENAME_CHARS = Pattern.compile("[<>:\"/\\\\|?*\\p{Cntrl}]");
    // Control chars stripped (not replaced) when escaping text bound for an XML element, so
    // a stray control char can never corrupt the XML document.
    private static final Pattern CONTROL_CHARS = Pattern.compile("\\p{Cntrl}");
    // Cap fragment length (code points and UTF-8 bytes) so zip entry names stay bounded.
    private static final int MAX_FILENAME_FRAGMENT_CHARS = 50;
    /**
     * Also caps the fragment at 200 UTF-8 bytes.
     */
    private static final int MAX_FILENAME_FRAGMENT_BYTES = 200;

    /**
     * Sanitises a filename by replacing invalid characters with underscores, capping the
     * fragment's length so zip entry names stay bounded, and stripping a trailing period/space
     * (disallowed on Windows). Multi-byte-safe: truncates on code points and checks UTF-8 bytes.
     *
     * @param fileName the filename to sanitize (can be null)
     * @return sanitized filename (never null)
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            // A null name still produces a usable entry name such as "OptimAmpStack-Preset 3
            // Unknown.xml".
            return "Unknown";
        }

        // Replacement happens before trimming and capping, so each unsafe character costs exactly
        // one "_" toward the 50 code point limit. For example, "L/R: main" becomes "L_R_ main".
        String safe = UNSAFE_FILENAME_CHARS.matcher(fileName).replaceAll("_").trim();

        if (safe.codePointCount(0, safe.length()) > MAX_FILENAME_FRAGMENT_CHARS) {
            // Cuts on a code point offset rather than a char index, so a supplementary character
            // at position 50 is kept whole or dropped whole.
            safe = safe.substring(0, safe.offsetByCodePoints(0, MAX_FILENAME_FRAGMENT_CHARS));
        }

        while (safe.getBytes(StandardCharsets.UTF_8).length > MAX_FILENAME_FRAGMENT_BYTES) {
            // Drops one whole code point at a time from the end, so a surrogate pair is never
            // split while the UTF-8 byte length is brought under MAX_FILENAME_FRAGMENT_BYTES.
            safe = safe.substring(0, safe.offsetByCodePoints(safe.length(), -1));
        }

        // Runs after truncation because cutting can leave a trailing period or space exposed. For
        // example, "Main stage. " becomes "Main stage"; a name made only of dots and spaces
        // becomes an empty fragment.
        return safe.replaceAll("[. ]+$", "");
    }

    /**
     * Recomposes a {@link D3LineArray} from a snapshot's stored setup metadata for the
     * XGLC export. The product name is the snapshot's library ID, falling back to the
     * setup's library ID when the snapshot has none.
     *
     * @param setup    the parent speaker setup (fallback source of the array's prodName)
     * @param snapshot the snapshot to recompose from
     * @return the D3LineArray for the snapshot
     */
    private static D3LineArray composeD3LineArrayFromSnapshot(SpeakerSetup setup, SliceSnapshot snapshot) {
        ObjectFactory factory = new ObjectFactory();
        D3LineArray lineArray = factory.createD3LineArray();
        // Uses the setup's library ID only when the snapshot's ID is null.
        String libraryId = snapshot.getSetupLibraryId() != null
                ? snapshot.getSetupLibraryId()
                : setup.getLibraryId();
        lineArray.setProdName(libraryId);
        lineArray.setPosition(snapshot.getSetupPosition());
        lineArray.setRotation(snapshot.getSetupRotation());
        lineArray.setDeploymentName(snapshot.getSetupDeployment());
        lineArray.setFrameName(snapshot.getSetupFrame());
        lineArray.setSplayPinIndices(snapshot.getSetupSplayPinIndices());
        lineArray.setIInputConfig(snapshot.getSetupInputConfig());
        lineArray.getBoxTypeNames().addAll(snapshot.getSetupBoxTypes());
        lineArray.getNumBoxes().addAll(snapshot.getSetupNumBoxes());
        return lineArray;
    }

    /**
     * Exports a single slice snapshot as an EASE XGLC XML file via MATLAB's
     * {@code writeXGLCFromOptim} wrapper. Requires the snapshot to carry the captured
     * filter container and source-to-filterset map produced by an optimisation result;
     * never applies a filter cascade client-side.
     *
     * @param setup       the parent speaker setup (source of the array's prodName)
     * @param snapshots   the snapshots to export — must be exactly one (V1 constraint)
     * @param outputFile  the file to write the XGLC XML to
     * @throws IOException          for missing data or MATLAB export failures
     * @throws IllegalArgumentException for null/empty input
     */
    public void exportSnapshotsAsEaseXGLC(SpeakerSetup setup, List<SliceSnapshot> snapshots, File outputFile) throws IOException {
        if (setup == null) {
            throw new IllegalArgumentException("Speaker setup cannot be null");
        }
        if (snapshots == null || snapshots.isEmpty()) {
            throw new IllegalArgumentException("Snapshots list cannot be null or empty");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be null");
        }
        // More than one snapshot is reported as an IOException, not an IllegalArgumentException,
        // so callers can surface the message.
        if (snapshots.size() != 1) {
            throw new IOException("EASE XGLC export supports a single snapshot per file (V1). Selected: " + snapshots.size());
        }

        SliceSnapshot snapshot = snapshots.get(0);

        String frame = snapshot.getSetupFrame();
        // A frame made only of whitespace counts as missing.
        if (frame == null || frame.trim().isEmpty()) {
            throw new IOException("Snapshot '" + snapshot.getName() + "' has no frame configured; cannot export XGLC.");
        }

        String filtersFilePath = snapshot.getSliceSnapshotFiltersFilePath();
        if (filtersFilePath == null || filtersFilePath.isEmpty()) {
            throw new IOException("Snapshot '" + snapshot.getName() + "' has no captured filter container; cannot export XGLC.");
        }

        File filtersFile = new File(filtersFilePath);
        if (!filtersFile.exists()) {
            throw new IOException("Filter container file missing for snapshot '" + snapshot.getName() + "': "
                    + filtersFile.getAbsolutePath());
        }

        // Reads the whole filter container into memory as UTF-8.
        String filterContainerXml = Files.readString(filtersFile.toPath(), StandardCharsets.UTF_8);

        List<String> mapList = snapshot.getOptimSourceToFilterSetMap();
        // An empty map is rejected the same way as a null map.
        if (mapList == null || mapList.isEmpty()) {
            throw new IOException("Snapshot '" + snapshot.getName() + "' has no source-to-filterset map; cannot export XGLC.");
        }
        String[] sourceToFilterSetMap = mapList.toArray(new String[0]);

        D3LineArray lineArray = composeD3LineArrayFromSnapshot(setup, snapshot);

        // Ensure the output directory exists before writing.
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Failed to create output directory: " + parentDir.getAbsolutePath());
        }

        LOGGER.info("Exporting EASE XGLC for snapshot '{}' to: {}", snapshot.getName(), outputFile.getAbsolutePath());
        String xglc;
        try {
            // Passes ConfigMeta.defaults() and an empty final argument. OptCoreException is the
            // only exception wrapped here.
            xglc = optCoreService.writeXGLCFromOptim(lineArray, filterContainerXml, sourceToFilterSetMap, ConfigMeta.defaults(), "");
        } catch (OptCoreException e) {
            throw new IOException("MATLAB writeXGLCFromOptim failed for snapshot '" + snapshot.getName() + "': " + e.getMessage(), e);
        }

        // Overwrites any existing output file.
        Files.writeString(outputFile.toPath(), xglc, StandardCharsets.UTF_8);
        // Logs the character count of the string, not the byte count on disk.
        LOGGER.info("Successfully exported EASE XGLC ({} bytes) to: {}", xglc.length(), outputFile.getAbsolutePath());
    }

    /**
     * Replaces the name in the first {@code <ARRAY_INFO><name>...</name>} block of a
     * D3OptimExport XML document with the supplied snapshot name so VU-NET GUI preset naming
     * matches the in-app snapshot name (the exported file itself stays disambiguated by the zip index).
     *
     * @param xml          the original D3OptimExport XML content
     * @param snapshotName the snapshot name to use
     * @return XML with the resolved ARRAY_INFO name; unchanged if no matching block is found
     */
    private String updateArrayInfoName(String xml, String snapshotName) {
        String escapedText = Matcher.quoteReplacement(escapeXmlText(snapshotName));
        // Only the first ARRAY_INFO name is rewritten, and only if <name> follows <ARRAY_INFO>
        // with nothing but whitespace between them. quoteReplacement is needed because a snapshot
        // name containing "$" or "\" would otherwise be read as a group reference or escape.
        return xml.replaceFirst("(<ARRAY_INFO>\\s*<name>)[^<]*(</name>)", "$1" + escapedText + "$2");
    }

    /**
     * The reluctant quantifier with DOTALL matches the first ARRAY_INFO block even across lines,
     * without running on to a later closing tag.
     */
    private static final java.util.regex.Pattern ARRAY_INFO_BLOCK =
            java.util.regex.Pattern.compile("<ARRAY_INFO>.*?</ARRAY_INFO>", java.util.regex.Pattern.DOTALL);
    private static final java.util.regex.Pattern ARRAY_INFO_DESCRIPTION =
            java.util.regex.Pattern.compile("(<description>)[^<]*(</description>)");
    /**
     * Captures the whitespace after </name> so the inserted description can copy the surrounding
     * layout.
     */
    private static final java.util.regex.Pattern ARRAY_INFO_NAME_END =
            java.util.regex.Pattern.compile("(</name>)(\\s*)");

    /**
     * Writes a description into the first {@code <ARRAY_INFO>} block of a D3OptimExport
     * document. An existing {@code <description>} is replaced; when none exists it is
     * inserted right after {@code </name>}.
     *
     * @param xml         the original document content
     * @param description the description to write (null is written as empty)
     * @return XML with the resolved description; unchanged if no ARRAY_INFO block or name end is found
     */
    private String updateArrayInfoDescription(String xml, String description) {
        // Null is turned into "" before escaping because escapeXmlText does not accept null.
        String escapedText = Matcher.quoteReplacement(escapeXmlText(description == null ? "" : description));
        java.util.regex.Matcher block = ARRAY_INFO_BLOCK.matcher(xml);
        if (!block.find()) {
            return xml;
        }
        String arrayInfo = block.group();
        String updated;
        java.util.regex.Matcher existing = ARRAY_INFO_DESCRIPTION.matcher(arrayInfo);
        if (existing.find()) {
            // The existing description is matched only if it contains no '<', and only the first
            // one inside the block is replaced.
            updated = existing.replaceFirst("$1" + escapedText + "$2");
        } else {
            java.util.regex.Matcher nameEnd = ARRAY_INFO_NAME_END.matcher(arrayInfo);
            if (!nameEnd.find()) {
                return xml;
            }
            // Reuses the whitespace captured after </name> both before and after the new element,
            // so the inserted <description> keeps the document's indentation. For example,
            // "</name>\n  <x>" becomes "</name>\n  <description>d</description>\n  <x>".
            updated = nameEnd.replaceFirst("$1$2<description>" + escapedText + "</description>$2");
        }
        // Splices the edited block back using the match offsets, so text outside the first
        // ARRAY_INFO block is left byte-for-byte as it was.
        return xml.substring(0, block.start()) + updated + xml.substring(block.end());
    }

    /**
     * Escapes a value for an XML text node: strips control characters (valid XML excludes
     * them, so they must never reach the document), and applies the five standard XML entity
     * escapes, with {@code &} first.
     */
    private static String escapeXmlText(String raw) {
        // Control characters are removed before escaping, and "&" is escaped first so the entities
        // added next are not escaped again. For example, "A&B<" becomes "A&amp;B&lt;".
        return CONTROL_CHARS.matcher(raw)
                .replaceAll("")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * A snapshot paired with the preset name it is exported under within a VU-NET bundle.
     * The presetName is written as the ARRAY_INFO name and used in the bundle entry's file name.
     * The description tag comes from the snapshot itself.
     */
    public record D3OptimBundleEntry(SliceSnapshot snapshot, String presetName) {}

    /**
     * Exports selected snapshots as a VU-NET preset bundle zip file.
     * Each snapshot's {@code d3optimexportXML} is stored as an entry named with a
     * snapshot index prefix. The {@code <ARRAY_INFO>} name is rewritten per snapshot
     * so VU-NET GUI preset names match the snapshot names.
     *
     * @param snapshots  ordered list of snapshots to include
     * @param outputFile target zip file
     * @throws IOException              if snapshots lack D3OptimExport data or zip I/O fails
     * @throws IllegalArgumentException for null/empty input
     */
    public void exportSnapshotsAsD3OptimBundle(List<SliceSnapshot> snapshots, File outputFile) throws IOException {
        if (snapshots == null || snapshots.isEmpty()) {
            throw new IllegalArgumentException("Snapshots list cannot be null or empty");
        }

        // Each preset name is the snapshot name, so the ARRAY_INFO name matches the in-app name.
        List<D3OptimBundleEntry> entries = snapshots.stream()
                .map(snapshot -> new D3OptimBundleEntry(snapshot, snapshot.getName()))
                .collect(Collectors.toList());
        exportD3OptimBundle(entries, outputFile);
    }

    /**
     * Indicates whether a snapshot carries D3OptimExport data that can be placed into a
     * VU-NET preset bundle. Checks only whether the stored file path is non-null, non-empty,
     * and the file exists on disk — it does NOT read or parse the file content.
     *
     * @param snapshot the snapshot to check
     * @return {@code true} if the snapshot's d3OptimExport file path resolves to a non-empty
     *         file that exists
     */
    public boolean hasD3OptimExportData(SliceSnapshot snapshot) {
        String path = snapshot.getD3OptimExportFilePath();
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        // A file that exists but is empty counts as having no data.
        return file.exists() && file.length() > 0;
    }

    /**
     * Exports a collection of D3OptimExport snapshots as a VU-NET preset bundle zip.
     * Each entry stores the snapshot's D3OptimExport XML with the {@code <ARRAY_INFO><name>}
     * rewritten to {@link D3OptimBundleEntry#presetName()} so VU-NET presets match the configured
     * names. Validates that every snapshot carries D3OptimExport data up front and
     * reports any missing entries by preset name in the exception message.
     *
     * @param entries    snapshots paired with their target preset names, in bundle order
     * @param outputFile target zip file
     * @throws IOException              if any snapshot lacks a D3OptimExport file or zip I/O fails
     * @throws IllegalArgumentException for null/empty input
     */
    public void exportD3OptimBundle(List<D3OptimBundleEntry> entries, File outputFile) throws IOException {
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException("Snapshots list cannot be null or empty");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be null");
        }

        // Any single snapshot missing D3OptimExport data makes the export fail. Name the
        // offenders by preset name before any export is written.
        List<String> snapshotsMissingData = new ArrayList<>();
        for (D3OptimBundleEntry entry : entries) {
            // Missing snapshots are reported by preset name, which can differ from the snapshot
            // name.
            if (!hasD3OptimExportData(entry.snapshot())) {
                snapshotsMissingData.add(entry.presetName());
            }
        }
        if (!snapshotsMissingData.isEmpty()) {
            throw new IOException("Cannot export VU-NET file — no saved optimisation data for: "
                    + String.join(", ", snapshotsMissingData) + ". Re-solve "
                    + (snapshotsMissingData.size() == 1 ? "this slice" : "these slices") + " and export again.");
        }

        LOGGER.info("Starting D3OptimExport bundle export of {} snapshots to file: {}",
                entries.size(), outputFile.getAbsolutePath());

        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Failed to create output directory: " + parentDir.getAbsolutePath());
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (int i = 0; i < entries.size(); i++) {
                D3OptimBundleEntry entry = entries.get(i);
                // The path is non-null here because every entry passed hasD3OptimExportData above.
                File d3OptimExportFile = new File(entry.snapshot().getD3OptimExportFilePath());

                try {
                    String xmlContent = Files.readString(d3OptimExportFile.toPath(), StandardCharsets.UTF_8);
                    String updatedXml = updateArrayInfoName(xmlContent, entry.presetName());
                    // Carry the snapshot description into the <description> tag; a snapshot
                    // without a description clears it to empty, mirroring the always-overwrite
                    // name behaviour.
                    updatedXml = updateArrayInfoDescription(updatedXml, entry.snapshot().getDescription());

                    // The index is 1-based and follows entry order. For example, the second entry
                    // "Left hang" becomes "D3OptimExport_2_Left hang.xml".
                    String entryName = String.format("D3OptimExport_%d_%s.xml",
                            i + 1, sanitizeFileName(entry.presetName()));
                    ZipEntry zipEntry = new ZipEntry(entryName);

                    zos.putNextEntry(zipEntry);
                    // The rewritten XML is written as UTF-8, matching how it was read.
                    zos.write(updatedXml.getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();

                    LOGGER.debug("Added D3OptimExport entry to zip: {}", entryName);
                } catch (IOException e) {
                    LOGGER.error("Failed to add D3OptimExport file to zip: {} - {}", d3OptimExportFile.getName(), e.getMessage());
                    throw new IOException("Failed to add file to zip: " + d3OptimExportFile.getName(), e);
                }
            }

            zos.finish();
            LOGGER.info("Successfully exported D3OptimExport bundle to: {}", outputFile.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error("I/O error during D3OptimExport bundle export: {}", e.getMessage(), e);
            throw new IOException("Failed to create D3OptimExport bundle", e);
        }
    }
}
