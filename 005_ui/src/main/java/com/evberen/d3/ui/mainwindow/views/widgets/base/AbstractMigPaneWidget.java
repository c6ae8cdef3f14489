/*
 * Base for project widgets whose content is a MigPane: attach builds a fresh layout through
 * createPaneLayout, installs it as the widget content and only then calls the subclass's
 * initControls, so subclasses can add controls to getRootLayout there. detach empties the layout's
 * children, and the next attach replaces the pane with a new one. The injected services are shared
 * with subclasses for building controls and looking up actions.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.base;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.utils.WidgetLayoutFactory;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public abstract class AbstractMigPaneWidget extends AbstractWidget implements ProjectWidget {
    @Inject
    protected ControlsFactoryUIService controlsFactory;
    @Inject
    protected ActionsRegistry actionsRegistry;
    @Inject
    protected D3UserConfig userConfig;
    @Inject
    protected WidgetLayoutFactory layoutFactory;

    private MigPane rootLayout;

    public AbstractMigPaneWidget() {
        super();
    }

    public AbstractMigPaneWidget(WidgetDisplayStyle... style) {
        super(style);
    }

    protected MigPane getRootLayout() {
        return rootLayout;
    }

    @Override
    public void attach(Project project) {
        rootLayout = createPaneLayout();
        setWidgetContent(rootLayout);

        initControls();
    }

    @Override
    public void detach(Project project) {
        rootLayout.getChildren().clear();
    }

    protected abstract void initControls();

    /**
     * Default is the single-column layout from the injected factory; subclasses override this to
     * set their own columns and gaps.
     */
    protected MigPane createPaneLayout() {
        return layoutFactory.createSingleColumnLayout();
    }
}
