/*
 * Duplicates the command's quad face as an undoable step and selects the copy. The first execute
 * gets the copy from the duplication service; undo deselects it and removes it, and a later
 * execute puts that same copy back with the saved membership.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.services.model.venue.DuplicationService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javax.inject.Inject;

public class QuadDuplicateCommand extends QuadCommand {

   @Inject
   private SelectionUIService selectionUIService;

   @Inject
   private DuplicationService duplicationService;

   @Inject
   private VenueService venueService;

   private QuadFace quadFaceCopy;
   private VenueService.FaceMembership membership;

   public void execute() {
      // The copy is made only once, so a redo brings back the same instance rather than a new
      // duplicate.
      if (quadFaceCopy == null) {
         quadFaceCopy = duplicationService.duplicate(getQuadFace());
      } else {
         // The original face's parent must be a Group here, or the cast throws.
         Group parentGroup = (Group) getQuadFace().getParent();
         venueService.addFace(quadFaceCopy, parentGroup, membership);
      }
      
      selectionUIService.select(quadFaceCopy);
   }

   public void undo() {
      if (quadFaceCopy != null) {
         if (selectionUIService.isSelected(quadFaceCopy)) {
            selectionUIService.selectNone();
         }
         // The returned membership is kept so the next execute can restore the copy's place.
         membership = venueService.removeFace(quadFaceCopy);         
      }
   }
   
   @Override
   public String toString() {
      return "Duplicate Quad Face";
   }

}
