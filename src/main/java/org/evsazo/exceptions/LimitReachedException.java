package org.evsazo.exceptions;

/**
 * Thrown when a loop has processed its maximum number of files or messages in one call.
 */
public class LimitReachedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LimitReachedException(String message) {
        super(message);
    }
}
