/*
 * Switches the UI to the SPL context with a black MAFont icon. The inherited performAction later
 * passes the stored UIContext.SPL to the UI model.
 */
package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.model.UIContext;

import javafx.scene.paint.Color;

/**
 * This action switches views to SPL SetupnSurfaces.
 *
 */
public class ChangeContextSplAction extends AbstractChangeContextAction {

    public ChangeContextSplAction() {
        super("ChangeContextSplAction");
        setMAFontIcon(MAFont.Glyph.SPL_CONTEXT, Color.BLACK);
        setContext(UIContext.SPL);
    }

}
