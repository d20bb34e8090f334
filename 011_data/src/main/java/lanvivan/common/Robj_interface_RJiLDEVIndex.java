/*
 * Holds one logical device address as three short parts, LDKC, CU and LDEV, each with its own
 * getter and setter. A default method sets all three at once, and the pool-volume, LDEV-detail and
 * LU-path interfaces extend this one to carry that address.
 */
package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVIndex.
 */
public interface Robj_interface_RJiLDEVIndex extends Serializable {

	/**
	 * Returns SCU.
	 *
	 * @return the value
	 */
	short getSCU();

	/**
	 * Returns SLDEV.
	 *
	 * @return the value
	 */
	short getSLDEV();

	/**
	 * Returns SLDKC.
	 *
	 * @return the value
	 */
	short getSLDKC();

	/**
	 * Sets SCU.
	 *
	 * @param value the value
	 */
	void setSCU(short value);

	/**
	 * Sets SLDEV.
	 *
	 * @param value the value
	 */
	void setSLDEV(short value);

	/**
	 * Sets SLDKC.
	 *
	 * @param value the value
	 */
	void setSLDKC(short value);

	/**
	 * Sets SLDKC, SCU and SLDEV.
	 *
	 * @param ldkc the LDKC number
	 * @param cu the CU number
	 * @param ldev the LDEV number
	 */
	default void setLDEVIndex(short ldkc, short cu, short ldev) {
		// Sets each part through the interface's own setters, so any implementation logic in them
		// still runs.
		setSLDKC(ldkc);
		setSCU(cu);
		setSLDEV(ldev);
	}
}
