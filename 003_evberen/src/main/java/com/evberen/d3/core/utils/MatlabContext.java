package com.evberen.d3.core.utils;

import com.mathworks.toolbox.javabuilder.MWArray;

import java.io.Closeable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The MatlabContext tracks MATLAB objects allocated from java and disposes them when closed.
 */
public class MatlabContext implements Closeable {
	/**
	 * The LinkedHashSet keeps insertion order for disposal and ignores repeated adds, so each
	 * object is disposed once.
	 */
	private final Set<Object> allocObjects = new LinkedHashSet<>();

	public MatlabContext() {
	}
	
	/**
	 * Returns its argument so allocation and registration can happen inline.
	 */
	public <T> T add(T object) { // NOSONAR (Allow return value to be ignored, ensuring usage below in the `try-with-resources`)
		allocObjects.add(object);
		return object;
	}
	
	public void destroy() {
		for (Object object : allocObjects) {
			if (object != null) {
				MWArray.disposeArray(object);
			}
		}
		// Clearing makes a second destroy() or close() do nothing.
		allocObjects.clear();
	}
	
	// ---------------------- Standard Methods ----------------------------------

	@Override
	public void close() {
		destroy();
	}
}
