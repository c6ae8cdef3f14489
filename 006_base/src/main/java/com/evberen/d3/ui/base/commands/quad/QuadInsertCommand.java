/*
 * Creates a new quad face, adds it to the venue and selects it as an undoable step, switching the
 * UI to the venue context on every execute. The face is built on the first execute only; undo
 * deselects and removes it and keeps the returned membership, which the next execute hands back to
 * addFace for the same instance.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.venue.QuadFaceUIService;

import javax.inject.Inject;

public class QuadInsertCommand extends D3Command {

   @Inject
   private VenueService venueService;

   @Inject
   private VenueShellFactory entityFactory;

   @Inject
   private QuadFaceUIService faceService;

   @Inject
   private SelectionUIService selectionUIService;

   @Inject
   private UIModel uiModel;

   private QuadFace face;
   private VenueService.FaceMembership membership;

   public void execute() {
      uiModel.setContext(UIContext.VENUE);

      // Built only on the first run, so a redo re-adds the same face instead of creating another
      // one.
      if (face == null) {
         face = entityFactory.createQuadFace();

         // Create four vertices at the origin
         for (int i = 0; i < 4; i++) {
            Vertex vertex = entityFactory.createVertex(0.0, 0.0, 0.0);
            face.addChild(vertex);
         }

         face.setInsertX(0.0);
         face.setInsertY(0.0);
         face.setInsertZ(0.0);
         face.setLength(10.0);
         face.setFrontWidth(10.0);
         face.setBackWidth(10.0);

         // Runs after the insert point, length and both widths are set, so the vertex update works
         // from these starting values.
         faceService.updateFaceVertices(face);
      }

      // On the first run membership is still null; after an undo it holds what removeFace
      // returned.
      venueService.addFace(face, membership);

      selectionUIService.select(face);
   }

   public void undo() {
      if (face != null) {
         if (selectionUIService.isSelected(face)) {
            selectionUIService.selectNone();
         }
         membership = venueService.removeFace(face);
      }
   }

   @Override
   public String toString() {
      // Before the first execute there is no face yet, so the label is just "Insert Quad Face".
      return "Insert Quad Face" + (face != null ? ": " + face.getName() : "");
   }
}
