/*
 * Hosts one tool widget inside a panel: setToolWidget builds the panel's controls on first use,
 * adds the widget to the root widget view with collapsing turned off and shows the panel, while
 * clear removes that widget, forgets it and hides the panel again, so isOpen reports whether a
 * widget is currently held.
 */
package com.evberen.d3.ui.mainwindow.views.toolwindows;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.workspace.widgets.CloseToolWidgetAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.mainwindow.base.AbstractPanel;

public class ToolWidgetPanel extends AbstractPanel {
    private ToolWidget toolWidget;

    public ToolWidgetPanel() {
        this.getStyleClass().add("tool-widget-panel");
    }

    public ToolWidget getToolWidget() {
        return toolWidget;
    }

    public void setToolWidget(ToolWidget toolWidget) {
        if (this.getRootWidgetView() == null) {
            this.initControls();
        }

        // The cast requires every ToolWidget passed in to also be an AbstractWidget, otherwise a
        // ClassCastException is thrown here.
        AbstractWidget widget = (AbstractWidget) toolWidget;

        widget.setCollapsible(false);
        this.getRootWidgetView().addWidget(widget);

        this.toolWidget = toolWidget;

        setVisible(true);
    }

    public boolean isOpen() {
        return this.toolWidget != null;
    }

    public void clear() {
        getRootWidgetView().removeWidget((AbstractWidget) toolWidget);
        toolWidget = null;
        setVisible(false);
    }

    @Override
    protected Class<? extends AbstractD3Action> getCloseActionClass() {
        return CloseToolWidgetAction.class;
    }
}
