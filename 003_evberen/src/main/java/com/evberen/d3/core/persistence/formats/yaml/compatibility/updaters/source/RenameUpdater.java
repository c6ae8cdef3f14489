/*
 * Rewrites source text by replacing every match of one string with another, and hands its version
 * to the base class.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.source;

import com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.base.AbstractSourceUpdater;

public class RenameUpdater extends AbstractSourceUpdater {
	private String fromValue;
	private String toValue;
	
	public RenameUpdater(int sinceVersion, String fromValue, String toValue) {
		super(sinceVersion);
		this.fromValue = fromValue;
		this.toValue = toValue;
	}

	@Override
	public String update(String source) {
		// replaceAll also treats toValue as a replacement pattern, so "$" or "\" in it have
		// special meaning.
		return source.replaceAll(fromValue, toValue);
	}
}
