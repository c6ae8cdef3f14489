/*
 * Checked exception for the chart model, so callers must catch or declare it. Every constructor
 * only forwards its arguments to Exception and adds no state.
 */
package com.evberen.common.model.base.exceptions;

public class ChartModelException extends Exception {

    private static final long serialVersionUID = -1189543096583441132L;

    public ChartModelException() {
    }

    public ChartModelException(String message) {
        super(message);
    }

    public ChartModelException(Throwable cause) {
        super(cause);
    }

    public ChartModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes both flags through unchanged, so callers can turn off suppression or stack-trace
     * capture.
     */
    public ChartModelException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    

}
