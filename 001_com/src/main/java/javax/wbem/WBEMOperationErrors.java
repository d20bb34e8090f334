/*
 * Builds WBEMExceptions for failed operations. Each public factory picks a status code and passes
 * its pieces to message, which joins the operation, the optional class or method name, the path
 * and a text into one line. The factories only return the exceptions; the caller throws them.
 */
package javax.wbem;

import javax.cim.CIMObjectPath;

/**
 * Builds the WBEMExceptions that operations commonly throw, with a message
 * that names the operation and the object.
 */
public class WBEMOperationErrors {

	private WBEMOperationErrors() {
	}

	/**
	 * Joins the parts as the operation, then a space and the name if there is one, then the path
	 * in brackets, then the text. For example, INVOKEMETHOD, name Reset, path p and text "method
	 * not supported" give "INVOKEMETHOD Reset (p): method not supported". A null path prints as
	 * null through string concatenation.
	 */
	private static String message(final WBEMOperation pOperation,
			final String pClassMethodName, final CIMObjectPath pPath,
			final String pText) {
		return pOperation + (pClassMethodName == null ? "" : " " + pClassMethodName) //$NON-NLS-1$ //$NON-NLS-2$
				+ " (" + pPath + "): " + pText; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param pPath
	 *            the object of the operation
	 * @param pMessage
	 *            what failed
	 * @param pOperation
	 *            the operation
	 * @param pClassMethodName
	 *            the operation's class or method name, or <code>null</code>
	 * @return a CIM_ERR_FAILED exception
	 */
	public static WBEMException getOtherFailureException(
			final CIMObjectPath pPath, final String pMessage,
			final WBEMOperation pOperation, final String pClassMethodName) {
		return new WBEMException(WBEMException.CIM_ERR_FAILED, message(
				pOperation, pClassMethodName, pPath, pMessage));
	}

	/**
	 * @param pPath
	 *            the object of the operation
	 * @param pCause
	 *            what made it fail
	 * @param pOperation
	 *            the operation
	 * @param pClassMethodName
	 *            the operation's class or method name, or <code>null</code>
	 * @return a CIM_ERR_FAILED exception with that cause
	 */
	public static WBEMException getOtherFailureException(
			final CIMObjectPath pPath, final Throwable pCause,
			final WBEMOperation pOperation, final String pClassMethodName) {
		// String.valueOf gives "null" for a null cause rather than failing. The cause is also
		// passed on, so getCause returns it, while the details array stays null.
		return new WBEMException(WBEMException.CIM_ERR_FAILED, message(
				pOperation, pClassMethodName, pPath, String.valueOf(pCause)),
				null, pCause);
	}

	/**
	 * @param pPath
	 *            the instance that was not found
	 * @param pOperation
	 *            the operation
	 * @param pClassMethodName
	 *            the operation's class or method name, or <code>null</code>
	 * @return a CIM_ERR_NOT_FOUND exception
	 */
	public static WBEMException getInstanceNotFoundException(
			final CIMObjectPath pPath, final WBEMOperation pOperation,
			final String pClassMethodName) {
		return new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, message(
				pOperation, pClassMethodName, pPath, "instance not found")); //$NON-NLS-1$
	}

	/**
	 * @param pPath
	 *            the object whose method was called
	 * @param pMethodName
	 *            the method
	 * @param pOperation
	 *            the operation
	 * @return a CIM_ERR_NOT_SUPPORTED exception
	 */
	public static WBEMException getMethodNotSupportedException(
			final CIMObjectPath pPath, final String pMethodName,
			final WBEMOperation pOperation) {
		// The method name fills the class-or-method slot of the message.
		return new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, message(
				pOperation, pMethodName, pPath, "method not supported")); //$NON-NLS-1$
	}
}
