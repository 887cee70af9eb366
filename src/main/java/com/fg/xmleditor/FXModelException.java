/*
 * Checked exception that carries a message, and optionally a cause, from the document model.
 */
package com.fg.xmleditor;

public class FXModelException extends Exception {

    public FXModelException(String message) {
        super(message);
    }

    public FXModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
