package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerTopViewAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * This action implements the top view action for the
 * main 3D viewer. In this action the camera is moved into top view.
 */
public class MainViewerTopViewAction extends ViewerTopViewAction {
  /**
   * Initialize the action.
   */
  public MainViewerTopViewAction() {
    super("MainViewerTopViewAction");
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean disabled = super.evaluateDisabled();
    // Top view is unavailable in SLICE mode; base-class disabled conditions are kept.
    disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
    return disabled;
  }
}
