/*
 * Undoable edit of a quad face's Y insert coordinate, labelled "Insert Y", with execute and undo
 * done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadInsertYCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getInsertY();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setInsertY(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another Insert Y command may merge, and the base also requires the same face.
      if (command instanceof QuadInsertYCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Insert Y";
   }

}
