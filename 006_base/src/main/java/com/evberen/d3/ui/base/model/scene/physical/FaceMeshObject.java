/*
 * Scene mesh for a venue shell face. Its connect and disconnect hooks are empty, so it places no
 * listeners on the face and needs no cleanup.
 */
package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.Map;

import javafx.scene.paint.Material;

public class FaceMeshObject extends AbstractPhysicalObject<Face>
{
  public FaceMeshObject(Face face, Map<RenderMode, Material> materialMap)
  {
    super(face, materialMap);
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
