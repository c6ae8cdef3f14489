/*
 * Unchecked exception for SketchUp failures, made either bare or with a message.
 */
package com.evberen.common.sketchup.util;

public class SketchupException extends RuntimeException {

    private static final long serialVersionUID = -5517754654320711980L;

    public SketchupException() {
        super();
    }

    public SketchupException(String message) {
        super(message);
    }
}
