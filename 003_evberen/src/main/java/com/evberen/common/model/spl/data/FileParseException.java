package com.evberen.common.model.spl.data;

/**
 * Checked exception raised when reading data from an external file fails.
 */
public class FileParseException extends Exception {
    /**
     * Throwable is Serializable; a fixed id keeps the serialized form stable when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    public FileParseException(String message) {
        super(message);
    }

    public FileParseException(Throwable cause) {
        super(cause);
    }

    public FileParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
