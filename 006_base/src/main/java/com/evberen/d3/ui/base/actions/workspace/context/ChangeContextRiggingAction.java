/*
 * Switches the UI to the rigging context with a black chain icon. The inherited performAction
 * passes the stored UIContext.RIGGING to the UI model.
 */
package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.d3.ui.base.model.UIContext;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * This action switches views to Rigging.
 *
 */
public class ChangeContextRiggingAction extends AbstractChangeContextAction {

    public ChangeContextRiggingAction() {
        super("ChangeContextRiggingAction");
        setFontAwesomeIcon(FontAwesome.Glyph.CHAIN, Color.BLACK);
        setContext(UIContext.RIGGING);
    }

}
