/*
 * Carries a part and an error code besides the message and cause. RJDataControl throws it with
 * PART_CONNECT or PART_READ, and request() copies its part, code and message into the end status.
 */
package lanvivan.client.data;

/**
 * A failure of the data control: the part that failed and its error code.
 */
public class RJDataException extends Exception {

	/** Part that failed. */
	private final int errPart;

	/** Error code of the part. */
	private final int errCode;

	/**
	 * Creates the exception.
	 *
	 * @param errPart part that failed
	 * @param errCode error code of the part
	 * @param message text of the failure
	 * @param cause the failure, or null
	 */
	public RJDataException(int errPart, int errCode, String message, Throwable cause) {
		// The message becomes the failure text that getMsg shows under the status.
		super(message, cause);
		this.errPart = errPart;
		this.errCode = errCode;
	}

	/**
	 * Returns the part that failed.
	 *
	 * @return the part
	 */
	public int getErrPart() {
		return errPart;
	}

	/**
	 * Returns the error code of the part.
	 *
	 * @return the code
	 */
	public int getErrCode() {
		return errCode;
	}
}
