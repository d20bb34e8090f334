package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddLUPath.
 */
public interface Robj_interface_AddLUPath extends Serializable {

	/**
	 * Sets SCU.
	 *
	 * @param value the value
	 */
	void setSCU(short value);

	/**
	 * Sets SHostGroup.
	 *
	 * @param value the value
	 */
	void setSHostGroup(short value);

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
	 * Sets SLUN.
	 *
	 * @param value the value
	 */
	void setSLUN(short value);

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
