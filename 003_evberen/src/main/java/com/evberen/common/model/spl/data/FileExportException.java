/*
 * Checked exception for a failed export; every constructor passes its arguments unchanged to
 * Exception, so a cause such as an IOException can be wrapped and kept.
 */
package com.evberen.common.model.spl.data;

public class FileExportException extends Exception {
    private static final long serialVersionUID = -1908145360528274100L;

    public FileExportException() {
    }

    public FileExportException(String message) {
        super(message);
    }

    public FileExportException(Throwable cause) {
        super(cause);
    }

    public FileExportException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileExportException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
