package com.evberen.d3.core.optcore.exceptions;

/**
 * OptCore could not find or load the speaker data file of a loudspeaker; reported as a problem of
 * that speaker rather than of the runtime.
 */
public class MatlabSpeakerDataMissingException extends OptCoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of OptCoreException, so a catch for this type must come before any catch for
	 * OptCoreException.
	 */
	public MatlabSpeakerDataMissingException(String message, Throwable cause) {
		super(message, cause);
	}
}
