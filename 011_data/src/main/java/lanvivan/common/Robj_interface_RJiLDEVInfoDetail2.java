package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetail2.
 */
public interface Robj_interface_RJiLDEVInfoDetail2 extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns ByVolumeType.
	 *
	 * @return the value
	 */
	byte getByVolumeType();

	/**
	 * Returns ILUPathNumber.
	 *
	 * @return the value
	 */
	int getILUPathNumber();

	/**
	 * Returns SLUSEElmCount.
	 *
	 * @return the value
	 */
	int getSLUSEElmCount();

	/**
	 * Returns BJNLVolume.
	 *
	 * @return the value
	 */
	boolean isBJNLVolume();

	/**
	 * Returns BLUPathCmdDev.
	 *
	 * @return the value
	 */
	boolean isBLUPathCmdDev();

	/**
	 * Returns BLockVolume.
	 *
	 * @return the value
	 */
	boolean isBLockVolume();

	/**
	 * Returns BPoolVol.
	 *
	 * @return the value
	 */
	boolean isBPoolVol();

	/**
	 * Returns BSystemDisk.
	 *
	 * @return the value
	 */
	boolean isBSystemDisk();

	/**
	 * Returns ExternalMFVolume.
	 *
	 * @return the value
	 */
	boolean isExternalMFVolume();

	/**
	 * Returns OpenVolume.
	 *
	 * @return the value
	 */
	boolean isOpenVolume();

	/**
	 * Returns QSVvol.
	 *
	 * @return the value
	 */
	boolean isQSVvol();
}
