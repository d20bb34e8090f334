/*
 * Base of the prepared operations. It carries only the error code of the last attempt to apply the
 * operation, which is 0 unless set otherwise.
 */
package lanvivan.client.exdevice.data;

/**
 * A prepared (preset) operation of the external device screens, with the error code it ended
 * with.
 */
public abstract class PresetData {

	private int errorCode;

	/**
	 * Returns the error code the operation ended with.
	 *
	 * @return the code, 0 when none
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the error code the operation ended with.
	 *
	 * @param errorCode the code
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
