/*
 * Toggles the muted flag of the one selected speaker setup and keeps its label reading "Mute" or
 * "Unmute" to match. The selection listener moves a muted-flag listener from the previously
 * selected setup to the newly selected one, so only the current selection drives the label.
 * unsoloItem is public and is also called by the mute-all actions: muting drops a setup from solo,
 * and unmuting ends all soloing.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute;

import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

public class MuteSelectedDeviceAction extends AbstractD3Action {

  /**
   * Values for the side-effects argument of uiModel.unSoloSetup; only NO_SIDE_EFFECTS is passed
   * here.
   */
  public static final boolean PROCESS_SIDE_EFFECTS = true;
  public static final boolean NO_SIDE_EFFECTS = false;

  private PropertyChangedListener speakerListener = args -> {
    if ( args.isChanged("muted") ) {
      refreshText();
    }
  };
  
  /**
   * Either value may be a different selectable or null. Those cases skip the listener step but
   * still refresh the enabled state and the label.
   */
  private ChangeListener<Selectable> selectionChanged = (obs, oldValue, newValue) -> {
    if ( oldValue instanceof SpeakerSetupObject ) {
      SpeakerSetupObject selectedSetupObject = (SpeakerSetupObject) oldValue;
      SpeakerSetup setup = selectedSetupObject.getModelObject();
      setup.removeEntityChangedListener( speakerListener );
    }
    if ( newValue instanceof SpeakerSetupObject ) {
      SpeakerSetupObject selectedSetupObject = (SpeakerSetupObject) newValue;
      SpeakerSetup setup = selectedSetupObject.getModelObject();
      setup.addEntityChangedListener( speakerListener );
    }
    refreshDisabled();
    refreshText();
  };

  @Inject
  private SelectionUIService selectionUIService;
  
  @Inject
  private UIModel uiModel;
  
  public MuteSelectedDeviceAction() {
    super( "muteselecteddevice" );
  }

  @Override
  public void configure() {
    super.configure();
    setSplInvalidAction( true );
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean isDisabled = super.evaluateDisabled();
    
    isDisabled = isDisabled || !selectionUIService.isSelected(SpeakerSetup.class); 
    
    return isDisabled;
  }

  @Override
  public void attachModel() {
    super.attachModel();
    uiModel.selectionProperty().addListener( selectionChanged );
  };
  
  @Override
  public void detachModel() {
    super.detachModel();
    uiModel.selectionProperty().removeListener( selectionChanged );
  }
  
  @Override
  public void performAction() {
    SpeakerSetup speakerSetup = selectionUIService.getSelectedModelObject( SpeakerSetup.class );
    // Example: a setup with muted false becomes muted, is unsoloed, and the label switches to
    // "Unmute".
    boolean mute = !speakerSetup.isMuted();
    speakerSetup.setMuted(mute);
    unsoloItem(speakerSetup, mute);
    refreshText();
  }

  /**
   * Muting removes just this setup from the soloed setups. Unmuting clears every soloed setup, and
   * the isEmpty check skips the clear when nothing is soloed.
   */
  public void unsoloItem(SpeakerSetup speakerSetup, boolean mute) {
    if ( mute ) {
      uiModel.unSoloSetup( speakerSetup, NO_SIDE_EFFECTS );
    } else {
      if ( !uiModel.getSoloedSetups().isEmpty() ) {
        uiModel.getSoloedSetups().clear();
      }
    }
  }
  
  private void refreshText() {
    SpeakerSetup speakerSetup = selectionUIService.getSelectedModelObject( SpeakerSetup.class );
    // With no speaker setup selected, the previous label is kept.
    if ( speakerSetup != null ) {
      if ( speakerSetup.isMuted() ) {
        setText( "Unmute" );
      } else {
        setText( "Mute" );
      }
    }
  }

}
