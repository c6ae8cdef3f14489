/*
 * Listener registry and dispatcher for the structure events of one StructuralEntity. Each invoke
 * builds a StructureChangedArgs whose only parent is the owning entity and whose entity is the
 * added or removed child, then calls the listeners in registration order.
 */
package com.evberen.d3.model.base.events.utils;

import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;

import java.util.ArrayList;
import java.util.List;

public final class TreeStructureListeners {

	private StructuralEntity entity;
	private List<TreeStructureChangedListener> structureListeners;

	public TreeStructureListeners(StructuralEntity entity) {
		super();
		this.entity = entity;
		structureListeners = new ArrayList<>();
	}
	
	public List<TreeStructureChangedListener> getStructureListeners() {
		return structureListeners;
	}

	public void addStructureListener(TreeStructureChangedListener listener) {
		structureListeners.add(listener);
	}	

	public void removeStructureListener(TreeStructureChangedListener listener) {
		structureListeners.remove(listener);
	}

	public <K> void invokeChildAddedEvent(K entity) {
		StructureChangedArgs<K> args = new StructureChangedArgs<K>(this.entity, entity);
		// Unlike PropertyListeners, this loop iterates the live list, so a listener must not add
		// or remove structure listeners during the call, or ArrayList may throw
		// ConcurrentModificationException.
		for (TreeStructureChangedListener listener : structureListeners) {
			listener.handleChildAddedEvent(args);
		}
	}

	public <K> void invokeChildRemovedEvent(K entity) {
		StructureChangedArgs<K> args = new StructureChangedArgs<K>(this.entity, entity);
		for (TreeStructureChangedListener listener : structureListeners) {
			listener.handleChildRemovedEvent(args);
		}
	}
}
