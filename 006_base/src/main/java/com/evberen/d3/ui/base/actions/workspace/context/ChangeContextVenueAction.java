/*
 * Switches the UI to the venue context with a black MAFont icon. The inherited performAction later
 * hands the stored UIContext.VENUE to the UI model.
 */
package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.model.UIContext;

import javafx.scene.paint.Color;

/**
 * This action switches views to Venue.
 *
 */
public class ChangeContextVenueAction extends AbstractChangeContextAction {

    public ChangeContextVenueAction() {
        super("ChangeContextVenueAction");
        setMAFontIcon(MAFont.Glyph.VENUE_CONTEXT, Color.BLACK);
        setContext(UIContext.VENUE);
    }

}
