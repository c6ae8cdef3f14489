package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.services.venue.QuadFaceUIService;

import javax.inject.Inject;

/**
 * Base for undoable commands acting on one QuadFace; the face must be set before execute, undo or
 * toString run, since each dereferences it.
 */
public abstract class QuadCommand extends D3Command {

   @Inject
   protected QuadFaceUIService faceService;

   private QuadFace quadFace;

   /**
    * Set the QuadFace to operate on
    * 
    * @param quadFace
    *           the QuadFace to operate on
    */

   public void setQuadFace(QuadFace quadFace) {
      this.quadFace = quadFace;
   }

   /**
    * Get the QuadFace to operate on
    * 
    * @return the QuadFace to operate on
    */

   QuadFace getQuadFace() {
      return quadFace;
   }

   /**
    * Recomputes the face's vertices from its current parameters after any change to them.
    */
   protected void updateFaceVertices() {
      faceService.updateFaceVertices(quadFace);
   }

   @Override
   public String toString() {
      return quadFace.getName();
   }

}
