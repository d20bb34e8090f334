package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiInputHurPairParam.
 */
public interface Robj_interface_RJiInputHurPairParam extends Serializable {

	/**
	 * Sets FilterStatus#short.
	 *
	 * @param value the value
	 */
	void setFilterStatus(short value);

	/**
	 * Sets FilterVolType#short.
	 *
	 * @param value the value
	 */
	void setFilterVolType(short value);

	/**
	 * Sets LDEVs#Robj_interface_RJiLDEVIndex[].
	 *
	 * @param value the value
	 */
	void setLDEVs(Robj_interface_RJiLDEVIndex[] value);

	/**
	 * Sets PP#short.
	 *
	 * @param value the value
	 */
	void setPP(short value);
}
