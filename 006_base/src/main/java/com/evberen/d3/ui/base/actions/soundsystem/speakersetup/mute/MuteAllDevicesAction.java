/*
 * Action that mutes every speaker setup, enabled only while at least one setup is still unmuted.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.model.project.utils.wrappers.SoundSystemWrapper;

public class MuteAllDevicesAction extends AbstractMuteAction {

  public MuteAllDevicesAction() {
    super( "mutealldevices" );
    setMAFontIcon( MAFont.Glyph.SPEAKER_MUTE, ICON_COLOUR );
  }

  @Override
  protected boolean evaluateDisabled() {
    boolean isDisabled = super.evaluateDisabled();
    
    // Until a project exists the sound system is not inspected, and only the inherited disabled
    // state applies.
    if ( isProjectCreated() ) {
      SoundSystemWrapper wrapper = new SoundSystemWrapper(getProject().getSoundSystem());
      isDisabled = isDisabled || wrapper.areAllMuted();
    }

    return isDisabled;
  }

  @Override
  public void performAction() {
    muteAllDevices( true );
  }

}
