/*
 * Base for anchored overlay panels. initControls fills the panel with a root WidgetView and lays a
 * close button over its top-right corner, wired to the action class that each subclass names.
 */
package com.evberen.d3.ui.base.components.dialogs.base;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.widgets.WidgetView;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public abstract class AbstractPanel extends AnchorPane {

    @Inject
    protected Injector injector;
    @Inject
    private ControlsFactoryUIService controlsFactoryUIService;
    @Inject
    private ActionsRegistry actionsRegistry;
    @Inject
    protected UIModel uiModel;

    private WidgetView rootWidgetView;
    private Button closeButton;

    public AbstractPanel() {
        super();
    }

    protected WidgetView getRootWidgetView() {
        return rootWidgetView;
    }

    protected abstract Class<? extends AbstractD3Action> getCloseActionClass();

    /**
     * Uses the injected factory and registry, so it must run after member injection and only once,
     * because each call adds another view and button.
     */
    protected void initControls() {
        rootWidgetView = new WidgetView();
        getChildren().add(rootWidgetView);
        AnchorPane.setTopAnchor(rootWidgetView, 0.0);
        AnchorPane.setRightAnchor(rootWidgetView, 0.0);
        AnchorPane.setBottomAnchor(rootWidgetView, 0.0);
        AnchorPane.setLeftAnchor(rootWidgetView, 0.0);
        closeButton = controlsFactoryUIService.createButton();
        actionsRegistry.bindAction(closeButton, getCloseActionClass());
        // Added after the root view so it is drawn above it, 1 pixel in from the top and right
        // edges.
        getChildren().add(closeButton);
        AnchorPane.setTopAnchor(closeButton, 1.0);
        AnchorPane.setRightAnchor(closeButton, 1.0);
    }
}
