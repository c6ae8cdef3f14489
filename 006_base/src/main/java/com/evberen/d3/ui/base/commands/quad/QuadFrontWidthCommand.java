/*
 * Undoable edit of a quad face's front width, labelled "Front Width", with execute, undo and
 * vertex updates done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public class QuadFrontWidthCommand extends QuadValueCommand<Double> {

   @Override
   Double getQuadValue() {
      return getQuadFace().getFrontWidth();
   }

   @Override
   void setQuadValue(Double value) {
      getQuadFace().setFrontWidth(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another front-width command may merge; the base then also requires the same face
      // instance.
      if (command instanceof QuadFrontWidthCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Front Width";
   }

}
