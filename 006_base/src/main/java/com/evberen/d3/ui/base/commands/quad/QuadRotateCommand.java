/*
 * Undoable edit of a quad face's rotate value, labelled "Rotate", with execute, undo and vertex
 * updates done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadRotateCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getRotate();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setRotate(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another rotate command may merge, and the base also requires the same face.
      if (command instanceof QuadRotateCommand) {
         return super.canMerge(command);
      }
      return false;
   }
   
   @Override
   String getValueName() {
      return "Rotate";
   }

}
