/*
 * Checked exception for write failures; MatlabTwoRowExportFile.export wraps any IOException from
 * writing in it through the cause constructor.
 */
package com.evberen.common.model.spl.fr.data.matlab;

/**
 * Exception that may be thrown while writing a Matlab text export file
 */
public class MatlabFileExportException extends Exception {

  private static final long serialVersionUID = -6361287032038311788L;

  public MatlabFileExportException() {
    super();
  }

  public MatlabFileExportException(String message) {
    super(message);
  }

  public MatlabFileExportException(Throwable cause) {
    super(cause);
  }

  public MatlabFileExportException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The two flags decide whether suppressed exceptions are recorded and whether the stack trace is
   * filled in, as in Exception.
   */
  public MatlabFileExportException(String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
