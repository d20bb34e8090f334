/*
 * Checked exception of the model's data classes; its message is whatever text the caller passes
 * in, such as the code and location that SJmoUtility.getException builds.
 */
package lanvivan.sn2.model;

/**
 * [機能概要] </BR>.
 * <p>
 * Exception of the model's data classes, made by {@link SJmoUtility#getException}.
 * </p>
 */
public class SJmoException extends Exception {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message the message
     */
    public SJmoException(String message) {
        super(message);
    }
}
