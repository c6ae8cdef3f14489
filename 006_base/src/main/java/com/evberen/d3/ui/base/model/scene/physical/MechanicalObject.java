/*
 * Scene mesh for a sound system's mechanical part. All behaviour comes from the base class, and
 * its empty connect and disconnect hooks register and release nothing.
 */
package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.Map;

import javafx.scene.paint.Material;

public class MechanicalObject extends AbstractPhysicalObject<AbstractMechanicalPart>
{
  public MechanicalObject(AbstractMechanicalPart part, Map<RenderMode, Material> materialMap)
  {
    super(part, materialMap);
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
