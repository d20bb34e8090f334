package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SetQuickFormat.
 */
public interface Robj_interface_SetQuickFormat extends Serializable {

	/**
	 * Sets IInstruct.
	 *
	 * @param value the value
	 */
	void setIInstruct(int value);

	/**
	 * Sets ObjLDEVIndex.
	 *
	 * @param value the value
	 */
	void setObjLDEVIndex(Robj_interface_RJiLDEVIndex[] value);
}
