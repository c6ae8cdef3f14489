package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerMoveAction;

/**
 * {@link MainViewerMoveAction} implements the Move action for the main 3D
 * viewer.
 */
public class MainViewerMoveAction extends ViewerMoveAction {
    
    public MainViewerMoveAction() {
        // Only the action id differs from the base move action; no SLICE check is added here.
        super("MainViewerMoveAction");
    }
    
}
