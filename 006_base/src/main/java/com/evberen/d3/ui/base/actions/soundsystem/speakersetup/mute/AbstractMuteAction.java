/*
 * Mute-all and unmute-all base: keeps a subclass's enabled state current by watching speaker
 * setups being added to or removed from the sound system, and changes to their muted flag. Each of
 * these events calls refreshDisabled. attachModel registers the structure listener on the
 * project's sound system, and detachModel removes that same instance. muteAllDevices sets the flag
 * on every setup the service returns and passes each one to MuteSelectedDeviceAction.unsoloItem,
 * so bulk muting and single muting handle solo the same way.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.Collection;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public abstract class AbstractMuteAction extends AbstractD3Action {

  protected static final Color ICON_COLOUR = Color.BLACK;
  
  @Inject
  private Injector injector;
  
  /**
   * Reacts only to changes of the "muted" property; other property changes leave the enabled state
   * alone.
   */
  private PropertyChangedListener speakerListener = args -> {
    if ( args.isChanged("muted") ) {
      refreshDisabled();
    }
  }; 
  
  /**
   * Setups added after attachModel gain the muted listener and removed ones lose it.
   * refreshDisabled runs for every child event, including children that are not speaker setups.
   */
  final TreeStructureChangedListener soundSystemListener = new TreeStructureChangedListener() {
    @Override
    public void handleChildAddedEvent( StructureChangedArgs<?> args ) {
      if ( args.getEntity() instanceof SpeakerSetup ) {
        SpeakerSetup speakerSetup = (SpeakerSetup) args.getEntity();
        speakerSetup.addEntityChangedListener( speakerListener );
      }
      refreshDisabled();
    }
    
    @Override
    public void handleChildRemovedEvent( StructureChangedArgs<?> args ) {
      if ( args.getEntity() instanceof SpeakerSetup ) {
        SpeakerSetup speakerSetup = (SpeakerSetup) args.getEntity();
        speakerSetup.removeEntityChangedListener( speakerListener );
      }
      refreshDisabled();
    }
  };
  
  @Inject
  protected SoundSystemService soundSystemService;
  
  public AbstractMuteAction(String actionId) {
    super(actionId);
  }

  @Override
  public void configure() {
    super.configure();
    setSplInvalidAction( true );
  }

  @Override
  public void attachModel() {
    super.attachModel();
    getProject().getSoundSystem().addStructureListener( soundSystemListener );
  }

  @Override
  public void detachModel() {
    super.detachModel();
    getProject().getSoundSystem().removeStructureListener( soundSystemListener );
  }

  /**
   * With mute true, each setup is muted and then dropped from the soloed setups. With mute false,
   * each setup is unmuted and the whole soloed list ends up cleared.
   */
  protected void muteAllDevices(boolean mute) {
    Collection<SpeakerSetup> allSpeakerSetups = soundSystemService.getAllSpeakerSetups();
    for (SpeakerSetup speakerSetup : allSpeakerSetups) {
      speakerSetup.setMuted( mute );
      //unsolo item
      MuteSelectedDeviceAction muteAction = injector.getInstance( MuteSelectedDeviceAction.class );
      muteAction.unsoloItem(speakerSetup, mute);
    }
  }

}
