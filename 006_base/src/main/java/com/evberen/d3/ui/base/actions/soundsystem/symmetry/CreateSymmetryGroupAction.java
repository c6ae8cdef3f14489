/*
 * Pick tool that assigns clicked speaker setups to a symmetry plane through the symmetry service.
 * The consumer set in the constructor reads the symmetryPlane field at click time, so the plane
 * given to setSymmetryPlane before picking is the one used. isValidTarget limits picks to plain
 * speaker setups that belong to no symmetry group.
 */
package com.evberen.d3.ui.base.actions.soundsystem.symmetry;

import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.actions.selection.usertools.OneshotSpeakerSelectionAction;

import javafx.scene.Cursor;

import javax.inject.Inject;

public class CreateSymmetryGroupAction extends OneshotSpeakerSelectionAction {

  @Inject
  private SymmetryService symmetryService;
  private SymmetryPlane symmetryPlane;
  
  public CreateSymmetryGroupAction(String actionId) {
    super(actionId);
    
    setSelectedSpeakerConsumer( setup -> { symmetryService.assignSpeaker( symmetryPlane, setup); } );
    setActionCursor( Cursor.CROSSHAIR );
  }

  public SymmetryPlane getSymmetryPlane() {
    return symmetryPlane;
  }

  public void setSymmetryPlane(SymmetryPlane symmetryPlane) {
    this.symmetryPlane = symmetryPlane;
  }
  
  @Override
  public boolean isValidTarget(Object target) {
    // Sub-array setups pass the speaker setup check but are rejected before the group lookup.
    if ( target instanceof SpeakerSetup ) {
      if ( target instanceof SubArraySetup ) {
        return false;
      }
      SpeakerSetup setup = (SpeakerSetup) target;
      SymmetryGroup symmetryBySpeaker = symmetryService.findSymmetryBySpeaker( setup );
      return symmetryBySpeaker == null;
    }
    return false;
  }

}
