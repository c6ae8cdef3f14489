/*
 * Switches the UI to the coverage context. The constructor picks a black umbrella icon and stores
 * UIContext.COVERAGE, which the inherited performAction passes to the UI model.
 */
package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.d3.ui.base.model.UIContext;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * This action switches views to Coverage.
 *
 */
public class ChangeContextCoverageAction extends AbstractChangeContextAction {

    @Inject
    public ChangeContextCoverageAction() {
        super("ChangeContextCoverageAction");
        setFontAwesomeIcon(FontAwesome.Glyph.UMBRELLA, Color.BLACK);
        setContext(UIContext.COVERAGE);
    }

}
