package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiInputHurPairParam.
 */
public interface Robj_interface_RJiInputHurPairParam extends Serializable {

	/**
	 * Sets FilterStatus.
	 *
	 * @param value the value
	 */
	void setFilterStatus(short value);

	/**
	 * Sets FilterVolType.
	 *
	 * @param value the value
	 */
	void setFilterVolType(short value);

	/**
	 * Sets LDEVs.
	 *
	 * @param value the value
	 */
	void setLDEVs(Robj_interface_RJiLDEVIndex[] value);

	/**
	 * Sets PP.
	 *
	 * @param value the value
	 */
	void setPP(short value);
}
