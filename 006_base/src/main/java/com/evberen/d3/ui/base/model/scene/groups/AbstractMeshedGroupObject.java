package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.Map;

import javafx.event.Event;
import javafx.scene.paint.Material;
import javafx.scene.shape.Shape3D;

/**
 * A group object built around a single main mesh. Render modes are only
 * applied if the material map holds a material for them; each change fires a
 * {@link RenderModeEvent#RENDER_MODE_CHANGED} event.
 * 
 * @param <K> the type of the main mesh
 * @param <V> the type of the represented model object
 */
public abstract class AbstractMeshedGroupObject<K extends Shape3D, V extends AbstractEntity> extends AbstractGroupObject<V> {

	private K mainMesh;
	private final Map<RenderMode, Material> materialMap;

	/**
	 * The material map decides which render modes this object will accept.
	 */
	public AbstractMeshedGroupObject(V modelObject, Map<RenderMode, Material> materialMap) {
		super(modelObject);
		this.materialMap = materialMap;
	}

	///////////////////////////////////////////////////////////////////////////
	// MAIN MESH

		public K getMainMesh() {
			return mainMesh;
		}
		
		public void setMainMesh(K mainMesh) {
			// Only one main mesh may be a child at a time.
			if(this.mainMesh != null) {
				getChildren().remove(this.mainMesh);
			}
			
			this.mainMesh = mainMesh;
			getChildren().add(mainMesh);
		}
	
	///////////////////////////////////////////////////////////////////////////
	// PROPERTIES

		public Map<RenderMode, Material> getMaterialMap() {
			return materialMap;
		}

	///////////////////////////////////////////////////////////////////////////
	// MODEL REPRESENTATION METHODS
		
		@Override
		public void connectModelObject() {
			
		}

		@Override
		public void disconnectModelObject() {
			
		}
		
	///////////////////////////////////////////////////////////////////////////
	// RENDER MODE
		
		@Override
		public void addRenderMode(RenderMode mode) {

			// Only render modes with a material are applied
			Material m = materialMap.get(mode);

			// Modes with no material are dropped without effect and fire no event.
			if (m != null) {

				super.addRenderMode(mode);

				// Fired even when the mode was already set, because the base class ignores
				// duplicates quietly.
				Event.fireEvent(this, new RenderModeEvent(RenderModeEvent.RENDER_MODE_CHANGED));
			}
		}

		@Override
		public void removeRenderMode(RenderMode mode) {

			// Only fires an event when something actually changes.
			if (getCurrentRenderModes().contains(mode)) {
				super.removeRenderMode(mode);

				Event.fireEvent(this, new RenderModeEvent(RenderModeEvent.RENDER_MODE_CHANGED));
			}
		}
	
}
