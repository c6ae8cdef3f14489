/*
 * Clears the current selection through the selection service, but only when the UI model is not in
 * slice view mode. In SLICE mode, triggering it does nothing.
 */
package com.evberen.d3.ui.base.actions.workspace.widgets;

import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javax.inject.Inject;

/**
 * Action to close the actual selection.
 *
 */
public class CloseSelectionAction extends AbstractCloseWidgetAction {

    /**
     * Both services are field-injected, so they are null until the injector fills them after
     * construction, and performAction needs both.
     */
    @Inject
    private SelectionUIService selectionUIService;
    @Inject
    private UIModel uiModel;

    public CloseSelectionAction() {
        super("closeSelectionAction");
    }

    @Override
    public void performAction() {
        if (ViewMode.SLICE != uiModel.getViewMode()) {
            selectionUIService.selectNone();
        }
    }
}
