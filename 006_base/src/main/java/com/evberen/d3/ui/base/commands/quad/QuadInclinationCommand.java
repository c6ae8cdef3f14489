/*
 * Undoable edit of a quad face's inclination, labelled "Incline", with execute, undo and vertex
 * updates done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadInclinationCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getInclination();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setInclination(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another inclination command may merge; the base then also requires the same face
      // instance.
      if (command instanceof QuadInclinationCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Incline";
   }

}
