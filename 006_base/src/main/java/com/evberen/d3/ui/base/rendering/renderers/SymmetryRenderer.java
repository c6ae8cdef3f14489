/*
 * Keeps one 3D plane object for each symmetry plane of the project's sound system, registered in
 * the symmetry-plane lookup cache under the plane's id and placed under the symmetry-planes FX
 * group. setRootObject fills every field, so it must run before any other method or listener.
 * Sound-system events add or remove planes, plane events re-run updateSymmetryPlane, and
 * render-mode events on the FX group re-pick the material. Each update stretches the plane across
 * the venue shell's current layout bounds.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.google.common.math.DoubleMath;
import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.physical.SymmetryPlaneObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractModelRenderer;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.paint.Material;

/**
 * Renders symmetry planes.
 *
 */
public class SymmetryRenderer extends AbstractModelRenderer {

    /**
     * Added to the venue's Z extent, so the plane rises 2 units above the tallest part of the
     * shell.
     */
    public static final double PLANE_TOP_OFFSET = 2;
    /**
     * Added on both sides, so the plane's length is the venue span plus 3.
     */
    public static final double PLANE_BORDER_OFFSET = 1.5;

    private Group venueRootGroup;
    private SoundSystem soundSystem;

    private javafx.scene.Group rootFxGroup;

    public SymmetryRenderer() {
        super("symmetry-renderer");
    }

    /**
     * When activated, each plane gets its model's visible flag back and is resized; while
     * inactive, updateSymmetryPlane leaves visibility untouched.
     */
    @Override
    protected void onActivationChanged(boolean activated) {
        // update all symmetry planes
        for (SymmetryPlane plane : soundSystem.getSymmetryPlanes()) {
            updateSymmetryPlane(plane);
        }
    }

    @Override
    public void setRootObject(Project project) {
        soundSystem = project.getSoundSystem();
        venueRootGroup = project.getVenueShell().getRoot();
        rootFxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.SYMMETRY_PLANES);

        soundSystem.addEntityChangedListener(soundSystemListener);
        rootFxGroup.addEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        for (SymmetryPlane plane : soundSystem.getSymmetryPlanes()) {
            addSymmetryPlane(plane);
        }
    }

    @Override
    public void clear() {
        soundSystem.removeEntityChangedListener(soundSystemListener);
        rootFxGroup.removeEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        for (SymmetryPlane plane : soundSystem.getSymmetryPlanes()) {
            removeSymmetryPlane(plane);
        }
    }

    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.SYMMETRY_PLANES);
    }

    protected void addSymmetryPlane(SymmetryPlane symmetryPlane) {
        symmetryPlane.addEntityChangedListener(symmetryPlaneListener);

        SymmetryPlaneObject symmetryPlaneObject = modelFactoryService.createSymmetryPlane(symmetryPlane);
        // New planes start hidden while the renderer is inactive, because updateSymmetryPlane only
        // sets visibility when activated.
        if (!isActivated()) {
            symmetryPlaneObject.setVisible(false);
        }

        // Caching comes before the update, because updateSymmetryPlane finds the object through
        // the cache by plane id.
        getCache().startCaching(symmetryPlane.getId(), symmetryPlaneObject);
        rootFxGroup.getChildren().add(symmetryPlaneObject);

        symmetryPlaneObject.connectModelObject();
        updateSymmetryPlane(symmetryPlane);
    }

    private void removeSymmetryPlane(SymmetryPlane symmetryPlane) {
        // stopCaching returns the object it held, which is then disconnected and taken out of the
        // scene.
        SymmetryPlaneObject symmetryPlaneObject = (SymmetryPlaneObject) getCache().stopCaching(symmetryPlane.getId());
        symmetryPlaneObject.disconnectModelObject();
        rootFxGroup.getChildren().remove(symmetryPlaneObject);
    }

    private PropertyChangedListener symmetryPlaneListener = args -> {
        SymmetryPlane plane = (SymmetryPlane) args.getSource();

        if (args.isChanged("visible")) {
            updateSymmetryPlane(plane);
        }

        // A single event that changes both visibility and geometry runs the update twice.
        if (args.isChangedAny("startPointX", "startPointY", "direction")) {
            updateSymmetryPlane(plane);
        }
    };

    private PropertyChangedListener soundSystemListener = args -> {
        if (args.isChanged("symmetryPlanes", PropertyChange.ADDED)) {
            addSymmetryPlane((SymmetryPlane) args.getNewValue());
        }
        else if (args.isChanged("symmetryPlanes", PropertyChange.REMOVED)) {
            removeSymmetryPlane((SymmetryPlane) args.getNewValue());
        }
    };

    private void updateSymmetryPlane(SymmetryPlane plane) {
        SymmetryPlaneObject symmetryPlaneObject = (SymmetryPlaneObject) getCache().findCached(plane.getId());
        if (isActivated()) {
            symmetryPlaneObject.setVisible(plane.isVisible());
        }

        // The venue root's FX group is looked up in the venue-shell cache, so the venue must
        // already be rendered for its bounds to be read.
        javafx.scene.Group rootVenueGroup = (javafx.scene.Group) lookupCachesUIService.findInCache(
                Object3DGroup.VENUE_SHELL, venueRootGroup.getId());

        Bounds layoutBounds = rootVenueGroup.getLayoutBounds();
        // Example: Z bounds 0 to 8 give a height of 10.
        double height = layoutBounds.getMaxZ() - layoutBounds.getMinZ() + PLANE_TOP_OFFSET;
        symmetryPlaneObject.setHeight((float) height);

        double length;

        // Directions within 0.1 of zero (fuzzyCompare returns 0) run the plane along X, and any
        // other direction runs it along Y.
        if (DoubleMath.fuzzyCompare(plane.getDirection(), 0, .1) == 0) {
            double xMin = layoutBounds.getMinX() - PLANE_BORDER_OFFSET;
            double xMax = layoutBounds.getMaxX() + PLANE_BORDER_OFFSET;
            length = xMax - xMin;
            // Example: X bounds -10 to 20 give xMin -11.5, xMax 21.5 and length 33, and with a
            // start X of 5 the translation is -16.5.
            symmetryPlaneObject.setTranslateX(xMin - plane.getStartPointX());
            symmetryPlaneObject.setTranslateY(0);

        }
        else {
            double yMin = layoutBounds.getMinY() - PLANE_BORDER_OFFSET;
            double yMax = layoutBounds.getMaxY() + PLANE_BORDER_OFFSET;
            length = yMax - yMin;
            symmetryPlaneObject.setTranslateX(0);
            symmetryPlaneObject.setTranslateY(yMin - plane.getStartPointY());
        }
        symmetryPlaneObject.setLength((float) length);

        updateSymmetryPlaneMaterial(symmetryPlaneObject);
    }

    private void updateSymmetryPlaneMaterial(SymmetryPlaneObject symObject) {
        // Selected takes priority over highlighted, and normal is the fallback.
        if (symObject.getCurrentRenderModes().contains(RenderMode.SELECTED)) {
            Material material = symObject.getMaterialMap().get(RenderMode.SELECTED);
            symObject.setMaterial(material);
        }
        else if (symObject.getCurrentRenderModes().contains(RenderMode.HIGHLIGHTED)) {
            Material material = symObject.getMaterialMap().get(RenderMode.HIGHLIGHTED);
            symObject.setMaterial(material);
        }
        else {
            Material material = symObject.getMaterialMap().get(RenderMode.NORMAL);
            symObject.setMaterial(material);
        }
    }

    /**
     * Delegate listener for {@link RenderModeEvent#RENDER_MODE_CHANGED} events of symmetry plane FX objects.
     */
    private EventHandler<RenderModeEvent> renderModeListener = event -> {
        // Render-mode changes are ignored while inactive, and the material is picked again the
        // next time updateSymmetryPlane runs.
        if (!isActivated()) {
            return;
        }

        // Events from other nodes in the group are skipped.
        if (event.getTarget() instanceof SymmetryPlaneObject) {
            updateSymmetryPlaneMaterial((SymmetryPlaneObject) event.getTarget());
        }
    };

}
