/*
 * Draws nothing; it keeps the POSITION_MARKERS scene group's visibility in line with the UIModel
 * user-view map. setRootObject registers a map listener and applies the current visibility at
 * once, and clear detaches the listener.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;

import javafx.collections.MapChangeListener;
import javafx.scene.Group;

import javax.inject.Inject;

public class PositionMarkerRenderer extends AbstractRenderer {


    @Inject
    private UIModel uiModel;
    /**
     * The listener fires for every key in the map but acts only on POSITION_MARKERS. It reads the
     * current state through isGroupVisible rather than from the change itself, and it does nothing
     * when no FX group is found.
     */
    private final MapChangeListener<Object3DGroup, Boolean> userViewChanged = change -> {
        if (change.getKey() == Object3DGroup.POSITION_MARKERS) {
            Group fxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.POSITION_MARKERS);
            if (fxGroup != null) {
                fxGroup.setVisible(uiModel.isGroupVisible(Object3DGroup.POSITION_MARKERS));
            }
        }
    };


    public PositionMarkerRenderer() {
        super("position-marker-renderer");
    }


    @Override
    protected void onActivationChanged(boolean activated) {

    }


    @Override
    public void setRootObject(Project project) {
        // Removing the listener before adding it leaves exactly one registration, even when
        // setRootObject is called several times.
        uiModel.getUserViewMap().removeListener(userViewChanged);
        uiModel.getUserViewMap().addListener(userViewChanged);
        Group fxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.POSITION_MARKERS);
        if (fxGroup != null) {
            // The listener only sees later changes, so the current visibility has to be applied
            // here.
            fxGroup.setVisible(uiModel.isGroupVisible(Object3DGroup.POSITION_MARKERS));
        }
    }


    @Override
    public void clear() {
        uiModel.getUserViewMap().removeListener(userViewChanged);
    }


    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.POSITION_MARKERS);
    }


}
