/*
 * Checked exception that carries an Anon2ErrorCode alongside the message and optional cause, so
 * callers can act on the code instead of parsing text.
 */
package com.zalnetor.ws.servlet.api.anon2;

public class Anon2ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given in both constructors, with no null check.
     */
    private final Anon2ErrorCode errorCode;

    public Anon2ProcessingException(Anon2ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public Anon2ProcessingException(Anon2ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public Anon2ErrorCode getErrorCode() {
        return errorCode;
    }
}
