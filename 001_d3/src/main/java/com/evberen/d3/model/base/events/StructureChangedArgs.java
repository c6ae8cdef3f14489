/*
 * Payload of a child added or removed event: the child plus the chain of ancestors the event
 * passed through, outermost first, so listeners high in the tree can tell where the change
 * happened.
 */
package com.evberen.d3.model.base.events;

import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.ArrayList;
import java.util.List;

public final class StructureChangedArgs<T> {

	private List<Object> parents = new ArrayList<>();
	
	private T child;

	public StructureChangedArgs(Object parent, T child){
		parents.add(parent);
		this.child = child;
	}
	
	public void addParent(Object parent) {
		// Prepends, so starting from [E], adding P and then G gives [G, P, E], and the last entry
		// stays the direct parent.
		parents.add(0, parent);
	}
	
	public List<Object> getParents() {
		return parents;
	}

	public T getEntity() {
		return child;
	}
	
	public Object getDirectParent() {
		return CollectionUtils.getLastItem(parents);
	}
	
	public Object getLastParent() {
		return CollectionUtils.getFirstItem(parents);
	}
	
	public SpeakerSetup getSpeakerSetup() {
		if(child instanceof SpeakerSetup) {
			return (SpeakerSetup) child;
		} else {
			// Scans from the outermost ancestor inward and returns the first SpeakerSetup found.
			for(Object parent: parents) {
				if(parent instanceof SpeakerSetup) {
					return (SpeakerSetup) parent;
				}
			}
		}
		return null;
	}
	
	/* === Test methods === */
	
	public boolean is(Class<?> clazz) {
		return ((child != null) && clazz.isAssignableFrom(child.getClass()));
	}
}
