/*
 * Adds this renderer's root FX group under the VENUE_SHELL scene group and keeps the materials of
 * the vertex objects beneath it in step with their render modes. setRootObject attaches the root
 * group, setVenueShell registers a render-mode handler on that same scene group, and clear empties
 * the group, removes the handler and then hands over to the base class. The handler only acts
 * while the renderer is activated.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.physical.VertexObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;

import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.paint.Material;

/**
 * Renders the venue shell and switches the materials of its objects when their render modes change.
 */
public class MainVenueRenderer extends AbstractVenueRenderer {

    /**
     * The handler is kept as one instance so that clear passes removeEventHandler the very object
     * that setVenueShell registered; evaluating this::handleRenderModeChanged again would create a
     * different object, and that one would not be removed.
     */
    private EventHandler<RenderModeEvent> renderModeListener;


    public MainVenueRenderer() {
        super("main-venue-renderer");
        this.renderModeListener = this::handleRenderModeChanged;
    }


    @Override
    protected void onActivationChanged(boolean activated) {
    }


    @Override
    public void setRootObject(Project project) {
        super.setRootObject(project);
        Group fxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        fxGroup.getChildren().add(getRootFxGroup());
    }


    @Override
    public void setVenueShell(com.evberen.d3.model.project.venue.shell.Group rootGroup) {
        super.setVenueShell(rootGroup);
        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        // Because the handler sits on the shell group, it receives RENDER_MODE_CHANGED events
        // fired at any node below it, and event.getTarget() is the node whose modes changed.
        fxVenueGroup.addEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, this.renderModeListener);
    }


    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
    }


    @Override
    public void clear() {
        sceneManagerUIService.clearFxGroup(Object3DGroup.VENUE_SHELL);
        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        // The handler comes off after the group is emptied, so events from nodes that are still
        // attached cannot reach it while it is being removed.
        fxVenueGroup.removeEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, this.renderModeListener);
        super.clear();
    }


    /**
     * Sets the material matching the target's current render modes: selected first, then highlighted,
     * otherwise normal.
     */
    private void handleRenderModeChanged(RenderModeEvent event) {
        // Events that arrive while the renderer is inactive are dropped, and the object keeps
        // whatever material it had.
        if (!isActivated()) {
            return;
        }
        if (event.getTarget() instanceof VertexObject) {
            VertexObject vertexObject = (VertexObject) event.getTarget();
            // SELECTED wins over HIGHLIGHTED: an object whose modes contain both gets the SELECTED
            // material, and one with neither gets the NORMAL material.
            if (vertexObject.getCurrentRenderModes().contains(RenderMode.SELECTED)) {
                Material material = vertexObject.getMaterialMap().get(RenderMode.SELECTED);
                vertexObject.setMaterial(material);
            } else if (vertexObject.getCurrentRenderModes().contains(RenderMode.HIGHLIGHTED)) {
                Material material = vertexObject.getMaterialMap().get(RenderMode.HIGHLIGHTED);
                vertexObject.setMaterial(material);
            } else {
                Material material = vertexObject.getMaterialMap().get(RenderMode.NORMAL);
                vertexObject.setMaterial(material);
            }
        }
    }


}
