/*
 * Undoable edit of a quad face's length, labelled "Length", with execute, undo and vertex updates
 * done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadLengthCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getLength();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setLength(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another length command may merge, and the base also requires the same face.
      if (command instanceof QuadLengthCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Length";
   }

}
