/*
 * Scene mesh for a speaker cabinet. Its connect and disconnect hooks are empty, so it never
 * listens to the speaker model itself.
 */
package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.Map;

import javafx.scene.paint.Material;

public class SpeakerObject extends AbstractPhysicalObject<AbstractSpeaker>
{
  public SpeakerObject(AbstractSpeaker cabinet, Map<RenderMode, Material> materialMap)
  {
    super(cabinet, materialMap);
  }


  @Override
  public void connectModelObject()
  {
  }

  @Override
  public void disconnectModelObject()
  {
  }
}
