/*
 * Switches a quad face's rotate type as an undoable step while keeping the face's world origin
 * position unchanged. It overrides the base execute and undo: execute saves the old type and the
 * world origin before the change, then writes that origin back after setting the new type.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.venue.shell.QuadFace;

public class QuadRotateTypeCommand extends QuadValueCommand<QuadFace.Rotate> {

   private QuadFace.Rotate oldRotateType;
   private Point worldOrigin;

   @Override
   QuadFace.Rotate getQuadValue() {
      return getQuadFace().getRotateType();
   }

   @Override
   void setQuadValue(QuadFace.Rotate value) {
      getQuadFace().setRotateType(value);
   }

   @Override
   public void execute() {
      oldRotateType = getQuadFace().getRotateType();
      // Must be read before the type changes, since it is the position to keep.
      worldOrigin = faceService.getWorldOriginPosition(getQuadFace());

      setQuadValue(getValue());
      faceService.setWorldOriginPosition(getQuadFace(), worldOrigin);

      updateFaceVertices();
   }

   @Override
   public void undo() {
      // Undo reuses the world origin saved by execute instead of reading it again, then writes it
      // back after restoring the old type.
      setQuadValue(oldRotateType);
      faceService.setWorldOriginPosition(getQuadFace(), worldOrigin);

      updateFaceVertices();
   }
   
   @Override
   public boolean canMerge(Command command) {
      if (command instanceof QuadRotateTypeCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Rotate Origin";
   }

}
