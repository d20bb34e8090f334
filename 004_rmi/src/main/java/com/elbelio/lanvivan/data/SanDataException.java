/*
 * Checked exception of the data package, thrown by memberClass and by SanDataUtility's readers and
 * writers, which keep the underlying IOException as its cause.
 */
package com.elbelio.lanvivan.data;

/**
 * A failure to access SAN data.
 * A key not defined, a value of another type, or a definition or value file that cannot be read or written.
 */
public class SanDataException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message message
     */
    public SanDataException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message message
     * @param cause cause
     */
    public SanDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
