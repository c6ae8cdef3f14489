/*
 * Removes a quad face after the user confirms. Callers may preset the face and the dialog position
 * through the setters before the action runs. Otherwise the face comes from the current selection,
 * and the position comes from the button that fired the event. The face is cleared after each run,
 * while the dialog position is kept.
 */
package com.evberen.d3.ui.base.actions.venue;

import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Action to remove a Quad face from the venue.
 */
public class RemoveQuadFaceAction extends AbstractD3Action {

    @Inject
    private CommandUIService commandService;

    @Inject
    private SelectionUIService selectionUIService;

    /**
     * When set, this takes precedence over the current selection. It is reset to null at the end
     * of every run.
     */
    private QuadFace quadFace;
    /**
     * Anchor point for the confirmation dialog. It is never reset, so a position set or computed
     * once is reused by later runs.
     */
    private Point2D dialogPosition;

    public RemoveQuadFaceAction() {
        super("removequadfaceaction");
        Glyph icon = new Glyph("FontAwesome", FontAwesome.Glyph.TRASH);
        icon.setColor(Color.RED);
        icon.size(16);
        setGraphic(icon);
        setActionSelectionClass(QuadFace.class);
    }

    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
    }

    public void setQuadFace(QuadFace quadFace) {
        this.quadFace = quadFace;
    }

    public void setDialogPosition(Point2D dialogPosition) {
        this.dialogPosition = dialogPosition;
    }

    @Override
    public void performAction() {

        //get the quad face
        if (quadFace == null) {
            quadFace = selectionUIService.getSelectedModelObject(QuadFace.class);
        }

        //determine the position to show the dialog
        if (dialogPosition == null && event != null) {
            // Only a Button source yields an anchor. With any other source the position stays null
            // and is passed on as null.
            if (event.getSource() instanceof Button) {
                dialogPosition = dialogFactoryService.computeDialogPosition((Node) event.getSource());
            }
        }

        //ask the user whether we can delete the face
        String name = quadFace.getName();
        String pattern = getActionsBundle().getString("removeaudiodevice.confirmation.question");
        // The bundle pattern is filled with the face name by String.format.
        String message = String.format(pattern, name);
        Optional<ButtonType> userAnswer = dialogFactoryService.showConfirmationDialog(message, dialogPosition);
        // Optional.get throws if the dialog returned no button. Only YES removes the face, and any
        // other answer leaves it in place.
        if (userAnswer.get() == ButtonType.YES) {
            commandService.removeQuadFace(quadFace);
        }

        // Clearing the field makes the next run fall back to the selection unless setQuadFace is
        // called again.
        quadFace = null;
    }
}
