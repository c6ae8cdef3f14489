package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerSideViewAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * {@link MainViewerSideViewAction} implements the side view action for the
 * main 3D viewer. In this action the camera is moved into side view.
 */
public class MainViewerSideViewAction extends ViewerSideViewAction {

    public MainViewerSideViewAction() {
        super("MainViewerSideViewAction");
    }

    @Override
    protected boolean evaluateDisabled() {
        boolean disabled = super.evaluateDisabled();
        // Side view is unavailable in SLICE mode; base-class disabled conditions are kept.
        disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
        return disabled;
    }
}
