/*
 * Relays structure events from a child entity up to its owner's listeners, recording the owner as
 * one more ancestor on the way.
 */
package com.evberen.d3.model.base.events.forwarders;

import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;

import java.util.List;

public class TreeTreeStructureEventsForwarder implements TreeStructureChangedListener {
	
	private Object parent;
	private List<TreeStructureChangedListener> listeners;

	public TreeTreeStructureEventsForwarder(Object parent, List<TreeStructureChangedListener> listeners) {
		this.parent = parent;
		this.listeners = listeners;
	}

	@Override
	public void handleChildAddedEvent(StructureChangedArgs<?> args) {
		// This must run before forwarding, because stacked forwarders each prepend their owner: an
		// event from E that passes through owners P and then G arrives with parents [G, P, E].
		args.addParent(parent);
		for (TreeStructureChangedListener listener : listeners) {
			listener.handleChildAddedEvent(args);
		}
	}
	
	@Override
	public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
		args.addParent(parent);
		for (TreeStructureChangedListener listener : listeners) {
			listener.handleChildRemovedEvent(args);
		}
	}
}
