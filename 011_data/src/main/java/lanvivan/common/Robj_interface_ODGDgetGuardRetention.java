package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ODGDgetGuardRetention.
 */
public interface Robj_interface_ODGDgetGuardRetention extends Serializable {

	/**
	 * Returns IRetentionTerm of a key.
	 *
	 * @param key the key
	 * @return the value
	 */
	int getIRetentionTerm(short key);
}
