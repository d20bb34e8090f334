package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddLUPath.
 */
public interface Robj_interface_AddLUPath extends Serializable {

	/**
	 * Sets SCU#short.
	 *
	 * @param value the value
	 */
	void setSCU(short value);

	/**
	 * Sets SHostGroup#short.
	 *
	 * @param value the value
	 */
	void setSHostGroup(short value);

	/**
	 * Sets SLDEV#short.
	 *
	 * @param value the value
	 */
	void setSLDEV(short value);

	/**
	 * Sets SLDKC#short.
	 *
	 * @param value the value
	 */
	void setSLDKC(short value);

	/**
	 * Sets SLUN#short.
	 *
	 * @param value the value
	 */
	void setSLUN(short value);

	/**
	 * Sets SPort#short.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
