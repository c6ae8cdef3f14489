/*
 * Closes the open tool widget by delegating to the tool widget service. No widget type is passed,
 * so the service decides what to close.
 */
package com.evberen.d3.ui.base.actions.workspace.widgets;

import com.evberen.d3.ui.base.services.ToolWidgetUIService;

import javax.inject.Inject;

/**
 * Action to close the actual opened tool widget.
 *
 */
public class CloseToolWidgetAction extends AbstractCloseWidgetAction {

    @Inject
    private ToolWidgetUIService toolWidgetUIService;

    public CloseToolWidgetAction() {
        super("closeToolWidgetAction");
    }

    @Override
    public void performAction() {
        toolWidgetUIService.close();
    }
}
