/*
 * Moves the selection to the previous speaker setup in the sound system's list, wrapping from the
 * first to the last; bound to Shift+Tab.
 */
package com.evberen.d3.ui.base.actions.selection;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.inject.Inject;

public class SelectPreviousSpeakerAction extends AbstractSelectionAction {
  
  //==============================================================================================
  // - FIELDS

  @Inject
  private SelectionUIService  selectionUIService;
  
  @Inject
  private SoundSystemService soundSystemService;
  
  //==============================================================================================
  // - INIT CONFIG
  
  public SelectPreviousSpeakerAction() {
    super("previous");
    
    KeyCodeCombination keyCombination = new KeyCodeCombination(KeyCode.TAB, KeyCombination.SHIFT_DOWN);
    setAccelerator(keyCombination);
  }
  
  //==============================================================================================
  // - ACTION

  @Override
  public void performAction() {
    
    List<SpeakerSetup> list = soundSystemService.getSoundSystem().getSpeakerSetups();
    
    if(list.size() == 0) {
      // Returning on an empty list also avoids calling list.get with index -1 below.
      return;
    }
    
    SpeakerSetup selectedSetup = this.selectionUIService.getSelectedModelObject(SpeakerSetup.class);
    
    int selectedSetupIndex = 0;
    if(selectedSetup!=null) {
      selectedSetupIndex = list.indexOf(selectedSetup);
    }
    
    // With no speaker setup selected, the index is 0, so -1 wraps to the last setup. A setup
    // missing from the list gives -1, so -2 also wraps to the last. With four setups and the first
    // selected, 0-1 gives 3.
    int previousIndex = selectedSetupIndex-1;
    if(previousIndex<0) {
      previousIndex = list.size()-1;
    }
    
    SpeakerSetup previousSpeaker = list.get(previousIndex);
    selectionUIService.select(previousSpeaker);
  }

}
