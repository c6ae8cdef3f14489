/*
 * Inserts a new quad face through the command service. It needs no selection and shows a black
 * quad face glyph.
 */
package com.evberen.d3.ui.base.actions.venue;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.CommandUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public class InsertQuadFaceAction extends AbstractD3Action {

    @Inject
    private CommandUIService commandService;

    public InsertQuadFaceAction() {
        super("addquadfaceaction");
    }

    @Override
    public void configure() {
        super.configure();
        setMAFontIcon(MAFont.Glyph.QUAD_FACE, Color.BLACK);
        setSplInvalidAction(true);
    }

    @Override
    public void performAction() {
        // The command service decides where and how the face is added.
        commandService.insertQuadFace();
    }
}
