package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.SpeakerCharacterisation;
import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.core.slice.actions.SliceCreate;
import com.evberen.d3.core.slice.actions.SliceReceiverSectionGenerate;
import com.evberen.d3.core.slice.commands.Acoustic2DCalculateCommand;
import com.evberen.d3.core.slice.commands.ArrayAimAngleSetCommand;
import com.evberen.d3.core.slice.commands.ArrayCabinetCountSetCommand;
import com.evberen.d3.core.slice.commands.ArrayCabinetCoverageSetCommand;
import com.evberen.d3.core.slice.commands.ArrayCabinetSplaySetCommand;
import com.evberen.d3.core.slice.commands.ArrayConfigurationSetCommand;
import com.evberen.d3.core.slice.commands.ArrayPositionSetCommand;
import com.evberen.d3.core.slice.commands.CoverageExtentPositionSetCommand;
import com.evberen.d3.core.slice.commands.CoverageExtentResetCommand;
import com.evberen.d3.core.slice.commands.EqOptimiserSetCommand;
import com.evberen.d3.core.slice.commands.SliceLoudspeakerOrientationSetCommand;
import com.evberen.d3.core.slice.commands.SliceReferencePositionSetCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionCreateCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionDeleteCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionSegmentCoverageSetCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionSegmentListeningHeightSetCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionVertexAddCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionVertexDeleteCommand;
import com.evberen.d3.core.slice.commands.SliceUserSectionVertexMoveCommand;
import com.evberen.d3.core.slice.domain.SlicePlaneIntersection;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.update.SliceUpdateManager;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI-facing service for slice mode operations that are wrapped in undo/redo commands.
 *
 * <p>Commands are constructed directly and executed via {@link CommandManagerService#execute(Command)}.
 *
 * <p>This service also starts the D4 solve tasks and delegates snapshot handling
 * to {@link SliceSnapshotService}.
 */
@Singleton
public class SliceCommandUIService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SliceCommandUIService.class);
    /** Minimum number of vertices required to form a valid polygon (a triangle). */
    private static final int MIN_USER_SECTION_VERTICES = 3;

    @Inject
    private CommandManagerService cmdManager;

    @Inject
    private OptCoreService optCoreService;

    @Inject
    private JOptCoreService jOptCoreService;

    @Inject
    private DeviceLibraryService deviceLibraryService;

    @Inject
    private TFMatrixService tfMatrixService;

    @Inject
    private SliceSnapshotService snapshotService;

    @Inject
    private SliceUpdateManager updateManager;

    /**
     * Creates a user-defined section polygon from the supplied list of vertices.
     *
     * @param sliceModel active slice model
     * @param vertices   ordered list of vertex positions
     */
    public void createUserSection(D4SliceModel sliceModel, List<Position2D> vertices)
    {
        execute(new SliceUserSectionCreateCommand(sliceModel, vertices));
    }

    /**
     * Deletes the user-defined section.
     *
     * @param sliceModel active slice model
     */
    public void deleteUserSection(D4SliceModel sliceModel)
    {
        execute(new SliceUserSectionDeleteCommand(sliceModel));
    }

    /**
     * Moves vertex {@code vertexIndex} to a new world-space position.
     *
     * @param sliceModel active slice model
     * @param vertexIndex index of the vertex to move (0-based)
     * @param newX       proposed new X position (metres)
     * @param newZ       proposed new Z position (metres)
     */
    public void moveVertex(D4SliceModel sliceModel, int vertexIndex,
                           double newX, double newZ)
    {
        execute(new SliceUserSectionVertexMoveCommand(sliceModel, vertexIndex, newX, newZ));
    }

    /**
     * Inserts a new vertex at a world-space position {@code (newX, newZ)} just after
     * segment {@code afterSegmentIndex}.
     *
     * @param sliceModel              active slice model
     * @param afterSegmentIndex      0-based index of the segment the new vertex is inserted after
     * @param newX                   world X position (metres)
     * @param newZ                   world Z position (metres)
     */
    public void addVertex(D4SliceModel sliceModel, int afterSegmentIndex, double newX, double newZ)
    {
        execute(new SliceUserSectionVertexAddCommand(sliceModel, afterSegmentIndex, newX, newZ));
    }

    /**
     * Deletes the vertex at {@code vertexIndex}.
     *
     * <p>This is a no-op (with a warning) when the vertex count is already at the minimum of
     * {@value #MIN_USER_SECTION_VERTICES}.</p>
     *
     * @param sliceModel active slice model
     * @param vertexIndex index of the vertex to delete (0-based)
     */
    public void deleteVertex(D4SliceModel sliceModel, int vertexIndex)
    {
        // The check runs before the command is built, so a blocked delete leaves no entry on the
        // undo stack.
        if (minimumVertexCountBlocksDeleteAndWarn(sliceModel))
        {
            return;
        }
        execute(new SliceUserSectionVertexDeleteCommand(sliceModel, vertexIndex));
    }

    /**
     * Warns when deletion would violate the minimum polygon size.
     *
     * @return {@code true} when the caller should abort the delete attempt
     */
    private boolean minimumVertexCountBlocksDeleteAndWarn(D4SliceModel sliceModel)
    {
        UserSection userSection = sliceModel == null ? null : sliceModel.getUserSection();
        // Deletion is refused at or below three vertices, so a triangle stays the smallest
        // polygon; a null model or a missing user section never blocks and the delete command
        // still runs.
        if (userSection != null && userSection.getVertexCount() <= MIN_USER_SECTION_VERTICES)
        {
            String message = "Cannot delete vertex: minimum " + MIN_USER_SECTION_VERTICES + " vertices required";
            LOGGER.warn(message);
            DialogUtils.showAlert(Alert.AlertType.WARNING, "Cannot delete vertex", message);
            return true;
        }
        return false;
    }

    /**
     * Sets the {@link CoverageType} for segment {@code segmentIndex}.
     *
     * <p>The operation is <em>silently dropped</em> when the segment is being driven
     * by the coverage extent tool ({@link UserSectionSegment#isDrivenByCoverageExtent()
     * isDrivenByCoverageExtent()} is {@code true}).
     *
     * @param sliceModel   active slice model
     * @param segmentIndex 0-based segment index
     * @param coverageType new coverage type
     * @return {@code true} if the command was executed; {@code false} if blocked
     */
    public boolean setSegmentCoverage(D4SliceModel sliceModel, int segmentIndex,
                                       CoverageType coverageType)
    {
        // Assumes a non-null model with a user section and an in-range index; unlike the delete
        // guard there is no null check here.
        UserSectionSegment seg = sliceModel.getUserSection().getSegment(segmentIndex);
        // Segments owned by the coverage extent tool keep their coverage type; the false return is
        // the only signal, with no log or dialog.
        if (seg.isDrivenByCoverageExtent())
        {
            return false;   // silently drop
        }
        execute(new SliceUserSectionSegmentCoverageSetCommand(sliceModel, segmentIndex, coverageType));
        return true;
    }

    /**
     * Sets the listening height ({@link ListeningHeight}) for segment {@code segmentIndex}.
     *
     * @param sliceModel      active slice model
     * @param segmentIndex    0-based segment index
     * @param listeningHeight new listening height
     */
    public void setSegmentListeningHeight(D4SliceModel sliceModel, int segmentIndex,
                                           ListeningHeight listeningHeight)
    {
        execute(new SliceUserSectionSegmentListeningHeightSetCommand(
                sliceModel, segmentIndex, listeningHeight));
    }

    /**
     * Executes a {@link CoverageExtentPositionSetCommand} for the start position.
     *
     * @param sliceModel active slice model
     * @param x          new X position (metres)
     * @param z          new Z position (metres)
     */
    public void setCoverageExtentStart(D4SliceModel sliceModel, double x, double z)
    {
        execute(new CoverageExtentPositionSetCommand(sliceModel, true, new Position2D(x, z)));
    }

    /** Sets the coverage extent stop position. See {@link #setCoverageExtentStart}. */
    public void setCoverageExtentStop(D4SliceModel sliceModel, double x, double z)
    {
        execute(new CoverageExtentPositionSetCommand(sliceModel, false, new Position2D(x, z)));
    }

    /**
     * Resets both coverage extent markers.
     *
     * @param sliceModel active slice model
     */
    public void resetCoverageExtents(D4SliceModel sliceModel)
    {
        execute(new CoverageExtentResetCommand(sliceModel));
    }

    /** Sets the slice reference position to {@code (x, z)}. */
    public void setReferencePosition(D4SliceModel sliceModel, double x, double z)
    {
        execute(new SliceReferencePositionSetCommand(sliceModel, new Position2D(x, z)));
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Array position / aim / configuration
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Moves the array reference point to {@code (newX, newZ)}.
     *
     * @param sliceModel active slice model
     * @param newX       new array X position (metres, section plane)
     * @param newZ       new array Z position (metres, section plane)
     */
    public void setArrayPosition(D4SliceModel sliceModel, double newX, double newZ)
    {
        execute(new ArrayPositionSetCommand(sliceModel, new Position2D(newX, newZ)));
    }

    /**
     * Sets the array aim angle (degrees).
     *
     * @param sliceModel active slice model
     * @param angleDeg   new aim angle in degrees
     */
    public void setArrayAimAngle(D4SliceModel sliceModel, double angleDeg)
    {
        execute(new ArrayAimAngleSetCommand(sliceModel, angleDeg));
    }

    /**
     * Sets a single named array configuration key-value pair.
     *
     * @param sliceModel active slice model
     * @param key       configuration key name
     * @param value     raw string value
     */
    public void setArrayConfiguration(D4SliceModel sliceModel, String key, String value)
    {
        execute(new ArrayConfigurationSetCommand(
                sliceModel, key, value));
    }

    /**
     * Sets the number of cabinets in the array.
     *
     * @param sliceModel active slice model
     * @param count      desired cabinet count
     */
    public void setCabinetCount(D4SliceModel sliceModel, int count)
    {
        execute(new ArrayCabinetCountSetCommand(sliceModel, count));
    }

    /**
     * Sets the splay angle for cabinet {@code cabinetIndex} (0-based).
     *
     * @param sliceModel   active slice model
     * @param cabinetIndex 0-based cabinet index
     * @param splayDeg     splay angle in degrees
     */
    public void setCabinetSplay(D4SliceModel sliceModel, int cabinetIndex, double splayDeg)
    {
        execute(new ArrayCabinetSplaySetCommand(sliceModel, cabinetIndex, splayDeg));
    }

    /**
     * Sets the coverage angle for cabinet {@code cabinetIndex} (0-based).
     *
     * @param sliceModel    active slice model
     * @param cabinetIndex  0-based cabinet index
     * @param coverageDeg   coverage angle in degrees
     */
    public void setCabinetCoverage(D4SliceModel sliceModel, int cabinetIndex, double coverageDeg)
    {
        execute(new ArrayCabinetCoverageSetCommand(sliceModel, cabinetIndex, coverageDeg));
    }

    /**
     * Sets the D4 loudspeaker orientation to {@code newSectionPlane}.
     *
     * @param sliceModel    active slice model
     * @param newSectionPlane new section plane
     */
    public void setLoudspeakerOrientation(D4SliceModel sliceModel, SectionPlane newSectionPlane)
    {
        execute(new SliceLoudspeakerOrientationSetCommand(sliceModel, newSectionPlane));
    }

    /**
     * Sets all EQ optimiser tuning parameters at once.
     *
     * @param sliceModel  active slice model
     * @param newParams   new parameter set
     */
    public void setEqOptimiserParams(D4SliceModel sliceModel, D4EqOptimiserModel newParams)
    {
        execute(new EqOptimiserSetCommand(sliceModel, newParams));
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // D4 solve orchestration
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Creates a {@link D4SolveSliceTask} for the given slice model and queues it on a
     * background thread via the {@link SliceUpdateManager}.
     *
     * @param sliceModel      the {@link D4SliceModel} to solve
     * @param speakerSetup    the active {@link SpeakerSetup}
     * @param lineArrayInput  geometry and configuration input
     * @param onSuccess       optional callback on the JavaFX Application Thread after success
     * @param onFailure       optional callback on the JavaFX Application Thread after failure
     * @return the queued {@link D4SolveSliceTask}
     */
    public D4SolveSliceTask solveAcoustic(D4SliceModel sliceModel,
                                     SpeakerSetup speakerSetup,
                                     D4LineArrayInput lineArrayInput,
                                     Runnable onSuccess,
                                     Consumer<Throwable> onFailure)
    {
        // The calculate command goes through the command manager before the task is queued, so it
        // runs on the calling thread and becomes undoable even when the later background solve
        // fails.
        execute(new Acoustic2DCalculateCommand(sliceModel));

        D4SolveSliceTask task = new D4SolveSliceTask(
                optCoreService, jOptCoreService, deviceLibraryService, tfMatrixService,
                sliceModel, speakerSetup, lineArrayInput);

        // The solve runs off the JavaFX thread; both callbacks are posted back with
        // Platform.runLater so they may touch UI state. The returned task is already queued, so
        // callers must not run it again.
        updateManager.queueAsyncWork("d4-solve", () -> {
            try
            {
                task.call();
                // onSuccess is posted only when call() returns normally; any exception skips it
                // and goes to the catch block.
                if (onSuccess != null) Platform.runLater(onSuccess);
            }
            catch (Exception e)
            {
                LOGGER.error("D4 solve failed", e);
                if (onFailure != null) Platform.runLater(() -> onFailure.accept(e));
            }
        });
        return task;
    }

    /**
     * Creates a {@link D4SolveSplayTask} for the given slice model and queues it on a
     * background thread via the {@link SliceUpdateManager}.
     *
     * @param sliceModel  the {@link D4SliceModel} to solve
     * @param speakerSetup the active {@link SpeakerSetup} (not used by the splay task)
     * @param lineArrayInput geometry and speaker configuration
     * @param rolloff     rolloff passed to the splay task
     * @param onSuccess   optional callback on the JavaFX Application Thread after success
     * @param onFailure   optional callback on the JavaFX Application Thread with the exception
     * @return the queued {@link D4SolveSplayTask}
     */
    public D4SolveSplayTask solveSplay(D4SliceModel sliceModel,
                                    SpeakerSetup speakerSetup,
                                    D4LineArrayInput lineArrayInput,
                                    double rolloff,
                                    Runnable onSuccess,
                                    Consumer<Throwable> onFailure)
    {
        // speakerSetup is not passed on; the splay task gets a null characterisation, cast to pick
        // that constructor overload.
        D4SolveSplayTask task = new D4SolveSplayTask(
                optCoreService, sliceModel, lineArrayInput, rolloff, (SpeakerCharacterisation) null);
        updateManager.queueAsyncWork("d4-solve-splay", () -> {
            try
            {
                task.call();
                if (onSuccess != null) Platform.runLater(onSuccess);
            }
            catch (Exception e)
            {
                LOGGER.error("D4 splay solve failed", e);
                if (onFailure != null) Platform.runLater(() -> onFailure.accept(e));
            }
        });
        return task;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // D4 model lifecycle operations
    // ═══════════════════════════════════════════════════════════════════════════

    public void createSlice(D4SliceModel sliceModel,
                             double arrayX3D, double arrayY3D, double arrayZ3D,
                             double turnDeg, List<SlicePlaneIntersection.VenueFace3D> venueFaces,
                             double rearMarginM, double topMarginM)
    {
        // Runs directly rather than through the command manager, so slice creation cannot be
        // undone; the same holds for receiver regeneration below.
        SliceCreate.execute(sliceModel, arrayX3D, arrayY3D, arrayZ3D, turnDeg,
                venueFaces, rearMarginM, topMarginM);
    }

    public void regenerateReceiverSection(D4SliceModel sliceModel)
    {
        SliceReceiverSectionGenerate.execute(sliceModel);
    }

    /**
     * Only builds the task; the caller decides where and when to run it.
     */
    public D4SliceGetPointsTask refreshReceiverPoints(D4SliceModel sliceModel)
    {
        return new D4SliceGetPointsTask(optCoreService, sliceModel);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Snapshot lifecycle (domain work delegated to SliceSnapshotService)
    // ═══════════════════════════════════════════════════════════════════════════

    public void addOrOverwriteAutoSavedSnapshot(SpeakerSetup setup, D3LineArray out,
                                                String ampStack, String optim,
                                                D4EqOptimiserModel eq,
                                                Acoustic2DModel acoustic,
                                                D4SliceModel model)
    {
        // A failed auto-save is logged and swallowed so the caller carries on; nothing reaches the
        // user.
        try
        {
            snapshotService.addOrOverwriteAutoSavedSnapshot(setup, out, ampStack, optim, eq, acoustic, model);
        }
        catch (Exception e)
        {
            LOGGER.warn("Failed to save auto snapshot", e);
        }
    }

    /**
     * Adds an explicit named slice snapshot for the given setup.
     *
     * @return {@code true} if added; {@code false} if blocked by data-integrity check
     */
    public boolean addSnapshot(SpeakerSetup setup, String name)
    {
        // Only the auto-saved snapshot is checked, since named snapshots are built from it; with
        // none present the add goes ahead.
        if (snapshotIncompleteAndWarn(setup, "created"))
        {
            return false;
        }
        snapshotService.addSliceSnapshot(setup, name);
        return true;
    }

    /**
     * Overwrites {@code existing} with the auto-saved slice data.
     *
     * @return {@code true} if overwritten; {@code false} if blocked by data-integrity check
     */
    public boolean overwriteSnapshot(SpeakerSetup setup, SliceSnapshot existing)
    {
        if (snapshotIncompleteAndWarn(setup, "overwritten"))
        {
            return false;
        }
        snapshotService.overwriteSliceSnapshot(setup, existing);
        return true;
    }

    /**
     * Checks the auto-saved snapshot for missing core data files and warns the user if any are missing.
     *
     * @return {@code true} when the snapshot operation should be blocked
     */
    private boolean snapshotIncompleteAndWarn(SpeakerSetup setup, String verb)
    {
        SliceSnapshot autoSaved = snapshotService.getAutoSavedSnapshot(setup);
        // With no auto-saved snapshot there is nothing to check, so the operation is allowed.
        if (autoSaved == null)
        {
            return false;
        }
        List<String> missing = SliceSnapshotFileIntegrity.missingCoreFiles(autoSaved);
        if (missing.isEmpty())
        {
            return false;
        }
        // The verb fills both the log and the dialog text, e.g. "created" gives "Snapshot cannot
        // be created".
        LOGGER.warn("Snapshot cannot be {} for setup '{}' — missing solved data: {}", verb, setup.getName(), missing);
        DialogUtils.showAlert(Alert.AlertType.WARNING,
                "Snapshot cannot be " + verb,
                "This snapshot cannot be " + verb + " because required solved data is missing ("
                        + String.join(", ", missing) + ").\n\nThis usually means the slice solve did not complete successfully. Re-solve the slice and try again.");
        return true;
    }

    /** Deletes a slice snapshot for the given setup. */
    public void deleteSnapshot(SpeakerSetup setup, SliceSnapshot snapshot)
    {
        snapshotService.deleteSliceSnapshot(setup, snapshot);
    }

    /**
     * Returns {@code true} when an auto-saved snapshot exists for the given setup.
     */
    public boolean hasAutoSavedSnapshot(SpeakerSetup setup)
    {
        return snapshotService.hasAutoSavedSnapshot(setup);
    }

    /**
     * Exports saved snapshots as an amp stack file.
     *
     * @param outputFile destination file
     * @throws IOException if the export fails
     */
    public void exportSnapshotsAsAmpStackFile(List<SliceSnapshot> snapshots, File outputFile)
            throws IOException
    {
        snapshotService.exportSnapshotsAsAmpStackFile(snapshots, outputFile);
    }

    /** Export saved slice snapshots as a d3optim bundle. */
    public void exportSnapshotsAsD3OptimBundle(List<SliceSnapshot> snapshots, File outputFile)
            throws IOException
    {
        snapshotService.exportSnapshotsAsD3OptimBundle(snapshots, outputFile);
    }

    /** Export saved slice snapshots as an EASE-X GLC file. */
    public void exportSnapshotsAsEaseXGLC(SpeakerSetup setup, List<SliceSnapshot> snapshots, File outputFile)
            throws IOException
    {
        snapshotService.exportSnapshotsAsEaseXGLC(setup, snapshots, outputFile);
    }


    public SnapshotRecallTask recallSnapshot(SpeakerSetup setup, SliceSnapshot snapshot)
    {
        // Only builds the recall task; nothing is restored until the caller runs it.
        return new SnapshotRecallTask(snapshotService, setup, snapshot);
    }

    public void restoreSnapshotTransientData(D4SliceModel model, SliceSnapshot snapshot)
    {
        snapshotService.restoreTransientData(model, snapshot);
    }

    // ── Undo / Redo delegates ─────────────────────────────────────────────────

    /**
     * Undoes the last command.
     */
    public void undo()
    {
        cmdManager.undo();
    }

    /**
     * Redoes the last undone command.
     */
    public void redo()
    {
        cmdManager.redo();
    }

    // ── Private helper ─────────────────────────────────────────────────────────

    private void execute(Command cmd)
    {
        // Every edit path funnels through here so each change lands on the shared undo/redo stack.
        cmdManager.execute(cmd);
    }
}
