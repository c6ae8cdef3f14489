package com.evberen.d3.core.optcore.exceptions;

import java.io.File;

/**
 * A Display 2 slice file cannot be used; the {@link Reason} tells the user why.
 */
public class D2SliceFileUnreadableException extends OptCoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets the caller choose a message for each case instead of parsing the exception text.
	 */
	public enum Reason {
		/** The file does not exist or is not a regular file. */
		MISSING,
		/** The file has no content. */
		EMPTY,
		/** The file cannot be read. */
		UNREADABLE,
		/** The file is not a MATLAB MAT-file. */
		NOT_MAT_FILE,
		/** The file is a MAT-file without the D2 slice variable. */
		NOT_D2_SLICE_FILE
	}

	private final Reason reason;
	private final File file;

	/**
	 * For failures that have no underlying exception; the other constructor keeps the cause.
	 */
	public D2SliceFileUnreadableException(Reason reason, File file, String message) {
		super(message);
		this.reason = reason;
		this.file = file;
	}

	public D2SliceFileUnreadableException(Reason reason, File file, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
		this.file = file;
	}

	public Reason getReason() {
		return reason;
	}

	public File getFile() {
		return file;
	}
}
