package com.evberen.common.utils.exceptions;

/**
 * Unchecked: data does not pass a validation (e.g. a preset or filter file with values out of
 * range). The message tells the user what is wrong.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is shown to the user, so it should say what to change.
     */
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
