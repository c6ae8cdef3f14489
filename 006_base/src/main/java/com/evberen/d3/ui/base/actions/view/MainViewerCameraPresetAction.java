/*
 * Applies a camera preset to the main viewer. A caller first stores the preset with
 * setCameraPreset and then executes the action, which passes the preset to the UI model's main
 * viewer model. The action is disabled while the view mode is SLICE.
 */
package com.evberen.d3.ui.base.actions.view;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;

import javax.inject.Inject;

public class MainViewerCameraPresetAction extends AbstractD3Action{

    @Inject private UIModel uiModel;

    private CameraPreset cameraPreset;

    public MainViewerCameraPresetAction() {
        this("MainViewerCameraPresetAction");
    }

    public MainViewerCameraPresetAction(String actionId) {
        super(actionId);
    }

    @Override
    protected boolean evaluateDisabled() {
        boolean disabled = super.evaluateDisabled();
        // The SLICE check is added on top of the base rules, so an action the base class disables
        // stays disabled.
        disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
        return disabled;
    }

    /**
     * Sets the camera preset to use for this action, prior to executing it.
     */
    public void setCameraPreset(CameraPreset cameraPreset) {
        this.cameraPreset = cameraPreset;
    }

    @Override
    public void performAction() {
        // If no preset has been set, executing does nothing.
        if (cameraPreset != null) {
            uiModel.getMainViewerModel().setCameraPreset(cameraPreset);
        }
    }

}
