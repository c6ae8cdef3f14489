/*
 * Checked exception declared by ComputeStrategy.compute alongside SplComputationException. It
 * holds no state of its own, and every constructor forwards its message, cause and flags unchanged
 * to Exception.
 */
package com.evberen.d3.core.soundpressure.compute;

public class TfMatrixStaleException extends Exception {

	private static final long serialVersionUID = 304362761830099677L;

	public TfMatrixStaleException() {
	}

	public TfMatrixStaleException(String message) {
		super(message);
	}

	public TfMatrixStaleException(Throwable cause) {
		super(cause);
	}

	public TfMatrixStaleException(String message, Throwable cause) {
		super(message, cause);
	}

	public TfMatrixStaleException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}


	
}
