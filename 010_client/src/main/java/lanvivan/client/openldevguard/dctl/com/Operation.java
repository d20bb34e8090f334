package lanvivan.client.openldevguard.dctl.com;

/**
 * An operation of the LDEV guard screens: which changes it makes (bits of its kinds).
 */
public interface Operation {

	/**
	 * Returns the changes the operation makes.
	 *
	 * @return the bits of its kinds
	 */
	int getOperation();
}
