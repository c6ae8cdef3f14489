package com.evberen.d3.ui.base.components.d3viewer.handlers;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.common.javafx.components.fxviewer.RotationCenter;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.common.javafx.components.fxviewer.handler.ViewerEvent;
import com.evberen.common.utils.StackTraceUtils;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.CoordinateProjection;
import com.evberen.d3.core.slice.domain.SliceInitialisation;
import com.evberen.d3.core.slice.domain.SlicePlaneIntersection;
import com.evberen.d3.core.updater.base.ModelUpdaterTaskService;
import com.evberen.d3.core.updater.base.ResultCallback;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Orientation;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.d3viewer.MainViewer;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.extra.SectionPlaneObject;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.CameraPresetService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.SymmetryUIService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for switching to slice view.
 *
 * <p>
 * When in this mode the main 3D viewer camera preset is set to the selected line array speaker
 * setup, showing its side "profile" view in parallel projection. All other enabled speaker
 * setups are disabled while the slice view is active and re-enabled on exit.
 */
@Singleton
public class Switch2SliceViewHandler extends AbstractPhysicalObjectHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(Switch2SliceViewHandler.class);

    /**
     * Action ids whose context tabs are disabled while slice view is active and re-enabled on
     * exit; ids not found in the registry are skipped.
     */
    private static final String[] contextTabActionsIds = {//
            "ChangeContextCoverageAction",      //
            "ChangeContextVenueAction",         //
            "ChangeContextLoudspeakersAction",  //
            "ChangeContextSplAction"};

    @Inject
    @Named("primaryStage")
    private Stage mainStage;
    @Inject
    private ProjectModelService modelService;
    @Inject
    private CameraPresetService cameraPresetService;
    @Inject
    private UIModel uiModel;
    @Inject
    private SymmetryUIService symmetryService;
    @Inject
    private ModelUpdaterTaskService taskService;
    @Inject
    private SelectionUIService selectionService;
    @Inject
    private RendererManagerService rendererManagerService;
    @Inject
    protected LookupCachesUIService lookupCachesUIService;
    @Inject
    private ActionsRegistry actionsRegistry;
    @Inject
    private D3AppConfig appConfig;
    @Inject
    private SplCalculationStateModel splCalculationStateModel;

    /**
     * Visibility states captured on entry and restored in the exit camera preset's finished
     * handler.
     */
    private boolean axisVisible;
    private boolean splVisible;
    private boolean symmetryPlanesVisible;

    /** All non-disabled speaker setups saved at enter time, restored at exit. */
    private List<SpeakerSetup> enabledSpeakerSetups;
    /** Setups an exit is still to enable again when its camera transition ends. */
    private List<SpeakerSetup> exitPendingSetups = List.of();

    /** Centre of the slice subject speaker in scene coordinates, captured at enter time. */
    private Point3D sliceEntrySpeakerCentre;

    /** True while the slice-view mode is active. */
    private boolean handling;
    /**
     * Camera state snapshot taken on entry before the slice preset overrides it; replayed on exit,
     * with its position shifted if the speaker moved.
     */
    private CameraPreset cameraPreset;
    private ViewerModel viewerModel;
    private FXViewer sliceViewer;
    private SpeakerSetup speakerSetup;
    /** The metres per pixel saved on slice-view entry, restored on exit. */
    private double savedMetresPerPixel;
    /** The view depth scale saved on slice-view entry, restored on exit. */
    private double savedViewDepthScale;

    /** Catches the ESC key to exit slice view. */
    private EventHandler<KeyEvent> escKeyHandler = event -> {
        if (event.getCode() == KeyCode.ESCAPE) {
            exitSliceView();
        }
    };

    /** The viewer used when slice view is entered programmatically. */
    private FXViewer viewer;
    /** Callback invoked after switching the slice subject so the view can be fitted to the slice model. */
    private Runnable onSliceFitRequested;

    /**
     * @param viewer the viewer instance used by {@link #enterSliceView(SpeakerSetup)}.
     */
    public void setViewer(final FXViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Sets the callback to invoke after the slice subject has been switched to another speaker.
     *
     * @param onSliceFitRequested runnable to trigger view fitting.
     */
    public void setOnSliceFitRequested(final Runnable onSliceFitRequested) {
        this.onSliceFitRequested = onSliceFitRequested;
    }

    /**
     * Programmatically enters slice view mode for the given speaker setup, bypassing the
     * double-click event flow.
     *
     * @param setup the speaker setup to enter slice view for.
     */
    public void enterSliceView(final SpeakerSetup setup) {
        if (viewer == null) {
            LOGGER.warn("Cannot enter slice view: viewer not set");
            return;
        }
        final SpeakerSetupObject setupObj = (SpeakerSetupObject) lookupCachesUIService
                .findInCache(Object3DGroup.SOUND_SYSTEM, setup.getId());
        if (setupObj != null && isSwitchToSliceViewEnabled(setupObj)) {
            if (!selectionService.isSelected(setup)) {
                selectionService.select(setupObj);
            }
            // The flag is set before switching so that listeners fired during the switch see slice
            // view as active, and it is reset if the switch throws so a later entry is not
            // blocked.
            handling = true;
            try {
                switchToSliceView(setupObj, viewer);
            } catch (RuntimeException e) {
                handling = false;
                throw e;
            }
        }
    }

    /**
     * @return the speaker setup the slice view is currently anchored on, or {@code null} if
     *         slice view is not active.
     */
    public SpeakerSetup getCurrentSpeakerSetup() {
        // Returns null once slice view has exited even though the field keeps its last value.
        return handling ? speakerSetup : null;
    }

    /**
     * Returns the pickable 3D arrays for 3D-mode speaker switching: those that were enabled at
     * slice-view entry ({@link #enabledSpeakerSetups}), are {@link SpeakerType#ARRAY} and are not
     * mirror-symmetry counterparts. The current slice subject is included (picking it is a no-op
     * in {@link #switchSpeaker}).
     *
     * @return the pickable arrays, or empty when slice view is not active.
     */
    public List<SpeakerSetup> getPickableLineArrays() {
        if (!handling || enabledSpeakerSetups == null) {
            return List.of();
        }
        final Set<SpeakerSetup> mirrors = symmetryService.getMirroredSpeakers();
        return enabledSpeakerSetups.stream()
                .filter(s -> s.getType() == SpeakerType.ARRAY)
                .filter(s -> !mirrors.contains(s))
                .toList();
    }

    /**
     * Re-roots slice view on a different line array in response to a 3D speaker pick. A mirror is
     * redirected to its master. When slice view is not active, it is entered instead.
     *
     * @param newSetup the picked array (may be a mirror), or {@code null}.
     */
    public void switchSpeaker(final SpeakerSetup newSetup) {
        if (newSetup == null) {
            return;
        }
        if (!handling) {
            enterSliceView(newSetup);
            return;
        }
        final SpeakerSetup target = symmetryService.isMirror(newSetup)
                ? symmetryService.getMaster(newSetup) : newSetup;
        // Identity comparison: picking the current subject, or the mirror of it, does nothing.
        if (target == speakerSetup) {
            return;
        }
        // Deferred to a later FX pulse; the state is checked again there.
        Platform.runLater(() -> {
            // Slice view may have exited, or another switch may have run, between the request and
            // this pulse.
            if (handling && target != speakerSetup) {
                switchToSpeaker(target);
            }
        });
    }

    /** Swaps the slice subject speaker and applies the slice camera preset for the new one. */
    private void switchToSpeaker(final SpeakerSetup newSetup) {
        // Captured before persisting, because persistCurrentSliceModel writes to whatever
        // speakerSetup refers to at call time.
        final SpeakerSetup outgoing = speakerSetup;

        // 1. Persist the outgoing speaker's slice model.
        persistCurrentSliceModel();

        // 2. Swap enabled state: only the new speaker stays enabled.
        unregisterListeners(outgoing);
        // Notifications are suppressed so that disabling one speaker and enabling the other does
        // not trigger separate updates for each change.
        splCalculationStateModel.runWithoutNotifications(() -> {
            outgoing.setDisabled(true);
            newSetup.setDisabled(false);
        });
        // Assigned only after the outgoing model has been persisted and its listener removed.
        this.speakerSetup = newSetup;

        // 3. Register listeners and load the new speaker's slice model.
        if (!selectionService.isSelected(newSetup)) {
            selectionService.select(newSetup);
        }
        registerListeners(newSetup);
        setD4SliceModel(newSetup);

        // 4. Apply the slice camera preset for the new speaker without animation.
        viewerModel.setAnimatedTransition(false);
        viewerModel.setCameraPreset(buildSliceCameraPreset(newSetup));
        // 5. Request a fit of the view to the new slice subject.
        if (onSliceFitRequested != null) {
            onSliceFitRequested.run();
        }
        LOGGER.info("Slice view switched from '{}' to '{}'", outgoing.getName(), newSetup.getName());
    }

    /**
     * Programmatically exits slice view mode, restoring the normal 3D view.
     */
    public void exitSliceView() {
        if (handling) {
            try {
                // The finally block clears the flag even if the restore fails, so slice view can
                // be entered again.
                switchToNormalView();
            } finally {
                handling = false;
            }
        }
    }

    @Inject
    public Switch2SliceViewHandler(EventsService eventsService) {
        super(EventType.PRIMARY_BUTTON_DOUBLE_CLICKED);
        eventsService.registerEventHandler(new ProjectClosingListener() {

            @Override
            public void handleProjectClosingEvent() {
                // On project close, the handler tears down its own state but does not restore the
                // camera or re-enable speakers, because the project is going away.
                if (handling) {
                    mainStage.getScene().removeEventHandler(KeyEvent.KEY_PRESSED, escKeyHandler);
                    unregisterListeners(speakerSetup);
                    uiModel.setSlice(null);
                    viewerModel.getConstraints().remove(ViewerModel.Constraint.LOCK_ORBIT);
                    uiModel.setViewMode(ViewMode.NORMAL);
                    handling = false;
                }
            }
        });
    }

    @Override // on speaker setup
    public void handle(final AbstractPhysicalObject<?> physicalObject, final ViewerEvent event) {
        HierarchyLookup lookup = new HierarchyLookup(new Class[]{SpeakerSetupObject.class}, physicalObject);
        final SpeakerSetupObject setupObj = (SpeakerSetupObject) lookup.findSceneObject();
        if (isSwitchToSliceViewEnabled(setupObj)) {
            // The flag is set before switching so that isSwitchToSliceViewEnabled rejects
            // re-entrant double-clicks.
            handling = true;
            switchToSliceView(setupObj, event.getViewer());
            return;
        }
    }

    private boolean isSwitchToSliceViewEnabled(final SpeakerSetupObject setupObj) {
        // Entry requires slice view to be inactive, a deployed ARRAY setup with an orientation
        // other than NONE, the setup allowed in the current context, and slice mode enabled in the
        // configuration.
        return !handling && setupObj != null
                && selectionService.isAllowedInCurrentContext(setupObj.getModelObject().getClass())
                && !setupObj.getModelObject().getDeployment().getOrientation().equals(Orientation.NONE)
                && setupObj.getModelObject().getType() == SpeakerType.ARRAY
                && appConfig.isSliceModeEnabled();
    }

    private <T extends AbstractD3Action> void enableAction(final String actionId,
            final boolean enable, final boolean registerListeners) {

        final T actionInstance = (T) actionsRegistry.findAction(actionId);
        // The listener is removed first so it is never attached twice and setDisabled below does
        // not re-trigger it.
        if (actionInstance != null && actionInstance.getActionId().equals(actionId)) {
            actionInstance.disabledProperty().removeListener(contextTabsDisabledPropertyListener);
            actionInstance.setDisabled(!enable);
            if (registerListeners) {
                // While slice view is active, a listener on each tab action re-disables it if
                // anything else enables it. On exit the listener is not re-attached.
                actionInstance.disabledProperty().addListener(contextTabsDisabledPropertyListener);
            }
        }
    }

    private final void enableContextTabs(final boolean enable, final boolean registerListeners) {
        for (String contextTabActionsId : contextTabActionsIds) {
            enableAction(contextTabActionsId, enable, registerListeners);
        }
    }

    private final void enableContextTabs(final boolean enable) {
        enableContextTabs(enable, true);
    }

    private final ChangeListener<? super Boolean> contextTabsDisabledPropertyListener = (obs, oldVal, newVal) -> {
        updateControlsDisabledStatus(newVal);
    };

    private void updateControlsDisabledStatus(final Boolean disabled) {
        // Only an enable during slice view is reverted; disables are left alone.
        if (handling && !disabled) {
            enableContextTabs(false);
        }
    }

    /**
     * Builds a camera preset for the slice view of the given speaker setup, looking along the
     * speaker's turn direction with a level vertical angle. When a section plane object is
     * present, {@code objBounds} is set from its bounds so the zoom level adapts to the room
     * geometry.
     *
     * @param setup the speaker setup whose turn drives the camera geometry.
     * @return a configured {@link CameraPreset} ready for {@code setCameraPreset}.
     */
    private CameraPreset buildSliceCameraPreset(final SpeakerSetup setup) {
        final CameraPreset preset = cameraPresetService.createCameraPreset(viewerModel, "New");
        preset.setVerAngle(0);
        // The camera looks perpendicular to the speaker's facing, giving the side profile.
        // Example: with a turn of 30, the horizontal angle is 120.
        preset.setHorAngle(setup.getTurn() + 90);
        // Object bounds: the section plane bounds, moved back by 2% of the width along the
        // turn direction and narrowed to 80% of the width.
        final ObjectsLookupCache sectionPlaneCache =
                lookupCachesUIService.findCache(Object3DGroup.SECTION_PLANES);
        final SectionPlaneObject sectionPlane =
                (SectionPlaneObject) sectionPlaneCache.findCached(setup.getId());
        if (sectionPlane != null) {
            final Bounds b = sectionPlane.getBoundsInLocal();
            // Rotates about the bounds' min corner by the negative turn about Z, so the offset
            // below is applied along the turn direction.
            final Rotate rot = new Rotate(-setup.getTurn(), b.getMinX(), b.getMinY(), b.getMinZ(), Rotate.Z_AXIS);
            final Translate tr = new Translate(b.getMinX() - b.getWidth() * 0.02, b.getMinY(), b.getMinZ());
            // Example: with a width of 10 and minX of 0, the corner moves 0.2 back along the turn,
            // and the fitted width becomes 8.
            final Point3D backPoint = rot.createConcatenation(tr).transform(0, 0, 0);
            final Bounds newBounds = new BoundingBox(backPoint.getX(), backPoint.getY(), backPoint.getZ(),
                    b.getWidth() * 0.8, b.getHeight(), b.getDepth());
            LOGGER.trace("Section Plane Bounding Box: {}, Slice View Camera preset Bounding Box: {}", b, newBounds);
            preset.setObjBounds(newBounds);
        }
        return preset;
    }

    private void switchToSliceView(SpeakerSetupObject setupObject, FXViewer viewer) {
        final SpeakerSetup selectedSetup = setupObject.getModelObject();
        // if a mirror was selected, redirect to its master
        if (symmetryService.isMirror(selectedSetup)) {
            final SpeakerSetup master = symmetryService.getMaster(selectedSetup);
            LOGGER.info("Slice view requested for mirror '{}' — redirecting to master '{}'",
                    selectedSetup.getName(), master.getName());
            selectionService.select(master);
            final SpeakerSetupObject masterObject = (SpeakerSetupObject) lookupCachesUIService
                    .findCache(Object3DGroup.SOUND_SYSTEM)
                    .findCached(master.getId());
            if (masterObject != null) {
                // If the master has no scene object, the mirror's object is kept as the subject.
                setupObject = masterObject;
            }
        }
        speakerSetup = setupObject.getModelObject();
        viewerModel = viewer.getModel();
        sliceViewer = viewer;
        // Snapshot the current camera state (before we override it for the slice view).
        cameraPreset = cameraPresetService.createCameraPreset(viewerModel, "Preset");
        // Capture entry speaker centre for recentring the camera on exit.
        sliceEntrySpeakerCentre = speakerSceneCentre(setupObject);
        savedMetresPerPixel = viewerModel.getMetresPerPixel();
        savedViewDepthScale = viewerModel.getViewDepthScale();
        // Only setups enabled at entry are recorded; exit re-enables exactly these, leaving setups
        // that were already disabled as they were.
        enabledSpeakerSetups = modelService.getSoundSystem().getSpeakerSetups().stream()
                .filter(s -> !s.isDisabled() || exitPendingSetups.contains(s))
                .collect(Collectors.toList());
        axisVisible = viewerModel.isAxisVisible();
        splVisible = rendererManagerService.getRendererActiveStatus("spl-renderer");
        symmetryPlanesVisible = symmetryService.isAnyVisible();
        // Disable every other enabled speaker setup without individual notifications.
        splCalculationStateModel.runWithoutNotifications(
                () -> enabledSpeakerSetups.stream().filter(setup -> setup != speakerSetup).forEach(setup -> setup.setDisabled(true)));
        if (!selectionService.isSelected(speakerSetup)) {
            selectionService.select(speakerSetup);
        }
        // Switch to parallel projection without refitting the viewpoint.
        viewerModel.setSuppressViewpointFit(true);
        viewerModel.setProjection(ViewerModel.Projection.PARALLEL);
        viewerModel.setSuppressViewpointFit(false);
        // Build slice camera preset and animate the transition.
        final CameraPreset newCamPreset = buildSliceCameraPreset(speakerSetup);
        viewerModel.setAxisVisible(false);
        symmetryService.setAllVisible(false);
        // Runs after the animation completes: orbit is locked, tabs are disabled, the model is
        // built, and ESC handling starts only once the slice pose is reached.
        newCamPreset.setFinishedHandler(ae -> {
            viewerModel.getConstraints().add(ViewerModel.Constraint.LOCK_ORBIT);
            enableContextTabs(false);
            computeSliceAsync();
            registerListeners(speakerSetup);
            mainStage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, escKeyHandler);
        });
        uiModel.setViewMode(ViewMode.SLICE);
        viewerModel.setXAxisPositiveLabel("Slice X");
        viewerModel.setXAxisNegativeLabel("");
        viewerModel.getMiniAxisViewModel().setYAxisVisible(false);
        viewerModel.setZAxisPositiveLabel("Slice Z");
        viewerModel.setZAxisNegativeLabel("");
        viewerModel.getMiniAxisViewModel().setLockToTransform(new Rotate(90, Rotate.Y_AXIS));
        // Animation is enabled only for this preset change, then turned off so later camera
        // changes are instant.
        viewerModel.setAnimatedTransition(true);
        viewerModel.setCameraPreset(newCamPreset);
        viewerModel.setAnimatedTransition(false);
    }

    private void switchToNormalView() {
        final SpeakerSetup exitingSetup = speakerSetup;
        // 0. Shift the exit camera preset by how far the exiting speaker moved during slice view.
        recentreExitPresetOnSpeaker(exitingSetup);
        mainStage.getScene().removeEventHandler(KeyEvent.KEY_PRESSED, escKeyHandler);
        // 1. Stop listening to the slice subject.
        unregisterListeners(speakerSetup);
        // 2. Save the current slice model to the setup.
        persistCurrentSliceModel();
        // 2b. Clear slice scene objects and overlays before replacing the model.
        if (sliceViewer instanceof MainViewer mainViewer) {
            mainViewer.getD4SliceExtension().clearModel();
        }
        // 3. Reset the model to null
        uiModel.setD4SliceModel(null);
        // The setups of this session, still to be enabled until the camera has returned
        final List<SpeakerSetup> setupsToEnable = enabledSpeakerSetups;
        exitPendingSetups = setupsToEnable;
        // set translate and rotation center in finished handler
        cameraPreset.setFinishedHandler(ae -> {
            exitPendingSetups = List.of();
            // A slice view entered again before the camera returned has taken these setups over
            if (handling) {
                return;
            }
            viewerModel.setRotationCenter(
                    new RotationCenter(new Point3D(cameraPreset.getxRotCenter(), cameraPreset.getyRotCenter(), cameraPreset.getzRotCenter()), false));
            viewerModel.getViewingTranslate().setX(cameraPreset.getXPos());
            viewerModel.getViewingTranslate().setY(cameraPreset.getYPos());
            viewerModel.getViewingTranslate().setZ(cameraPreset.getZPos());
            uiModel.setSlice(null);
            viewerModel.getConstraints().remove(ViewerModel.Constraint.LOCK_ORBIT);
            // Re-enable the speaker setups that were enabled at entry, then flush the pending hint.
            splCalculationStateModel.runWithoutNotifications(
                    () -> setupsToEnable.forEach(setup -> setup.setDisabled(false)));
            splCalculationStateModel.flushPendingHint();
            viewerModel.setAxisVisible(axisVisible);
            symmetryService.setAllVisible(symmetryPlanesVisible);
            enableContextTabs(true, false);
            // Deferred to a later pulse so the SPL renderer is reactivated after the speakers are
            // re-enabled.
            Platform.runLater(() -> rendererManagerService.setRendererActiveStatus("spl-renderer", splVisible));
            // Reselect the exiting speaker.
            if (exitingSetup != null) {
                selectionService.select(exitingSetup);
            }
        });
        uiModel.setViewMode(ViewMode.NORMAL);
        viewerModel.configureDefaultAxisLabels();
        viewerModel.getMiniAxisViewModel().setYAxisVisible(true);
        viewerModel.getMiniAxisViewModel().setLockToTransform(null);
        // Restore the projection saved at entry without refitting the viewpoint.
        if (cameraPreset.getProjection() != null) {
            viewerModel.setSuppressViewpointFit(true);
            viewerModel.setProjection(cameraPreset.getProjection());
            viewerModel.setSuppressViewpointFit(false);
            // Cleared after use so the preset application below does not switch projection again.
            cameraPreset.setProjection(null);
        }
        // Restore the metres per pixel and view depth saved at slice-view entry.
        viewerModel.setMetresPerPixel(savedMetresPerPixel);
        viewerModel.setViewDepthScale(savedViewDepthScale);
        viewerModel.setAnimatedTransition(true);
        viewerModel.setCameraPreset(cameraPreset);
        viewerModel.setAnimatedTransition(false);
    }

    /**
     * Shifts the exit camera preset by the world-space delta between the exiting speaker's
     * current scene position and its position at slice-view entry — a pure position slide
     * that leaves the preset's angles untouched.
     *
     * @param setup the speaker we were slicing (may be {@code null}).
     */
    private void recentreExitPresetOnSpeaker(final SpeakerSetup setup) {
        if (setup == null || sliceEntrySpeakerCentre == null) {
            return;
        }
        final SpeakerSetupObject setupObj = (SpeakerSetupObject) lookupCachesUIService
                .findInCache(Object3DGroup.SOUND_SYSTEM, setup.getId());
        final Point3D currentCentre = speakerSceneCentre(setupObj);
        if (currentCentre == null) {
            return; // speaker not found — keep the entry preset unchanged
        }
        // Example: if the speaker moved from (1,0,0) to (4,0,2), the delta is (3,0,2), and both
        // the camera and the rotation centre shift by it.
        final Point3D delta = currentCentre.subtract(sliceEntrySpeakerCentre);
        cameraPreset.setXPos(cameraPreset.getXPos() + delta.getX());
        cameraPreset.setYPos(cameraPreset.getYPos() + delta.getY());
        cameraPreset.setZPos(cameraPreset.getZPos() + delta.getZ());
        cameraPreset.setxRotCenter(cameraPreset.getxRotCenter() + delta.getX());
        cameraPreset.setyRotCenter(cameraPreset.getyRotCenter() + delta.getY());
        cameraPreset.setzRotCenter(cameraPreset.getzRotCenter() + delta.getZ());
    }

    /** Centre of the given speaker's bounds in the viewer's coordinate system, or {@code null} if unavailable. */
    private Point3D speakerSceneCentre(final SpeakerSetupObject setupObj) {
        if (setupObj == null || sliceViewer == null) {
            return null;
        }
        // The bounds are transformed into the viewer's coordinate system so that the entry and
        // exit centres are compared in the same frame.
        final Bounds bounds = sliceViewer.getCoordinateSystemTransform().transform(setupObj.getBoundsInParent());
        return new Point3D(
                (bounds.getMaxX() + bounds.getMinX()) / 2,
                (bounds.getMaxY() + bounds.getMinY()) / 2,
                (bounds.getMaxZ() + bounds.getMinZ()) / 2);
    }

    /**
     * Persists the current slice model from the UI model back to the current speaker setup.
     * Must be called while {@code speakerSetup} still refers to the outgoing slice subject.
     */
    private void persistCurrentSliceModel() {
        final D4SliceModel currentD4Model = uiModel.getD4SliceModel();
        if (currentD4Model != null && speakerSetup != null) {
            speakerSetup.setPersistedD4SliceModel(currentD4Model);
            LOGGER.debug("D4SliceModel persisted on setup {} — refPos={}", speakerSetup, currentD4Model.getReferencePosition());
        }
    }

    /** Marks the slice acoustics as dirty unless a recall is in progress. */
    private void markAcousticDirtyIfPresent() {
        D4SliceModel d4Model = uiModel.getD4SliceModel();
        // Skipped during a recall so that restoring a saved state does not invalidate its
        // acoustics.
        if (d4Model != null && !d4Model.isRecallInProgress()) {
            d4Model.getAcoustic2D().markDirty();
        }
    }

    /**
     * Re-projects the source position of the setup's persisted slice model after a position
     * change and refreshes the slice extension.
     */
    private void updateD4SlicePosition(final SpeakerSetup setup) {
        if (!(sliceViewer instanceof MainViewer mainViewer)) {
            return;
        }
        final D4SliceModel persisted = setup.getPersistedD4SliceModel();
        if (persisted == null || persisted.getSectionPlane() == null) {
            return;
        }
        final double turnAngle = setup.getTurn();
        final Point pos = setup.getPosition();
        final SectionPlane plane = persisted.getSectionPlane();
        if (pos != null) {
            // Here the projection uses the persisted section plane's origin, unlike
            // setD4SliceModel, which uses the array's X and Y with a Z of 0.
            Position2D sourcePos = CoordinateProjection.projectToSlice(
                    pos.getX(), pos.getY(), pos.getZ(),
                    plane.getOriginX(), plane.getOriginY(), plane.getOriginZ(),
                    turnAngle);
            persisted.setSourcePosition(sourcePos);
            persisted.setInitialUserVertex(
                    SliceInitialisation.calculateInitialUserVertex(
                            sourcePos, persisted.getSliceSection(), persisted.getBoundingBox()));
        }
        mainViewer.getD4SliceExtension().refreshAfterPositionChange(persisted);
    }

    /** Initialises the slice view model synchronously. */
    private void computeSliceAsync() {
        // Despite its name, this runs synchronously on the calling thread.
        setD4SliceModel(speakerSetup);
    }

    /**
     * Sets the D4SliceModel on the extension for the given speaker setup.
     *
     * <p>If the speaker setup already has a persisted {@link D4SliceModel} from a previous
     * slice session, it is restored directly. Otherwise a new empty model is created and
     * persisted to the setup.
     *
     * @param setup the speaker setup to set up the model for
     */
    private void setD4SliceModel(final SpeakerSetup setup) {
        if (!(sliceViewer instanceof MainViewer mainViewer)) {
            return;
        }
        final double turnAngle = setup.getTurn();
        final D4SliceModel persisted = setup.getPersistedD4SliceModel();
        if (persisted != null) {
            // Invalidate stale user drawing if the horizontal turn changed since last persist
            if (persisted.getUserSection() != null
                    && Double.compare(persisted.getTurnAngle(), turnAngle) != 0) {
                LOGGER.info("Horizontal turn changed ({} → {}), discarding user slice for setup: {}",
                        persisted.getTurnAngle(), turnAngle, setup);
                persisted.setUserSection(null);
                persisted.setReceiverPoints(null);
                persisted.setStartCoverageExtentPosition(null);
                persisted.setStopCoverageExtentPosition(null);
                persisted.setReferencePosition(null);
                persisted.getAcoustic2D().markDirty();
            }
            persisted.setTurnAngle(turnAngle);
            // Re-project the source position onto the slice through the array position
            final Point pos = setup.getPosition();
            // A missing position falls back to the origin for both the slice origin and the faces'
            // initialisation.
            final double ax = pos != null ? pos.getX() : 0.0;
            final double ay = pos != null ? pos.getY() : 0.0;
            if (pos != null) {
                Position2D sourcePos = CoordinateProjection.projectToSlice(
                        pos.getX(), pos.getY(), pos.getZ(),
                        ax, ay, 0.0,
                        turnAngle);
                persisted.setSourcePosition(sourcePos);
            }
            // Regenerate the transient section data from the current venue faces.
            initialiseTransientVisualData(persisted, ax, ay,
                    pos != null ? pos.getZ() : 0.0, turnAngle);
            // Trim height is applied after the section data is regenerated, because it depends on
            // that data.
            SliceCascades.updateTrimHeightPosition(persisted, setup);
            mainViewer.getD4SliceExtension().setModel(persisted, ax, ay, turnAngle);
            uiModel.setD4SliceModel(persisted);
            LOGGER.debug("D4SliceModel (persisted) set on extension for setup: {} — refPos={}", setup, persisted.getReferencePosition());
            return;
        }
        // A new model is named from the library id and the setup name.
        final D4SliceModel d4Model = new D4SliceModel(setup.getLibraryId() + " " + setup.getName());
        // Set the turn angle before the source position is set.
        d4Model.setTurnAngle(turnAngle);
        // Project the speaker's position onto the slice.
        final Point pos = setup.getPosition();
        if (pos != null) {
            Position2D sourcePos = CoordinateProjection.projectToSlice(
                    pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX(), pos.getY(), 0.0,
                    turnAngle);
            d4Model.setSourcePosition(sourcePos);
        }
        // Initialise transient visual data derived from venue faces:
        // sectionPlane, boundingBox, sliceSection, and initialUserVertex.
        final double ax = pos != null ? pos.getX() : 0.0;
        final double ay = pos != null ? pos.getY() : 0.0;
        initialiseTransientVisualData(d4Model, ax, ay, pos != null ? pos.getZ() : 0.0, turnAngle);
        // Initialise trim height position from the speaker setup
        SliceCascades.updateTrimHeightPosition(d4Model, setup);
        mainViewer.getD4SliceExtension().setModel(d4Model, ax, ay, turnAngle);
        uiModel.setD4SliceModel(d4Model);
        // Persist new model to setup so future slice entries restore it
        setup.setPersistedD4SliceModel(d4Model);
        LOGGER.debug("Created new empty D4SliceModel for setup: {}", setup);
    }

    /**
     * Computes transient visual data from venue faces via {@link SliceInitialisation}
     * and populates the given model's transient fields (sectionPlane, boundingBox,
     * sliceSection, initialUserVertex) and, if unset, its sliceOrigin.
     */
    private void initialiseTransientVisualData(final D4SliceModel model, double arrayX, double arrayY, double arrayZ, double turnAngle) {
        final List<SlicePlaneIntersection.VenueFace3D> venueFaces = extractVenueFaces();
        // With no faces, the model's section fields are left as they were, null for a new model.
        if (venueFaces.isEmpty()) {
            LOGGER.debug("No venue faces found — skipping slice section initialisation");
            return;
        }
        final SliceInitialisation.InitResult result = SliceInitialisation.initialise(
                arrayX, arrayY, arrayZ, turnAngle,
                venueFaces,
                5.0, 5.0);
        model.setSectionPlane(result.sectionPlane());
        model.setBoundingBox(result.boundingBox());
        model.setSliceSection(result.sliceSection());
        model.setInitialUserVertex(result.initialUserVertex());
        // An existing slice origin is kept so that a restored model stays anchored where it was.
        if (model.getSliceOrigin() == null) {
            model.setSliceOrigin(result.sliceOrigin());
        }
        LOGGER.debug("Initialised transient visual data: {} venue faces → {} slice section segments, boundingBox={}",
                venueFaces.size(), result.sliceSection().size(), result.boundingBox());
    }

    /**
     * Collects all visible venue faces with at least three vertices from the scene graph as
     * {@link SlicePlaneIntersection.VenueFace3D} instances.
     */
    private List<SlicePlaneIntersection.VenueFace3D> extractVenueFaces() {
        final ObjectsLookupCache venueCache = lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
        final List<SlicePlaneIntersection.VenueFace3D> faces = new ArrayList<>();
        for (final var node : venueCache.getAllObjects()) {
            if (node instanceof FaceObject faceObject) {
                final Face face = faceObject.getModelObject();
                // Hidden faces are left out, so they do not take part in the slice section.
                if (!face.isVisible()) {
                    continue;
                }
                final List<Vertex> vertices = face.getChildren();
                // Fewer than three vertices cannot form a plane face.
                if (vertices.size() < 3) {
                    continue;
                }
                final double[][] verts = new double[vertices.size()][3];
                for (int i = 0; i < vertices.size(); i++) {
                    final Vertex v = vertices.get(i);
                    verts[i] = new double[]{v.getX(), v.getY(), v.getZ()};
                }
                faces.add(new SlicePlaneIntersection.VenueFace3D(verts, String.valueOf(face.getId())));
            }
        }
        return faces;
    }

    private void registerListeners(final SpeakerSetup setup) {
        setup.addEntityChangedListener(speakerSetupChangeListener);
    }

    private void unregisterListeners(final SpeakerSetup setup) {
        setup.removeEntityChangedListener(speakerSetupChangeListener);
    }

    /**
     * This listener is only attached to the current subject, between registerListeners and
     * unregisterListeners.
     */
    private PropertyChangedListener speakerSetupChangeListener = (PropertyChangedArgs args) -> {
        // Keeps the slice model and view in sync with edits to the current slice subject.
        switch (args.getPropertyName()) {
            case "position" -> {
                updateD4SlicePosition(speakerSetup);
                markAcousticDirtyIfPresent();
            }
            case "turn" -> {
                // Keep the view direction in sync with the new turn angle,
                // then rebuild the projected slice model for the new direction.
                viewerModel.getHorViewingRotate().setAngle(speakerSetup.getTurn() + 90);
                computeSliceAsync();
                markAcousticDirtyIfPresent();
            }
            case "tilt" -> markAcousticDirtyIfPresent();
            // Rearranging changes only the trim height; the acoustics are not marked dirty.
            case "rearranged" -> {
                D4SliceModel d4 = uiModel.getD4SliceModel();
                if (d4 != null) {
                    SliceCascades.updateTrimHeightPosition(d4, speakerSetup);
                }
            }
            default -> {}
        }
    };

    /** Runs a background task on the model-updater task service. */
    public <T> void runAsync(final String processId, final Callable<T> callable,
            final ResultCallback<T> resultCallback) {
        final BkgTask<T> asyncTask = new BkgTask<>(processId) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Runs on the FX thread after call() returns; a failed callable passes null here.
                resultCallback.processResult(getValue());
            }

            @Override
            protected T call() {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    LOGGER.error("Async call failed: {}\n{}", e.getMessage(), StackTraceUtils.getStackTrace(e));
                }
                return result;
            }
        };
        taskService.executeTask(asyncTask);
    }
}
