/*
 * Pairs an int version number with an update step that maps a project of type T to another T.
 */
package com.evberen.d3.core.persistence.compatibility.updaters;

public interface SourceUpdater<T> {
	
	int sinceVersion();
	
	T update(T project);

}
