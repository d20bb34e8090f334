package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HUVMVirtualLdev.
 */
public interface Robj_interface_HUVMVirtualLdev extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns RobjVboxIndex.
	 *
	 * @return the value
	 */
	Robj_interface_HUVMvboxIndex getRobjVboxIndex();

	/**
	 * Returns RobjVirtualLdev.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getRobjVirtualLdev();

	/**
	 * Returns VAttrHuvm.
	 *
	 * @return the value
	 */
	short getVAttrHuvm();

	/**
	 * Returns VCvs.
	 *
	 * @return the value
	 */
	boolean getVCvs();

	/**
	 * Returns VEmulation.
	 *
	 * @return the value
	 */
	int getVEmulation();

	/**
	 * Returns VInfflag.
	 *
	 * @return the value
	 */
	short getVInfflag();

	/**
	 * Returns VLuse.
	 *
	 * @return the value
	 */
	byte getVLuse();

	/**
	 * Returns VSsid.
	 *
	 * @return the value
	 */
	int getVSsid();
}
