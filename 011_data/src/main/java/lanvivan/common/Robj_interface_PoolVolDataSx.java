package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PoolVolDataSx.
 */
public interface Robj_interface_PoolVolDataSx extends Serializable {

	/**
	 * Returns a copy of this object.
	 *
	 * @return the copy
	 */
	Object clone();

	/**
	 * Sets SLDKC.
	 *
	 * @param value the value
	 */
	void setSLDKC(short value);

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
}
