/*
 * Contract for objects whose child additions and removals can be observed through
 * TreeStructureChangedListener registration.
 */
package com.evberen.d3.model.base;

import com.evberen.d3.model.base.events.TreeStructureChangedListener;

public interface StructuralEntity {
	
	void addStructureListener(TreeStructureChangedListener listener );
	void removeStructureListener(TreeStructureChangedListener listener );
	
}
