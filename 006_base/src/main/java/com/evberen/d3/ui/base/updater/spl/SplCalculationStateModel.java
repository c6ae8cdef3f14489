package com.evberen.d3.ui.base.updater.spl;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.CacheHint.CacheType;
import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import java.util.HashSet;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of the SPL calculation: collects the model changes that affect the SPL into a pending
 * {@link CacheHint} (so the next calculation recomputes only what changed), marks the SPL dirty,
 * starts calculations on request, and repeats them automatically after changes when the GPU
 * auto-recalculation is on and a calculation has completed since the project was opened.
 */
@Singleton
public class SplCalculationStateModel extends AbstractModelUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplCalculationStateModel.class);

    @Inject
    private UIModel uiModel;

    @Inject
    private SoundPressureUIService soundPressureUIService;

    @Inject
    private D3UserConfig userConfig;

    /** Changes not calculated yet; null when nothing changed since the last calculation. */
    private CacheHint pendingHint;
    /** True once a calculation has completed since the project was created or loaded. */
    private boolean initialCalcCompleted;
    /** Nesting depth of {@link #runWithoutNotifications(Runnable)}. */
    private int suppressDepth;
    /**
     * Created on first use, on the FX thread, and restarted on every announced change.
     */
    private PauseTransition autoRecalcDelay;

    @Override
    public void initialise() {
        // The SPL task clears the dirty flag when it has finished a calculation.
        uiModel.getIndicators().splDirtyProperty().addListener((observable, wasDirty, dirty) -> {
            // Only the change from dirty to clean counts as a finished calculation.
            if (wasDirty && !dirty) {
                initialCalcCompleted = true;
                if (pendingHint != null) {
                    // Changes made while the calculation ran are still to be calculated.
                    notifyChange();
                }
            }
        });
        // These settings rebuild the receivers and the speaker data (the project workspace drops
        // them and marks the SPL dirty): no partial calculation may reuse the last faces and meshes.
        userConfig.addPropertyChangeListener(evt -> {
            if (Set.of(D3UserConfig.LINEAR_RESOLUTION, D3UserConfig.LINEAR_RESOLUTION_SPACING, D3UserConfig.BASE_PATCH_LENGTH,
                    D3UserConfig.LOD_CHANGE_RATE, D3UserConfig.ALLOW_FAST_UPDATES).contains(evt.getPropertyName())) {
                // This replaces any pending hint without announcing it; marking the SPL dirty is
                // left to the workspace.
                pendingHint = new CacheHint(CacheType.FULL);
            }
        });
    }

    //------------------------------------------------------------------------------------//
    //--------------------------------------   API   -------------------------------------//
    //------------------------------------------------------------------------------------//

    /**
     * Calculates the SPL for the pending changes (everything if there are none recorded).
     */
    public void requestRecalc() {
        runOnFxThread(() -> {
            // A running calculation is not interrupted. The pending hint stays and is used by the
            // next request.
            if (soundPressureUIService.isSplRunning() || !soundPressureUIService.isSplAvailable()) {
                LOGGER.debug("SPL calculation not started (running: {}), pending hint {}", soundPressureUIService.isSplRunning(), pendingHint);
                return;
            }
            // With no recorded changes, for example right after a project load, everything is
            // calculated.
            CacheHint hint = pendingHint != null ? pendingHint : new CacheHint(CacheType.FULL);
            // The hint is cleared before the task starts, so changes made while it runs are
            // collected into a new hint.
            pendingHint = null;
            LOGGER.debug("Starting SPL calculation with {}", hint);
            soundPressureUIService.runSPLTask(hint);
        });
    }

    /**
     * Calculates the whole SPL again.
     */
    public void requestFullRecalc() {
        // Any narrower pending hint is overridden.
        pendingHint = new CacheHint(CacheType.FULL);
        requestRecalc();
    }

    /**
     * Runs model changes whose SPL effects are collected but not announced (no dirty flag, no
     * automatic calculation) until {@link #flushPendingHint()}.
     */
    public void runWithoutNotifications(Runnable changes) {
        // Counting the depth lets calls nest: changes are announced again only after the outermost
        // call returns. The finally keeps the count right if the changes throw.
        suppressDepth++;
        try {
            changes.run();
        } finally {
            suppressDepth--;
        }
    }

    /**
     * Announces the changes collected so far (marks the SPL dirty and, if on, calculates it).
     */
    public void flushPendingHint() {
        // Nothing is marked dirty when no change was collected.
        if (pendingHint != null) {
            notifyChange();
        }
    }

    public boolean isInitialCalcCompleted() {
        return initialCalcCompleted;
    }

    //------------------------------------------------------------------------------------//
    //-------------------------------   CHANGE COLLECTING   ------------------------------//
    //------------------------------------------------------------------------------------//

    private void recordChange(CacheType type, Set<Long> setupIds) {
        CacheHint hint = new CacheHint(type, setupIds);
        // Merging: with no pending hint the new one is taken. Changes of the same stage other than
        // FULL unite their setup ids, so SPATIAL {1} then SPATIAL {2} gives SPATIAL {1, 2}.
        if (pendingHint == null) {
            pendingHint = hint;
        } else if (pendingHint.getCacheType() == type && type != CacheType.FULL) {
            Set<Long> ids = new HashSet<>(pendingHint.getChangedSetupIds());
            ids.addAll(setupIds);
            pendingHint = new CacheHint(type, ids);
        } else {
            // Different stages changed: only a full calculation covers both.
            pendingHint = new CacheHint(CacheType.FULL);
        }
        // Inside runWithoutNotifications the change is only collected.
        if (suppressDepth == 0) {
            notifyChange();
        }
    }

    private void recordFullChange() {
        recordChange(CacheType.FULL, Set.of());
    }

    private void notifyChange() {
        // Changes can arrive on other threads; the indicator and the pause transition are touched
        // only on the FX thread.
        runOnFxThread(() -> {
            uiModel.getIndicators().setSplDirty(true);
            // No automatic calculation runs before the first calculation has completed since the
            // project was opened.
            if (initialCalcCompleted && userConfig.fastGpuSpl() && userConfig.gpuAutoRecalc()) {
                scheduleAutoRecalc();
            }
        });
    }

    private void scheduleAutoRecalc() {
        if (autoRecalcDelay == null) {
            autoRecalcDelay = new PauseTransition();
            autoRecalcDelay.setOnFinished(ae -> requestRecalc());
        }
        // Restarting the delay collects a burst of changes into one calculation.
        autoRecalcDelay.stop();
        // A negative configured delay is taken as 0.
        autoRecalcDelay.setDuration(Duration.millis(Math.max(0L, userConfig.gpuAutoRecalcDelayMs())));
        autoRecalcDelay.playFromStart();
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Dropping the pending hint makes the next calculation a full one. Stopping the delay cancels
     * an automatic calculation scheduled for the old project.
     */
    private void resetState() {
        pendingHint = null;
        initialCalcCompleted = false;
        if (autoRecalcDelay != null) {
            runOnFxThread(autoRecalcDelay::stop);
        }
    }

    //------------------------------------------------------------------------------------//
    //---------------------------------   MODEL EVENTS   ---------------------------------//
    //------------------------------------------------------------------------------------//

    @Override
    public void handleProjectCreatedEvent(Project proj) {
        resetState();
    }

    @Override
    public void handleProjectLoadedEvent(Project proj) {
        resetState();
        // A loaded project has no SPL yet, so it is marked dirty; a created project is not.
        runOnFxThread(() -> uiModel.getIndicators().setSplDirty(true));
    }

    @Override
    public void handleProjectClosedEvent() {
        resetState();
    }

    @Override
    public void handleSpeakerSetupChangedEvent(SpeakerSetup setup, String propertyKey, PropertyChangedArgs args) {
        switch (propertyKey) {
            // Placement changes need only the spatial stage, for this setup alone.
            case "position", "turn", "tilt", "trimHeight" -> recordChange(CacheType.SPATIAL, Set.of(setup.getId()));
            case "inputGain", "inputDelay", "inputInverted" -> recordChange(CacheType.SYSTEM_EQ, Set.of(setup.getId()));
            case "inputFilterSet" -> recordChange(CacheType.SOURCE_EQ, Set.of(setup.getId()));
            case "disabled", "muted", "soloed", "unsoloed", "deployment", "tfMatrix", "boxCountChanged", "rearranged", "libraryId",
                    "splayRolloff" -> recordFullChange();
            default -> {
                // Names, states, meters and headroom don't change the SPL.
            }
        }
    }

    @Override
    public void handleSpeakerSetupAddedEvent(SpeakerSetup setup) {
        recordFullChange();
    }

    @Override
    public void handleSpeakerSetupRemovedEvent(SpeakerSetup setup) {
        recordFullChange();
    }

    @Override
    public void handleSpeakerChangedEvent(AbstractSpeaker speaker, String propertyKey) {
        switch (propertyKey) {
            case "delay", "gain", "muted", "inputRoutingId" -> recordFullChange();
            default -> {
                // Other speaker properties don't change the SPL.
            }
        }
    }

    @Override
    public void handleInputGroupChangedEvent(InputGroup source, String propertyKey) {
        // Only renaming an input group leaves the SPL as it is.
        if (!"name".equals(propertyKey)) {
            recordFullChange();
        }
    }

    @Override
    public void handleInputSettingsChangedEvent(InputSettings source, String propertyKey) {
        switch (propertyKey) {
            // Weighting and spectrum changes carry no setup ids: they apply to all setups.
            case "weighting" -> recordChange(CacheType.WEIGHTING, Set.of());
            case "spectrumType", "music" -> recordChange(CacheType.SPECTRUM, Set.of());
            // Any other input setting is treated as a full change.
            default -> recordFullChange();
        }
    }

    @Override
    public void handleVenueChangedEvent(Venue venue, String propertyPath) {
        recordFullChange();
    }

    @Override
    public void handleFaceAddedEvent(Face addedFace) {
        recordFullChange();
    }

    @Override
    public void handleFaceRemovedEvent(Face removedFace) {
        recordFullChange();
    }

    @Override
    public void handleFaceChangedEvent(Face changedFace, String propertyPath) {
        recordFullChange();
    }

    @Override
    public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity entity) {
        recordFullChange();
    }

    @Override
    public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
        recordFullChange();
    }

    @Override
    public void handleAudienceHeightChanged(Composite<?> c, double oldValue, double newValue) {
        recordFullChange();
    }
}
