package com.evberen.d3.ui.base.actions.groups;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Action for managing the groups; performing it currently does nothing.
 */
public class ManageGroupsAction extends AbstractD3Action {

    /**
     * Create the action.
     */
    public ManageGroupsAction() {
        // Bundle key for the action's text; note the lower-case prefix with a capital A.
        super("managegroupsAction");
    }

    @Override
    public void configure() {
        super.configure();
        setFontAwesomeIcon(FontAwesome.Glyph.PLUS_SQUARE, Color.GREEN);
    }

    /**
     * Intentionally empty; invoking the action has no effect.
     */
    @Override
    public void performAction() {
    }
}
