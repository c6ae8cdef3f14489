/*
 * Contract for objects whose property changes can be observed by adding and removing
 * PropertyChangedListener instances.
 */
package com.evberen.d3.model.base;

import com.evberen.d3.model.base.events.PropertyChangedListener;

public interface MutableEntity {

	void addEntityChangedListener(PropertyChangedListener listener );
	void removeEntityChangedListener(PropertyChangedListener listener );
	
}
