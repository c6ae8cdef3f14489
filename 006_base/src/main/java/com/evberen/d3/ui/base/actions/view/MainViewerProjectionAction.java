package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerProjectionAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * This action toggles the projection of the
 * main 3D viewer.
 */
public class MainViewerProjectionAction extends ViewerProjectionAction {
  /**
   * Initialize the action.
   */
  public MainViewerProjectionAction() {
    super("MainViewerProjectionAction");
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean disabled = super.evaluateDisabled();
    // Projection toggling is disabled in SLICE mode, in addition to the base-class conditions.
    disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
    return disabled;
  }
}
