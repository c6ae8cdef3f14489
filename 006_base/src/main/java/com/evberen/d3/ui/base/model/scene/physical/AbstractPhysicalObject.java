/*
 * Base class for scene meshes backed by a model entity. It holds the entity, a map from render
 * mode to material, and the set of active modes. A mode is added only if the map has a material
 * for it, and adding or removing a mode fires RENDER_MODE_CHANGED on the node. No material is
 * switched here.
 */
package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.ExtraRenderedObject;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.event.Event;
import javafx.scene.paint.Material;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Transform;

public abstract class AbstractPhysicalObject<T extends AbstractEntity> extends MeshView implements ModelRepresentation<T>, ExtraRenderedObject
{
  private T modelObject;
  private final Map<RenderMode, Material> materialMap;
  private Set<RenderMode> renderModes;

  public AbstractPhysicalObject(T modelObject, Map<RenderMode, Material> materialMap)
  {
    this.modelObject = modelObject;
    this.materialMap = materialMap;
    // Starts empty; only addRenderMode and removeRenderMode change it through this class.
    renderModes = new HashSet<>(1);
    // A default Phong material until other code applies a mode material.
    setMaterial(MaterialFactory.createPhongMaterial());
  }

  @Override
  public T getModelObject()
  {
    return modelObject;
  }

  public void setTransformMatrix(Transform transformMatrix)
  {
    // Replaces all existing transforms, so the given matrix becomes the only one.
    getTransforms().setAll(transformMatrix);
  }

  public Map<RenderMode, Material> getMaterialMap()
  {
    return materialMap;
  }

  @Override
  public Set<RenderMode> getCurrentRenderModes()
  {
    // Returns the live set rather than a copy, so changes made through it fire no event.
    return renderModes;
  }

  @Override
  public void addRenderMode(RenderMode mode)
  {
    Material material = materialMap.get(mode);
    // A mode with no material in the map is ignored silently, with no event.
    if (material != null)
    {
      renderModes.add(mode);
      Event.fireEvent(this, new RenderModeEvent(RenderModeEvent.RENDER_MODE_CHANGED));
    }
  }

  @Override
  public void removeRenderMode(RenderMode mode)
  {
    // Fires only if the mode was present, so removing an absent mode does nothing.
    if (renderModes.remove(mode))
    {
      Event.fireEvent(this, new RenderModeEvent(RenderModeEvent.RENDER_MODE_CHANGED));
    }
  }
}
