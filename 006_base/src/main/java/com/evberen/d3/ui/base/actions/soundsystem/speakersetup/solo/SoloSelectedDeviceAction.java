/*
 * Solos or unsolos the selected speaker setup with a single action whose label flips between
 * "Solo" and "Unsolo". The selection listener caches the selected setup. refreshText checks the UI
 * model's soloed list to decide which step the next click performs, and performAction carries out
 * that remembered step. A listener on the soloed list keeps the label right when soloing is
 * changed elsewhere.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.solo;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

import javax.inject.Inject;

public class SoloSelectedDeviceAction extends AbstractD3Action {

  public static final boolean SOLO_EXCLUSIVELY = true;

  /**
   * The step the next performAction takes; apart from its initial value, only refreshText changes
   * it.
   */
  private enum Action {
    SOLO,
    UNSOLO,
  };
  
  @Inject
  private SelectionUIService selectionUIService;
  
  @Inject
  private UIModel uiModel;
  
  private Action action = Action.SOLO;
  private SpeakerSetup selectedSpeakerSetup;
  
  private final ListChangeListener<SpeakerSetup> soloedSetupsListener = change -> {
    refreshText();
  };
  
  /**
   * A new speaker setup object replaces the cached setup, and moving from a setup object to
   * anything else clears it. A change between two non-setup values leaves the cache as it was.
   */
  private ChangeListener<Selectable> selectionChangedListener = (obs, oldValue, newValue) -> {
    if ( newValue instanceof SpeakerSetupObject ) {
      SpeakerSetupObject selectedSetupObject = (SpeakerSetupObject) newValue;
      SpeakerSetup setup = selectedSetupObject.getModelObject();
      selectedSpeakerSetup = setup;
    } else if ( oldValue instanceof SpeakerSetupObject ) {
      selectedSpeakerSetup = null;
    }
    
    refreshDisabled();
    refreshText();
  };
  
  public SoloSelectedDeviceAction() {
    super( "soloselecteddevice" );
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
    uiModel.selectionProperty().addListener( selectionChangedListener );
    uiModel.getSoloedSetups().addListener( soloedSetupsListener );
  };
  
  @Override
  public void detachModel() {
    super.detachModel();
    uiModel.selectionProperty().removeListener( selectionChangedListener );
    uiModel.getSoloedSetups().removeListener( soloedSetupsListener );
  }

  @Override
  public void performAction() {
    if ( action == Action.SOLO ) {
      uiModel.soloSetup( selectedSpeakerSetup, SoloSelectedDeviceAction.SOLO_EXCLUSIVELY);
    } else {
      uiModel.unSoloSetup( selectedSpeakerSetup );
    }
  }
  
  private void refreshText() {
    if ( selectedSpeakerSetup != null ) {
      // Example: if the cached setup is in the soloed list, action becomes UNSOLO and the label
      // reads "Unsolo". With no cached setup, both action and label stay unchanged.
      action = uiModel.isSoloedSetup( selectedSpeakerSetup ) ? Action.UNSOLO : Action.SOLO;
      setText( action == Action.SOLO ? "Solo" : "Unsolo" );
    }
  }

}
