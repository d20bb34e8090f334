/*
 * Signals that a change sent to the management server failed. It adds no state of its own and
 * passes the code, detail and English message straight to SANRmiException.
 */
package lanvivan.serverux.data;

/**
 * A change sent to the array's management server failed.
 */
public class SetRmiException extends SANRmiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes the exception.
	 *
	 * @param errCode error code
	 * @param errData error detail
	 * @param errMsgEn error message in English
	 */
	public SetRmiException(final int errCode, final int errData, final String errMsgEn) {
		super(errCode, errData, errMsgEn);
	}
}
