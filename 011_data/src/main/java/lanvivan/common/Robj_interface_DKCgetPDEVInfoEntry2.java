package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfoEntry2.
 */
public interface Robj_interface_DKCgetPDEVInfoEntry2 extends Serializable {

	/**
	 * Returns ByDriveType.
	 *
	 * @return the value
	 */
	byte getByDriveType();

	/**
	 * Returns ICDEV.
	 *
	 * @return the value
	 */
	int getICDEV();

	/**
	 * Returns IDriveKind.
	 *
	 * @return the value
	 */
	int getIDriveKind();

	/**
	 * Returns IHDDrpm.
	 *
	 * @return the value
	 */
	int getIHDDrpm();

	/**
	 * Returns IRDEV.
	 *
	 * @return the value
	 */
	int getIRDEV();

	/**
	 * Returns LHDDCapa.
	 *
	 * @return the value
	 */
	long getLHDDCapa();

	/**
	 * Returns ObjPGIndex.
	 *
	 * @return the value
	 */
	Robj_interface_RJiPGIndex getObjPGIndex();

	/**
	 * Returns SCLPRNo.
	 *
	 * @return the value
	 */
	short getSCLPRNo();

	/**
	 * Returns SSLPRNo.
	 *
	 * @return the value
	 */
	short getSSLPRNo();

	/**
	 * Returns StrHDDKind.
	 *
	 * @return the value
	 */
	String getStrHDDKind();

	/**
	 * Returns StrHDDLocation.
	 *
	 * @return the value
	 */
	String getStrHDDLocation();

	/**
	 * Returns StrHDDSerialNo.
	 *
	 * @return the value
	 */
	String getStrHDDSerialNo();

	/**
	 * Returns StrHDDver.
	 *
	 * @return the value
	 */
	String getStrHDDver();
}
