/*
 * Checked exception raised when a native pressure API call returns non-zero, usually carrying the
 * library's last error text; every constructor simply forwards to Exception.
 */
package com.evberen.d3calc.compute;

public class PressureCalculatorException extends Exception {

	private static final long serialVersionUID = -3109566856559234205L;

	public PressureCalculatorException() {
		super();
	}

	public PressureCalculatorException(String message) {
		super(message);
	}

	public PressureCalculatorException(Throwable cause) {
		super(cause);
	}

	public PressureCalculatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public PressureCalculatorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}



}
