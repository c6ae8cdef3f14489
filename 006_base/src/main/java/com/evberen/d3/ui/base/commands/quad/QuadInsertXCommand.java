/*
 * Undoable edit of a quad face's X insert coordinate, labelled "Insert X", with execute and undo
 * done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadInsertXCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getInsertX();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setInsertX(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another Insert X command may merge, and the base also requires the same face.
      if (command instanceof QuadInsertXCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Insert X";
   }

}
