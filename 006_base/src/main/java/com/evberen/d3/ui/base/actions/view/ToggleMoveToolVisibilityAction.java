/*
 * Shows or hides the marker move tool through the scene manager service and keeps the action's
 * selected state matching it. After attachModel, changes to the POSITION_MARKERS entry of the UI
 * model's user view map update the selected state, and the tool's current visibility is read once.
 * The action starts disabled and selected, and it is disabled while no project exists.
 */
package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.collections.MapChangeListener;

import javax.inject.Inject;

/**
 * Toggle visibility of the marker move tool in the 3D view.
 */
public class ToggleMoveToolVisibilityAction extends AbstractD3Action {

    @Inject private UIModel uiModel;
    @Inject private SceneManagerUIService sceneManagerUIService;

    private final MapChangeListener<Object3DGroup, Boolean> userViewChanged = (
            change) -> {
                // Entries for other object groups are ignored; for POSITION_MARKERS the added
                // value becomes the selected state.
                if (change.getKey() == Object3DGroup.POSITION_MARKERS) {
                    setSelected(change.getValueAdded());
                }
    };

    public ToggleMoveToolVisibilityAction() {
        super("togglemovetoolvisibility");
        setProjectDependentAction(true);
        setDisabled(true);
        setSelected(true);
    }

    @Override
    protected boolean evaluateDisabled() {
        return !projectModelService.isProjectCreated();
    }

    @Override
    public void attachModel() {
        super.attachModel();
        uiModel.getUserViewMap().addListener(userViewChanged);
        // Refresh selected state.
        boolean visible = sceneManagerUIService.isMoveToolVisible();
        setSelected(visible);
    }

    @Override
    public void detachModel() {
        super.detachModel();
        uiModel.getUserViewMap().removeListener(userViewChanged);
    }

    @Override
    public void performAction() {
        boolean visible = sceneManagerUIService.isMoveToolVisible();
        sceneManagerUIService.setMoveToolVisible(!visible);
        // The selected state is set directly from the flipped value instead of waiting for a map
        // change.
        setSelected(!visible);
    }

}
