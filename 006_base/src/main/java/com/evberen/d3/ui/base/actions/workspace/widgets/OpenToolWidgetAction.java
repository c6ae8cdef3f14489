package com.evberen.d3.ui.base.actions.workspace.widgets;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.ToolWidgetUIService;

import javax.inject.Inject;

/**
 * Action to open a tool widget specified by its type.
 *
 */
public class OpenToolWidgetAction extends AbstractD3Action {

    @Inject
    private UIModel uiModel;
    @Inject
    private ToolWidgetUIService toolWidgetUIService;

    private Class<? extends ToolWidget> toolWidgetClass;

    public OpenToolWidgetAction(String actionId) {
        super(actionId);
    }

    /**
     * @return the tool widget class that this action opens.
     */
    public Class<? extends ToolWidget> getToolWidgetClass() {
        return toolWidgetClass;
    }

    /**
     * @param toolWidgetClass the tool widget class that this action opens.
     */
    public void setToolWidgetClass(Class<? extends ToolWidget> toolWidgetClass) {
        this.toolWidgetClass = toolWidgetClass;
    }

    @Override
    public void performAction() {
        // A tool widget class must be set before the action runs; a null class fails here instead
        // of inside the service.
        if (toolWidgetClass == null) {
            throw new IllegalStateException("Hey dude, you forgot something!");
        }

        // Acts as a toggle: opens the widget when it is not open, otherwise closes it.
        if (!toolWidgetUIService.isOpened(toolWidgetClass)) {
            toolWidgetUIService.open(toolWidgetClass);
        } else {
            // This close names no class, so whatever widget is open is closed.
            toolWidgetUIService.close();
        }
    }
}
