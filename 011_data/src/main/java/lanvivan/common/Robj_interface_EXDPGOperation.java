package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDPGOperation.
 */
public interface Robj_interface_EXDPGOperation extends Serializable {

	/**
	 * Returns Result.
	 *
	 * @return the value
	 */
	long getResult();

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
