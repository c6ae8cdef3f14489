/*
 * Variant of the groups toggle action with its own action name and a white group glyph; performing
 * it runs the toggle inherited from ShowGroupsAction.
 */
package com.evberen.d3.ui.base.actions.groups;

import com.google.inject.Injector;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Open the groups selection window.
 */
public class OpenGroupsAction extends ShowGroupsAction {

    /**
     * Dependency injector.
     */
    @Inject protected Injector injector;

    /**
     * Create the action.
     */
    public OpenGroupsAction() {
        // Passing a name gives this subclass its own action key instead of the parent's default.
        super("OpenGroupsViewAction");
    }

    @Override
    public void configure() {
        // The parent sets a black 16-size glyph first; the line below then replaces it with a
        // white one.
        super.configure();

        /* update properties */
        setFontAwesomeIcon(FontAwesome.Glyph.GROUP, Color.WHITE);
    }
}
