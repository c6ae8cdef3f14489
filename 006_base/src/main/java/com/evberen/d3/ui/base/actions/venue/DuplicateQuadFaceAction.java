/*
 * Duplicates the currently selected quad face through the command service. It is tied to QuadFace
 * selections and uses a dedicated black glyph.
 */
package com.evberen.d3.ui.base.actions.venue;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.CommandUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public class DuplicateQuadFaceAction extends AbstractD3Action {

    @Inject
    private CommandUIService commandService;

    public DuplicateQuadFaceAction() {
        super("duplicatequadfaceaction");
    }

    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
        // Ties the action to QuadFace as its selection class.
        setActionSelectionClass(QuadFace.class);
        setMAFontIcon(MAFont.Glyph.DUPLICATE_QUAD_FACE, Color.BLACK);
    }

    @Override
    public void performAction() {
        QuadFace selectedFace = selectionUIService.getSelectedModelObject(QuadFace.class);
        // Does nothing when no QuadFace is selected.
        if (selectedFace != null) {
            commandService.duplicateQuadFace(selectedFace);
        }
    }
}
