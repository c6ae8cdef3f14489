package com.evberen.d3.core.optcore.exceptions;

/**
 * A failure of the OptCore (MATLAB) layer: start-up, a runtime call or the handling of its
 * results.
 */
public class OptCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * For failures that have no underlying exception to wrap.
	 */
	public OptCoreException(String message) {
		super(message);
	}

	public OptCoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
