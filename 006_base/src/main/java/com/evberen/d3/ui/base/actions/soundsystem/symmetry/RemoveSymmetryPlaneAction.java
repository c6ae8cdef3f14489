/*
 * Asks for confirmation and then removes one symmetry plane, clearing the selection first when
 * that plane is selected. Callers set the plane, and optionally a dialog position, before
 * triggering the action. After each run the plane reference is reset to null whether or not the
 * user confirmed, so the next run needs a new setSymmetryPlane call.
 */
package com.evberen.d3.ui.base.actions.soundsystem.symmetry;

import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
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

public class RemoveSymmetryPlaneAction extends AbstractD3Action {

  @Inject
  protected SelectionUIService selectionUIService;
  
  @Inject
  protected SymmetryService symmetryService;
  
  private SymmetryPlane symmetryPlane;
  private Point2D dialogPosition;
  
  public RemoveSymmetryPlaneAction() {
    this( "removesymmetryplane" );
  }

  public RemoveSymmetryPlaneAction(String actionId) {
    super( actionId );

    Glyph icon = new Glyph( "FontAwesome", FontAwesome.Glyph.TIMES );
    icon.setColor(Color.RED);
    setGraphic( icon );
  }

  public void setSymmetryPlane(SymmetryPlane symmetryPlane) {
    this.symmetryPlane = symmetryPlane;
  }

  public void setDialogPosition(Point2D dialogPosition) {
    this.dialogPosition = dialogPosition;
  }

  @Override
  public void performAction() {
    if ( symmetryPlane != null ) {

      // When no position was given and the action came from a button, the dialog is placed
      // relative to that button. The computed position stays in the field for later runs.
      if ( dialogPosition == null ) {
        if ( event != null && event.getSource() instanceof Button ) {
          dialogPosition = dialogFactoryService.computeDialogPosition( (Node) event.getSource() );
        }
      }
      
      String name = symmetryPlane.getName();
      String pattern = getActionsBundle().getString("removeaudiodevice.confirmation.question");
      String message = String.format(pattern, name);
      Optional<ButtonType> userAnswer = dialogFactoryService.showConfirmationDialog(message, dialogPosition);
      if ( userAnswer.get() == ButtonType.YES ) {
        // The selection is cleared only when it holds this plane, and before the plane is removed.
        if ( selectionUIService.isSelected(symmetryPlane) ){
          selectionUIService.selectNone();
        }
        symmetryService.removeSymmetryPlane( symmetryPlane );
      }
      
      symmetryPlane = null;
    }
  }
}
