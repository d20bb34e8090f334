/*
 * Carries a CIM status code next to the usual message and cause. The four constructors chain down
 * to the last one, which alone sets the code. The message-only form picks CIM_ERR_FAILED, and the
 * code-only form leaves the message null. getID returns the code, and toString joins the class
 * name, code and message.
 */
package javax.wbem;

/**
 * The WBEMException class reports a failed WBEM operation with its CIM status
 * code (DSP0200), a message, and optionally CIM_Error instances and a cause.
 */
public class WBEMException extends Exception {

	private static final long serialVersionUID = -6093427368294315384L;

	/** A general error that no other code covers */
	public static final int CIM_ERR_FAILED = 1;
	/** Access to a resource is not available to the client */
	public static final int CIM_ERR_ACCESS_DENIED = 2;
	/** The target namespace does not exist */
	public static final int CIM_ERR_INVALID_NAMESPACE = 3;
	/** A parameter is missing, duplicated or invalid */
	public static final int CIM_ERR_INVALID_PARAMETER = 4;
	/** The class does not exist */
	public static final int CIM_ERR_INVALID_CLASS = 5;
	/** The requested object could not be found */
	public static final int CIM_ERR_NOT_FOUND = 6;
	/** The operation is not supported */
	public static final int CIM_ERR_NOT_SUPPORTED = 7;
	/** The class has subclasses */
	public static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
	/** The class has instances */
	public static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
	/** The superclass does not exist */
	public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
	/** The object already exists */
	public static final int CIM_ERR_ALREADY_EXISTS = 11;
	/** The property does not exist */
	public static final int CIM_ERR_NO_SUCH_PROPERTY = 12;
	/** The value is incompatible with the type */
	public static final int CIM_ERR_TYPE_MISMATCH = 13;
	/** The query language is not supported */
	public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
	/** The query is not valid */
	public static final int CIM_ERR_INVALID_QUERY = 15;
	/** The extrinsic method could not be run */
	public static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
	/** The extrinsic method does not exist */
	public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
	/** The same as CIM_ERR_FAILED */
	public static final int CODE_FAILED = CIM_ERR_FAILED;

	/**
	 * Fixed at construction. Any int is accepted, so a code outside the listed 1 to 17 is kept as
	 * given.
	 */
	private final int mID;

	/**
	 * Constructs a CIM_ERR_FAILED exception.
	 * 
	 * @param pMessage
	 *            the message
	 */
	public WBEMException(final String pMessage) {
		this(CIM_ERR_FAILED, pMessage);
	}

	/**
	 * @param pID
	 *            the CIM status code
	 */
	public WBEMException(final int pID) {
		// The message is null here, so toString prints only the class name and the code in
		// brackets.
		this(pID, null);
	}

	/**
	 * @param pID
	 *            the CIM status code
	 * @param pMessage
	 *            the message
	 */
	public WBEMException(final int pID, final String pMessage) {
		this(pID, pMessage, null, null);
	}

	/**
	 * @param pID
	 *            the CIM status code
	 * @param pMessage
	 *            the message
	 * @param pErrors
	 *            further details of the error (e.g. CIM_Error instances or
	 *            texts), or <code>null</code>; they are not kept
	 * @param pCause
	 *            the cause, or <code>null</code>
	 */
	public WBEMException(final int pID, final String pMessage,
			final Object[] pErrors, final Throwable pCause) {
		// The message and cause go to Exception, so getMessage and getCause return them; only the
		// code is kept in this class.
		super(pMessage, pCause);
		mID = pID;
	}

	/**
	 * @return the CIM status code
	 */
	public int getID() {
		return mID;
	}

	/**
	 * @return the class name, the status code and the message
	 */
	@Override
	public String toString() {
		// Uses the runtime class name, so a subclass prints its own. For example, code 6 with
		// message "gone" prints as javax.wbem.WBEMException (6): gone. With no message, the colon
		// and text are left out.
		return getClass().getName() + " (" + mID + ")" //$NON-NLS-1$ //$NON-NLS-2$
				+ (getMessage() == null ? "" : ": " + getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
