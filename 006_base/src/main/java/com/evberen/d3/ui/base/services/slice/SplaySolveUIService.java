package com.evberen.d3.ui.base.services.slice;

import com.google.inject.Singleton;
import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.d3.core.optcore.response.wrappers.SplayResults;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.StatusBarUIService;

import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * Thin UI orchestration for splay solve.
 * Responsibilities:
 *  1. Build inputs (D4LineArrayInputFactory).
 *  2. Invoke SliceCommandUIService.solveSplay asynchronously.
 *  3. On success apply result (surgical pins + implied tilt) back to SpeakerSetup.
 *  4. Show an error dialog on failure and invoke a completion Runnable.
 */
@Singleton
public class SplaySolveUIService {

    private final SliceCommandUIService sliceCmdService;
    private final D4LineArrayInputFactory lineArrayInputFactory;
    private final ArraySetupService arraySetupService;
    private final StatusBarUIService statusBarService;

    /**
     * Everything is injected through the constructor.
     */
    @Inject
    public SplaySolveUIService(SliceCommandUIService sliceCmdService,
                               D4LineArrayInputFactory lineArrayInputFactory,
                               ArraySetupService arraySetupService,
                               StatusBarUIService statusBarService) {
        this.sliceCmdService = sliceCmdService;
        this.lineArrayInputFactory = lineArrayInputFactory;
        this.arraySetupService = arraySetupService;
        this.statusBarService = statusBarService;
    }

    /**
     * Initiates a splay solve. If setup or model is null, only onComplete is invoked.
     * Always invokes onComplete exactly once after success or failure handling.
     */
    public void solveSplay(SpeakerSetup setup, D4SliceModel model, Runnable onComplete) {
        // onComplete must not be null, because it is always called, even here.
        if (setup == null || model == null) {
            onComplete.run();
            return;
        }

        statusBarService.publishMessage("Solving Splay...");
        double rolloff = setup.getSplayRolloff();
        D4LineArrayInput lineArrayInput = lineArrayInputFactory.build(setup, model);

        // Allow access to the task from inside lambdas (task variable assigned after creation).
        final D4SolveSplayTask[] taskHolder = new D4SolveSplayTask[1];

        taskHolder[0] = sliceCmdService.solveSplay(
            model,
            setup,
            lineArrayInput,
            rolloff,
            () -> {
                // finally makes sure onComplete runs even if applying the result throws.
                try {
                    // On success apply surgical result (pins + implied tilt) via task holder.
                    String warning = applySplayResultSurgical(setup, taskHolder[0]);
                    // Replace indefinite status with timed message
                    if (warning == null) {
                        statusBarService.publishMessageWithTimeout("Splay solved");
                    } else {
                        statusBarService.publishWarningWithTimeout(warning);
                    }
                } finally {
                    onComplete.run();
                }
            },
            ex -> {
                try {
                    // Replace indefinite status with timed message
                    statusBarService.publishMessageWithTimeout("Splay solve failed");
                    // A null exception is shown as "Unknown error" instead of failing.
                    String msg = (ex != null) ? ex.getMessage() : "Unknown error";
                    DialogUtils.showAlert(Alert.AlertType.ERROR, "Solve Splay failed", msg);
                } finally {
                    onComplete.run();
                }
            }
        );
    }

    /**
     * With no results or no pins it shows an error and changes nothing; a NaN aim skips the tilt.
     * Returns a non-fatal warning for the status bar (the skipped tilt), or null.
     */
    public String applySplayResultSurgical(SpeakerSetup setup, D4SolveSplayTask task) {
        SplayResults sr = task.getSplayResults();
        if (sr == null || sr.getPinIndices() == null) {
            DialogUtils.showAlert(Alert.AlertType.ERROR, "Solve Splay", "No result");
            return null;
        }

        // Apply tilt first, then the pins
        String warning = null;
        if (!Double.isNaN(sr.getAimDeg())) {
            arraySetupService.tilt(setup, sr.getAimDeg());
        } else {
            warning = "Splay solved without an aim angle; tilt left unchanged";
        }

        arraySetupService.applyBulkBoxAngles(setup, sr.getPinIndices());

        // Mark fresh since we just applied a solve
        arraySetupService.markSplaySolveStale(setup, false);

        // Lock the splay after a successful solve
        arraySetupService.setSplayLocked(setup, true);
        return warning;
    }
}
