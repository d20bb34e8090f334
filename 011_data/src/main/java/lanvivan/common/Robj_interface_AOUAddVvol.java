package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AOUAddVvol.
 */
public interface Robj_interface_AOUAddVvol extends Serializable {

	/**
	 * Sets LDEVIndex.
	 *
	 * @param ldkc the value
	 * @param cu the value
	 * @param ldev the value
	 */
	void setLDEVIndex(short ldkc, short cu, short ldev);

	/**
	 * Sets LLDEVLBASize.
	 *
	 * @param value the value
	 */
	void setLLDEVLBASize(long value);

	/**
	 * Sets RelocateTier.
	 *
	 * @param value the value
	 */
	void setRelocateTier(boolean value);

	/**
	 * Sets SCLPR.
	 *
	 * @param value the value
	 */
	void setSCLPR(short value);

	/**
	 * Sets SSID.
	 *
	 * @param value the value
	 */
	void setSSID(int value);

	/**
	 * Sets Threshold.
	 *
	 * @param value the value
	 */
	void setThreshold(int value);

	/**
	 * Sets PoolID.
	 *
	 * @param value the value
	 */
	void setPoolID(short value);

	/**
	 * Sets EmulationType.
	 *
	 * @param value the value
	 */
	void setEmulationType(int value);
}
