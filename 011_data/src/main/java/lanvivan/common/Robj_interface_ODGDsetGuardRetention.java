package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ODGDsetGuardRetention.
 */
public interface Robj_interface_ODGDsetGuardRetention extends Serializable {

	/**
	 * Sets the LDEV's LDKC, CU and LDEV numbers.
	 *
	 * @param ldkc the LDKC
	 * @param cu the CU
	 * @param ldev the LDEV
	 */
	void setLDEVIndex(short ldkc, short cu, short ldev);

	/**
	 * Sets ByGuard.
	 *
	 * @param value the value
	 */
	void setByGuard(byte value);

	/**
	 * Sets IRetentionTerm.
	 *
	 * @param value the value
	 */
	void setIRetentionTerm(int value);
}
