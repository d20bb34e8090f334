package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HUVMVirtualDkc.
 */
public interface Robj_interface_HUVMVirtualDkc extends Serializable {

	/**
	 * Returns RobjRsgList.
	 *
	 * @return the value
	 */
	Robj_interface_RSGIndex[] getRobjRsgList();

	/**
	 * Returns RobjVboxIndex.
	 *
	 * @return the value
	 */
	Robj_interface_HUVMvboxIndex getRobjVboxIndex();

	/**
	 * Returns VModel.
	 *
	 * @return the value
	 */
	byte[] getVModel();

	/**
	 * Returns VProductName.
	 *
	 * @return the value
	 */
	String getVProductName();

	/**
	 * Returns VSerialNo.
	 *
	 * @return the value
	 */
	int getVSerialNo();
}
