/*
 * Undoable edit of a quad face's Z insert coordinate, labelled "Insert Z", with execute and undo
 * done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadInsertZCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getInsertZ();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setInsertZ(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another Insert Z command may merge, and the base also requires the same face.
      if (command instanceof QuadInsertZCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Insert Z";
   }

}
