/*
 * Fixes the updater payload to String, so subclasses rewrite raw source text.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.base;

public abstract class AbstractSourceUpdater extends AbstractUpdater<String> {

	public AbstractSourceUpdater(int sinceVersion) {
		super(sinceVersion);
	}

}
