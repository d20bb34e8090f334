package lanvivan.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Data passed by value through the array's management server: RJiHostGroup.
 */
public interface Robj_interface_RJiHostGroup extends Serializable {

	/**
	 * Returns BtOption.
	 *
	 * @return the value
	 */
	BitSet getBtOption();

	/**
	 * Returns ByHostMode.
	 *
	 * @return the value
	 */
	byte getByHostMode();

	/**
	 * Returns ObjWWN.
	 *
	 * @return the value
	 */
	Robj_interface_RJiWWN[] getObjWWN();

	/**
	 * Returns SHostgroupID.
	 *
	 * @return the value
	 */
	short getSHostgroupID();

	/**
	 * Returns StrHostgroupNickName.
	 *
	 * @return the value
	 */
	String getStrHostgroupNickName();
}
