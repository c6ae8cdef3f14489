/*
 * Unchecked exception, so methods may throw it without declaring it. Each constructor only
 * forwards its arguments to RuntimeException, and the class keeps no state of its own.
 */
package com.evberen.common.model.base.exceptions;

public class MissingFilterParameterException extends RuntimeException {

    private static final long serialVersionUID = 4434824481997214771L;

    public MissingFilterParameterException() {
    }

    public MissingFilterParameterException(String message) {
        super(message);
    }

    public MissingFilterParameterException(Throwable cause) {
        super(cause);
    }

    public MissingFilterParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes both flags through unchanged, so callers can turn off suppression or stack-trace
     * capture for this exception.
     */
    public MissingFilterParameterException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
