/*
 * Undoable edit of the face's back width, which this command calls rear width and labels "Rear
 * Width", using the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadRearWidthCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getBackWidth();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setBackWidth(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another rear-width command may merge; the base then also requires the same face.
      if (command instanceof QuadRearWidthCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Rear Width";
   }

}
