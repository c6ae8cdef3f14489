/*
 * Toggles the visibility of the groups widget found in the primary stage's scene and keeps the
 * group-highlight flag of the project's group model in step with it. When the widget becomes
 * visible, the SPL context action is run so the displayed values are refreshed.
 */
package com.evberen.d3.ui.base.actions.groups;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextSplAction;
import com.evberen.d3.ui.base.components.widgets.WidgetView;

import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Show the groups selection window.
 */
public class ShowGroupsAction extends AbstractD3Action {

    /**
     * Dependency injector.
     */
    @Inject protected Injector injector;

    /**
     * Create the action.
     */
    public ShowGroupsAction(String name) {
        // The name chosen here is the action key; subclasses pass their own, and the no-argument
        // constructor uses the default.
        super(name);
    }

    /**
     * Create the action.
     */
    public ShowGroupsAction() {
        this("showgroupsAction");
    }

    @Override
    public void configure() {
        super.configure();
        setFontAwesomeIcon(FontAwesome.Glyph.GROUP, Color.BLACK, 16);
    }

    @Override
    public void performAction() {

        /* retrieve the primary application stage instance for later lookup */
        Key<Stage> key = Key.get(Stage.class, Names.named("primaryStage"));
        // The stage is fetched by its "primaryStage" binding name, so the lookup below searches
        // the whole main window scene.
        Stage stage = injector.getInstance(key);

        /* panel contained into workspace */
        WidgetView node = (WidgetView) stage.getScene().getRoot().lookup("#groupsWidgetView");
        // If no node has the id groupsWidgetView, the action does nothing.
        if (node != null) {
            node.setVisible(!node.isVisible());
            // Read after the toggle, so highlighting is on exactly while the widget is shown.
            projectModelService.getProject().getSoundSystem().getGroupItemsModel().highlightSelectedGroups
                    .set(node.isVisible());
            // The refresh runs only on opening; hiding skips it.
            if (node.isVisible()) {
                /* refresh the values in display */
                ChangeContextSplAction refe = injector.getInstance(ChangeContextSplAction.class);
                refe.performAction();
            }
        }
    }
}
