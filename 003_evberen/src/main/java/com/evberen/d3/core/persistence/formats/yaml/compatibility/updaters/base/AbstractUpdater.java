/*
 * Base for updaters that keeps the version given at construction and returns it from sinceVersion;
 * subclasses supply the update itself.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.base;

import com.evberen.d3.core.persistence.compatibility.updaters.SourceUpdater;

public abstract class AbstractUpdater<T> implements SourceUpdater<T>{
	private int sinceVersion;
	
	public AbstractUpdater(int sinceVersion) {
		this.sinceVersion = sinceVersion;
	}
	
	@Override
	public int sinceVersion() {
		return sinceVersion;
	}

}
