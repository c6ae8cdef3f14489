/*
 * Switches the UI to the loudspeakers context. The constructor sets a black loudspeaker icon and
 * stores UIContext.LOUDSPEAKERS for the inherited performAction to hand to the UI model.
 */
package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.model.UIContext;

import javafx.scene.paint.Color;

/**
 * This action switches views to Loudspeakers.
 *
 */
public class ChangeContextLoudspeakersAction extends AbstractChangeContextAction {

    public ChangeContextLoudspeakersAction() {
        super("ChangeContextLoudspeakersAction");
        setMAFontIcon(MAFont.Glyph.LOUDSPEAKER, Color.BLACK);
        setContext(UIContext.LOUDSPEAKERS);
    }

}
