/*
 * Checked exception that SingleComputeStrategy throws when uploading to or running the pressure
 * calculator fails. Each constructor forwards to the matching Exception constructor, so message
 * and cause behave as in Exception.
 */
package com.evberen.d3.core.soundpressure.compute;

public class SplComputationException extends Exception {

	private static final long serialVersionUID = 304362761830099677L;

	public SplComputationException() {
	}

	public SplComputationException(String message) {
		super(message);
	}

	public SplComputationException(Throwable cause) {
		super(cause);
	}

	public SplComputationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SplComputationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}


	
}
