/*
 * Undoable change of a quad face's origin point, an OriginPoint value rather than a number,
 * labelled "Local Origin", with execute and undo done by the value-command base.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.model.project.venue.shell.QuadFace;

public class QuadOriginCommand extends QuadValueCommand<QuadFace.OriginPoint> {

   @Override
   QuadFace.OriginPoint getQuadValue() {
      return getQuadFace().getOriginPoint();
   }

   @Override
   void setQuadValue(QuadFace.OriginPoint value) {
      getQuadFace().setOriginPoint(value);
   }

   @Override
   public boolean canMerge(Command command) {
      // Only another origin command may merge; the base then also requires the same face instance.
      if (command instanceof QuadOriginCommand) {
         return super.canMerge(command);
      }
      return false;
   }

   @Override
   String getValueName() {
      return "Local Origin";
   }

}
