/*
 * Action that unmutes every speaker setup, enabled only while at least one setup is muted.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute;

import com.evberen.d3.model.project.utils.wrappers.SoundSystemWrapper;

import org.controlsfx.glyphfont.FontAwesome;

public class UnmuteAllDevicesAction extends AbstractMuteAction {

  public UnmuteAllDevicesAction() {
    super( "unmutealldevices" );
    setFontAwesomeIcon( FontAwesome.Glyph.VOLUME_UP, ICON_COLOUR);
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean isDisabled = super.evaluateDisabled();
    
    // The sound system is inspected only once a project exists; before that the inherited disabled
    // state decides alone.
    if ( isProjectCreated() ) {
      SoundSystemWrapper wrapper = new SoundSystemWrapper(getProject().getSoundSystem());
      isDisabled = isDisabled || !wrapper.isAnyMuted();
    }

    return isDisabled;
  }
  
  @Override
  public void performAction() {
    muteAllDevices( false );
  }

}
