/*
 * Moves the selection to the next speaker setup in the sound system's list, wrapping from the last
 * to the first; bound to the Tab key.
 */
package com.evberen.d3.ui.base.actions.selection;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import javax.inject.Inject;

public class SelectNextSpeakerAction extends AbstractSelectionAction {
  
  //==============================================================================================
  // - FIELDS

  @Inject
  private SelectionUIService  selectionUIService;
  
  @Inject
  private SoundSystemService soundSystemService;
  
  //==============================================================================================
  // - INIT CONFIG
  
  public SelectNextSpeakerAction() {
    super("next");
    
    KeyCodeCombination keyCombination = new KeyCodeCombination(KeyCode.TAB);
    setAccelerator(keyCombination);
  }
  
  //==============================================================================================
  // - ACTION

  @Override
  public void performAction() {
    
    List<SpeakerSetup> list = soundSystemService.getSoundSystem().getSpeakerSetups();
    
    // With no speaker setups there is nothing to select, and list.get below would fail.
    if(list.size() == 0) {
      return;
    }
    
    SpeakerSetup selectedSetup = this.selectionUIService.getSelectedModelObject(SpeakerSetup.class);
    
    int selectedSetupIndex = 0;
    if(selectedSetup!=null) {
      // If no speaker setup is selected, the index stays 0, so the pick is index 1. A setup
      // missing from the list gives -1, so the pick is 0. With three setups and the third
      // selected, 2+1 wraps to 0.
      selectedSetupIndex = list.indexOf(selectedSetup);
    }
    
    int nextIndex = selectedSetupIndex+1;
    if(nextIndex>=list.size()) {
      nextIndex = 0;
    }
    
    SpeakerSetup nextSpeaker = list.get(nextIndex);
    selectionUIService.select(nextSpeaker);
  }

}
