package org.evsazo.exceptions;

/**
 * Unchecked wrapper for an exception that a caller cannot declare; the cause is kept.
 */
public class RethrowAnException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RethrowAnException(String message, Throwable cause) {
        super(message, cause);
    }
}
