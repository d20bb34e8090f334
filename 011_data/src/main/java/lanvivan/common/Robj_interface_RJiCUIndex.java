package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiCUIndex.
 */
public interface Robj_interface_RJiCUIndex extends Serializable {

	/**
	 * Returns SCU.
	 *
	 * @return the value
	 */
	short getSCU();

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
	 * Sets SLDKC.
	 *
	 * @param value the value
	 */
	void setSLDKC(short value);
}
