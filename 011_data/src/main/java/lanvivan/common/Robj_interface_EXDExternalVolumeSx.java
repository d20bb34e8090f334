package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalVolumeSx.
 */
public interface Robj_interface_EXDExternalVolumeSx extends Serializable {

	/**
	 * Returns Altpathbmp.
	 *
	 * @return the value
	 */
	byte getAltpathbmp();

	/**
	 * Returns DeviceId.
	 *
	 * @return the value
	 */
	String getDeviceId();

	/**
	 * Returns DeviceId2.
	 *
	 * @return the value
	 */
	String getDeviceId2();

	/**
	 * Returns ExG.
	 *
	 * @return the value
	 */
	int getExG();

	/**
	 * Returns ExtPathList.
	 *
	 * @return the value
	 */
	Robj_interface_EXDExternalLogicalPathSx[] getExtPathList();

	/**
	 * Returns ExtProductId.
	 *
	 * @return the value
	 */
	String getExtProductId();

	/**
	 * Returns Id.
	 *
	 * @return the value
	 */
	int getId();

	/**
	 * Returns LBmode.
	 *
	 * @return the value
	 */
	short getLBmode();

	/**
	 * Returns OptionFlag.
	 *
	 * @return the value
	 */
	int getOptionFlag();

	/**
	 * Returns PathGroupNo.
	 *
	 * @return the value
	 */
	int getPathGroupNo();

	/**
	 * Returns PathMode.
	 *
	 * @return the value
	 */
	short getPathMode();

	/**
	 * Returns Product.
	 *
	 * @return the value
	 */
	String getProduct();

	/**
	 * Returns SerialNumber.
	 *
	 * @return the value
	 */
	String getSerialNumber();

	/**
	 * Returns Vendor.
	 *
	 * @return the value
	 */
	String getVendor();
}
