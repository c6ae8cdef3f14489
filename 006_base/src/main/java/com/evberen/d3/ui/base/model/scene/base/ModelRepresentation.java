/*
 * Links a scene object to its model entity, with connect and disconnect hooks.
 */
package com.evberen.d3.ui.base.model.scene.base;

import com.evberen.d3.model.base.AbstractEntity;

public interface ModelRepresentation<T extends AbstractEntity> {

	public T getModelObject();

	public void connectModelObject();

	public void disconnectModelObject();
}
