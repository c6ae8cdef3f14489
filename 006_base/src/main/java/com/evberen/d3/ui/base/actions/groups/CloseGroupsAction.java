package com.evberen.d3.ui.base.actions.groups;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.widgets.WidgetView;

import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Close the groups selection window.
 */
public class CloseGroupsAction extends AbstractD3Action {

    /**
     * Dependency injector.
     */
    @Inject protected Injector injector;

    /**
     * Service to retrieve the D3 project model.
     */
    @Inject private ProjectModelService projectModelService;

    /**
     * Create the action.
     */
    public CloseGroupsAction() {
        // The name is the bundle key for this action and differs in case from the other group
        // actions.
        super("CloseGroupsViewAction");
    }

    @Override
    public void configure() {
        super.configure();

        /* update properties */
        setFontAwesomeIcon(FontAwesome.Glyph.CLOSE, Color.WHITE);
        getStyleClass().add("close-button");
    }

    @Override
    public void performAction() {

        /* retrieve the primary application stage instance for later lookup */
        Key<Stage> key = Key.get(Stage.class, Names.named("primaryStage"));
        // The stage is looked up by the name "primaryStage", so a binding under that exact name
        // must exist or injection fails.
        Stage stage = injector.getInstance(key);

        /**
         * panel is contained into workspace
         */
        WidgetView node = (WidgetView) stage.getScene().getRoot().lookup("#groupsWidgetView");
        // Lookup returns null when no node with this id is in the scene, in which case nothing is
        // hidden or changed.
        if (node != null) {
            node.setVisible(false);
            // Highlighting of the selected groups is turned off so the view and the model flag
            // stay in step once the panel is hidden.
            projectModelService.getProject().getSoundSystem().getGroupItemsModel().highlightSelectedGroups.set(false);
        }
    }
}
