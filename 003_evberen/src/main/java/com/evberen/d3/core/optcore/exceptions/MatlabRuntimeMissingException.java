package com.evberen.d3.core.optcore.exceptions;

/**
 * The MATLAB Compiler Runtime is not installed or its native library cannot be loaded; clearing
 * the cache cannot help. Unrelated to the other OptCore exceptions so start-up handles it apart.
 */
public class MatlabRuntimeMissingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause holds the underlying load failure for the log.
	 */
	public MatlabRuntimeMissingException(String message, Throwable cause) {
		super(message, cause);
	}
}
