/*
 * Carries an error code, a detail value and an English message from a failed server read. All
 * three are fixed at construction and read back through getters.
 */
package lanvivan.serverux.data;

/**
 * A read from the array's management server failed.
 */
public class GetRmiException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Error code. */
	private final int errCode;

	/** Error detail. */
	private final int errData;

	/** Error message in English. */
	private final String errMsgEn;

	/**
	 * Makes the exception.
	 *
	 * @param errCode error code
	 * @param errData error detail
	 * @param errMsgEn error message in English
	 */
	public GetRmiException(final int errCode, final int errData, final String errMsgEn) {
		// Passing the message to Exception makes getMessage return the same text as getErrMsgEn.
		super(errMsgEn);
		// No code is checked here; any int is kept as given.
		this.errCode = errCode;
		this.errData = errData;
		this.errMsgEn = errMsgEn;
	}

	/**
	 * Returns the error code.
	 *
	 * @return the error code
	 */
	public int getErrCode() {
		return errCode;
	}

	/**
	 * Returns the error detail.
	 *
	 * @return the error detail
	 */
	public int getErrData() {
		return errData;
	}

	/**
	 * Returns the error message in English.
	 *
	 * @return the message
	 */
	public String getErrMsgEn() {
		return errMsgEn;
	}
}
