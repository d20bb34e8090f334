package lanvivan.client.openldevguard.dctl.com;

/**
 * Data of LDEVs that the LDEV guard screens read and change.
 */
public interface ManageReadWriteDataInterface {

	/**
	 * Tells whether an LDEV's data is changed and not yet applied.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return true when it is
	 */
	boolean isModify(int ldkc, int cu, int ldev);
}
