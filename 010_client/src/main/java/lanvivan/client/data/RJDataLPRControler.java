/*
 * Immutable holder of the user's administrator flag; RJDataControl builds it from the Admin start
 * parameter, so each instance reflects that parameter at the time it was created.
 */
package lanvivan.client.data;

/**
 * The logged-in user's rights over the storage partitions (SLPR).
 */
public class RJDataLPRControler {

	/** Whether the user administers every partition. */
	private final boolean administrator;

	/**
	 * Creates the rights.
	 *
	 * @param administrator whether the user administers every partition
	 */
	public RJDataLPRControler(boolean administrator) {
		this.administrator = administrator;
	}

	/**
	 * Tells whether the user administers every partition.
	 *
	 * @return true for an administrator
	 */
	public boolean isAdministrator() {
		return administrator;
	}
}
