package com.evberen.d3.core.optcore.exceptions;

/**
 * The MATLAB Runtime failed to initialise, most likely because of a corrupted runtime cache.
 * Deliberately not an {@link OptCoreException}: start-up catches both side by side.
 */
public class MatlabCacheCorruptedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the runtime's original error for the log.
	 */
	public MatlabCacheCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
