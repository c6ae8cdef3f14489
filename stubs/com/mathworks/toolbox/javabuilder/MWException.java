// Stand-in for com.mathworks.toolbox.javabuilder.MWException of the MATLAB Runtime Java API, which
// can't be had here. A checked exception, as in the real API: every error raised by a stand-in
// MATLAB function reaches Java as this type, never as a RuntimeException.
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {

    private static final long serialVersionUID = 1L;

    public MWException(String message) {
        super(message);
    }

    public MWException(String message, Throwable cause) {
        super(message, cause);
    }
}
