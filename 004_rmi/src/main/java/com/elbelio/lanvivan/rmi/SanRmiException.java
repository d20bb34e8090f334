/*
 * Carries a numeric code alongside the message so a caller can tell refusals apart, as the example
 * client does before exiting.
 */
package com.elbelio.lanvivan.rmi;

/**
 * A refused SanRMI call; the code is one of SanRmiErrorCode's.
 */
public class SanRmiException extends Exception {

    private static final long serialVersionUID = 1L;

    /** error code */
    private final int code;

    /**
     * Constructor.
     *
     * @param message message
     * @param code error code
     */
    public SanRmiException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Constructor.
     *
     * @param message message
     * @param cause cause
     * @param code error code
     */
    public SanRmiException(String message, Throwable cause, int code) {
        // This constructor keeps the underlying exception for getCause while still requiring a
        // code.
        super(message, cause);
        this.code = code;
    }

    /**
     * Returns the error code.
     *
     * @return error code
     */
    public int getCode() {
        return code;
    }
}
