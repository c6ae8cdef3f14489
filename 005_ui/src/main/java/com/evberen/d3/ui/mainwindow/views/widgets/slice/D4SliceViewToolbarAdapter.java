package com.evberen.d3.ui.mainwindow.views.widgets.slice;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.d3.core.slice.domain.CoordinateProjection;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;
import com.evberen.d3.ui.base.components.d3viewer.EditViewer;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SliceViewToolbar;
import com.evberen.d3.ui.base.components.slice.d4.render.SliceInteractionManager;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.CameraPresetService;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.util.Duration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for D4SliceViewToolbar component.
 * Handles creation, configuration and lifecycle of the slice view toolbar.
 *
 * <h3>Fit to Slice</h3>
 * <p>Calculates camera bounds from the D4SliceModel extent and applies them to the viewer,
 * projecting the slice center into world space via CoordinateProjection.</p>
 *
 * <h3>Lifecycle Management</h3>
 * <p>Creating a toolbar disposes any previously created one. All callbacks are wired here.</p>
 *
 * @see D4SliceViewToolbar
 * @see SliceInteractionManager
 */
public class D4SliceViewToolbarAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SliceViewToolbarAdapter.class);

    @Inject
    private SliceCommandUIService cmdService;

    @Inject
    private ControlsFactoryUIService controlsFactory;

    @Inject
    private UIModel uiModel;

    @Inject
    private CameraPresetService cameraPresetService;

    private D4SliceViewToolbar toolbar;

    /** Run when the camera move of an auto-fit ({@link #fitToSliceDelayed}) has finished. */
    private Runnable onFitSettled;

    /**
     * Creates a D4SliceViewToolbar for the given D4 model.
     *
     * @param model The D4SliceModel to associate with the toolbar
     * @return The created D4SliceViewToolbar
     */
    public D4SliceViewToolbar createToolbar(D4SliceModel model) {
        // Create toolbar fresh for this model
        if (toolbar != null) {
            // A new toolbar replaces the old one. Callbacks have to be wired again with
            // wireCallbacks, because they are not carried over.
            toolbar.dispose();
        }

        toolbar = new D4SliceViewToolbar(model, cmdService, controlsFactory);

        return toolbar;
    }

    /**
     * Wires toolbar callbacks to the interaction manager, slice view handler and viewer.
     *
     * @param interactionManager The rendering layer's interaction manager
     * @param sliceViewHandler The slice view handler for exit and speaker switching
     * @param viewer The EditViewer for fit-to-slice functionality
     */
    public void wireCallbacks(SliceInteractionManager interactionManager,
                              Switch2SliceViewHandler sliceViewHandler,
                              EditViewer viewer) {
        if (toolbar == null) {
            LOGGER.warn("wireCallbacks called before createToolbar");
            return;
        }

        // Trace request callback
        toolbar.setOnTraceRequested(interactionManager::startTrace);

        // Fit to slice callback - uses D4SliceModel bounds for camera positioning
        toolbar.setOnFitRequested(() -> fitToSlice(viewer));

        // Exit slice view callback
        toolbar.setOnExitRequested(sliceViewHandler::exitSliceView);

        // Receiver array picking: populate pickable lines + wire callbacks
        toolbar.setLineArrays(sliceViewHandler.getPickableLineArrays());
        toolbar.setSelectedSpeaker(sliceViewHandler.getCurrentSpeakerSetup());
        toolbar.setOnSpeakerSelected(sliceViewHandler::switchSpeaker);

        LOGGER.debug("D4SliceViewToolbar callbacks wired");
    }

    /**
     * Fit the camera to show the entire slice extent, animated.
     *
     * @param viewer The EditViewer to update camera on
     */
    private void fitToSlice(EditViewer viewer) {
        fitToSlice(viewer, true, null);
    }

    /**
     * Instantly fit camera to slice extent (no animation).
     *
     * @param viewer The EditViewer to update camera on
     */
    public void fitToSliceInstant(EditViewer viewer) {
        fitToSlice(viewer, false, null);
    }

    /**
     * Sets the callback run once an auto-fit has settled. It is not run when the fit is skipped
     * (no viewer, model or bounds).
     */
    public void setOnFitSettled(Runnable onFitSettled) {
        this.onFitSettled = onFitSettled;
    }

    private void fitToSlice(EditViewer viewer, boolean animated, Runnable settled) {
        if (viewer == null) {
            return;
        }

        D4SliceModel d4Model = uiModel.getD4SliceModel();
        if (d4Model == null) {
            return;
        }

        Bounds sliceBounds = calculateSliceBoundsFromD4(d4Model);
        if (sliceBounds == null) {
            return;
        }

        CameraPreset preset = cameraPresetService.createCameraPreset(viewer.getModel(), "FitSlice");
        preset.setObjBounds(sliceBounds);
        if (animated) {
            preset.setAnimationDuration(0.25);
        }
        if (settled != null) {
            preset.setFinishedHandler(evt -> settled.run());
        }

        // Animation is turned on only for this single preset change and then reset, so other
        // camera changes stay instant.
        viewer.getModel().setAnimatedTransition(animated);
        viewer.getModel().setCameraPreset(preset);
        viewer.getModel().setAnimatedTransition(false);
    }

    /** Animated fit after the given delay, if the slice has sections. */
    public void fitToSliceDelayed(EditViewer viewer, double delaySeconds) {
        D4SliceModel d4Model = uiModel.getD4SliceModel();
        // Only the slice sections are checked here, while the bounds prefer the user section.
        // Without sections, no fit is scheduled even if a user section exists.
        if (d4Model == null || d4Model.getSliceSection().isEmpty()) {
            return;
        }
        // The fit runs later on the FX thread and reads the model again at that time, so it uses
        // whatever model is current when the delay ends.
        PauseTransition delay = new PauseTransition(Duration.seconds(delaySeconds));
        delay.setOnFinished(evt -> fitToSlice(viewer, true, onFitSettled));
        delay.play();
    }

    private Bounds calculateSliceBoundsFromD4(D4SliceModel d4Model) {
        // The bounds start inverted so that the first point sets both min and max.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        UserSection userSection = d4Model.getUserSection();
        // A non-empty user section takes precedence over the slice sections. The source position
        // widens the extent on every side.
        if (userSection != null && userSection.getVertexCount() > 0) {
            for (UserSectionVertex v : userSection.getVertices()) {
                minX = Math.min(minX, v.getX());
                maxX = Math.max(maxX, v.getX());
                minZ = Math.min(minZ, v.getZ());
                maxZ = Math.max(maxZ, v.getZ());
            }
            Position2D src = d4Model.getSourcePosition();
            if (src != null) {
                minX = Math.min(minX, src.getX());
                minZ = Math.min(minZ, src.getZ());
                maxX = Math.max(maxX, src.getX());
                maxZ = Math.max(maxZ, src.getZ());
            }
        } else {
            List<LineSegment2D> sections = d4Model.getSliceSection();
            if (sections == null || sections.isEmpty()) {
                return null;
            }
            for (LineSegment2D seg : sections) {
                Position2D s = seg.getStart();
                Position2D e = seg.getEnd();
                minX = Math.min(minX, Math.min(s.getX(), e.getX()));
                maxX = Math.max(maxX, Math.max(s.getX(), e.getX()));
                minZ = Math.min(minZ, Math.min(s.getZ(), e.getZ()));
                maxZ = Math.max(maxZ, Math.max(s.getZ(), e.getZ()));
            }
            Position2D src = d4Model.getSourcePosition();
            if (src != null) {
                // Here the source only widens the left edge of the box, so a segment lying
                // further left still sets it.
                minX = Math.min(minX, src.getX());
            }
        }

        SectionPlane plane = d4Model.getSectionPlane();
        // A section plane is needed to project the 2D centre into world space. Without one, no fit
        // is done.
        if (plane == null) {
            return null;
        }

        double turnAngle = d4Model.getTurnAngle();
        double originX = plane.getOriginX();
        double originY = plane.getOriginY();

        // The extent is measured in slice coordinates X and Z. Only the centre is projected, and
        // the size is used as it is.
        double sliceCenterX = (minX + maxX) / 2.0;
        double sliceCenterZ = (minZ + maxZ) / 2.0;
        double sliceWidth = maxX - minX;
        double sliceHeight = maxZ - minZ;

        double[] worldCenter = CoordinateProjection.projectToWorld(
                sliceCenterX, sliceCenterZ, originX, originY, 0.0, turnAngle);

        // Scale the larger slice dimension to size the camera's target box
        double maxDim = Math.max(sliceWidth, sliceHeight);
        // For example, a largest side of 26 gives a box side of 26 × 0.5384615384615384 = 14.
        double zoomBoost = 0.5384615384615384;
        double boostedDim = maxDim * zoomBoost;

        // Square footprint around the world center with a fixed height of 1.0
        return new BoundingBox(
                worldCenter[0] - boostedDim / 2.0, worldCenter[1] - 0.5, worldCenter[2] - boostedDim / 2.0,
                boostedDim, 1.0, boostedDim
        );
    }

    /**
     * Gets the current toolbar instance.
     */
    public D4SliceViewToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Disposes the toolbar and releases resources.
     */
    public void dispose() {
        if (toolbar != null) {
            toolbar.dispose();
            toolbar = null;
        }
    }
}
