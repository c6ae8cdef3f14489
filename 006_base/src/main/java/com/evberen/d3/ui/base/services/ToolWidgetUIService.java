/*
 * Keeps at most one tool widget open by storing its class in UIModel, and resets the user-tool
 * selection whenever a widget opens or closes.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.base.model.UIModel;

import javax.inject.Inject;

public class ToolWidgetUIService {

    @Inject
    private UIModel uiModel;
    @Inject
    private SelectionUIService selectionUIService;
    @Inject
    private UserToolsUIService userToolsUIService;

    /**
     * Open a given tool widget - replace an already opened tool if necessary.
     *
     * @param toolWidget Tool widget class to open.
     */
    public void open(Class<? extends ToolWidget> toolWidget) {
        if (isOpened()) {
            close();
        }
        // The selection is cleared before the new widget class is stored.
        selectionUIService.selectNone();
        uiModel.setOpenedToolWidget(toolWidget);
        // The new widget is already stored here, so resetToDefaultState selects no user tool.
        userToolsUIService.resetToDefaultState();
    }

    public void close() {
        uiModel.setOpenedToolWidget(null);
        userToolsUIService.resetToDefaultState();
    }

    public boolean isOpened() {
        return uiModel.getOpenedToolWidget() != null;
    }

    public boolean isOpened(Class<? extends ToolWidget> toolWidgetClass) {
        Class<? extends ToolWidget> openedToolWidget = uiModel.getOpenedToolWidget();
        if (openedToolWidget != null) {
            // Exact class equality, so a subclass of the requested widget class does not match.
            return openedToolWidget.equals(toolWidgetClass);
        } else {
            return false;
        }
    }
}
