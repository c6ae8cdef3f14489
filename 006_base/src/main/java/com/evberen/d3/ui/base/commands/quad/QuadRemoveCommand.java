/*
 * Removes the command's quad face from the venue as an undoable step, clearing the selection first
 * if that face is selected. Undo adds the face back with the membership that removeFace returned.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javax.inject.Inject;

public class QuadRemoveCommand extends QuadCommand {

   @Inject
   private VenueService venueService;
   
   @Inject 
   private SelectionUIService selectionUIService;

   private VenueService.FaceMembership membership;

   public void execute() {
      if (selectionUIService.isSelected(getQuadFace())) {
         selectionUIService.selectNone();
      }      
      membership = venueService.removeFace(getQuadFace());
   }
   
   public void undo() { 
      // Relies on execute having run first, since membership is only set there.
      venueService.addFace(getQuadFace(), membership);
   }

   @Override
   public String toString() {
      return "Remove Quad Face";
   }

}
