/*
 * Holds the volatile busy flag that request() raises and lowers and waitDC polls, so a polling
 * thread sees each change.
 */
package lanvivan.client.data;

/**
 * Tells whether the data control is doing a request.
 */
public class RJDataControlDoing {

	/** Whether a request runs. */
	private volatile boolean doing;

	/**
	 * Tells whether a request runs.
	 *
	 * @return true while one runs
	 */
	public boolean getDoing() {
		return doing;
	}

	void setDoing(boolean doing) {
		this.doing = doing;
	}
}
