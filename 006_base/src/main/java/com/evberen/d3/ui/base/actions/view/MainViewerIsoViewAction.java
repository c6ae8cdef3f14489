package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerIsoViewAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * {@link MainViewerIsoViewAction} implements the isometric view action for the
 * main 3D viewer. In this action the camera is moved into the isometric view.
 */
public class MainViewerIsoViewAction extends ViewerIsoViewAction {
  /**
   * Initialize the action.
   */
  public MainViewerIsoViewAction() {
    super("MainViewerIsoViewAction");
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean disabled = super.evaluateDisabled();
    // Isometric view is unavailable in SLICE mode, in addition to the base-class disabled
    // conditions.
    disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;    
    return disabled;
  }  
}
