/*
 * Gives each close action the same look: a white close glyph and the close-button style class,
 * which stylesheets can target. Subclasses supply the action id and performAction.
 */
package com.evberen.d3.ui.base.actions.workspace.widgets;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Base class of "close" actions.
 *
 */
public abstract class AbstractCloseWidgetAction extends AbstractD3Action {

    public AbstractCloseWidgetAction(String actionId) {
        super(actionId);
        setFontAwesomeIcon(FontAwesome.Glyph.CLOSE, Color.WHITE);
        getStyleClass().add("close-button");
    }
    
}
