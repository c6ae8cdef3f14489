/*
 * Checked exception for a failed read of an export file; each constructor hands its arguments
 * straight to the matching Exception constructor, so message and cause act as in Exception.
 */
package com.evberen.common.model.spl.fr.data.matlab;

public class MatlabExportFileParseException extends Exception {

  private static final long serialVersionUID = -5001532394749310956L;

  public MatlabExportFileParseException() {
    super();
  }

  public MatlabExportFileParseException(String message) {
    super(message);
  }

  public MatlabExportFileParseException(Throwable cause) {
    super(cause);
  }

  public MatlabExportFileParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public MatlabExportFileParseException(String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
