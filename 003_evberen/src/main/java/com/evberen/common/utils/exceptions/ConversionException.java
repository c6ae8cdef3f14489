package com.evberen.common.utils.exceptions;

/**
 * Unchecked: a value cannot be converted into another model (e.g. an unknown filter type or
 * shape).
 */
public class ConversionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }

}
