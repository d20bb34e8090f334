package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGInfoDetail2.
 */
public interface Robj_interface_RJiPGInfoDetail2 extends Serializable {

	/**
	 * Returns ByDriveType.
	 *
	 * @return the value
	 */
	byte getByDriveType();

	/**
	 * Returns ByProtectionLevel.
	 *
	 * @return the value
	 */
	byte getByProtectionLevel();

	/**
	 * Returns IBaseEmulationType.
	 *
	 * @return the value
	 */
	int getIBaseEmulationType();

	/**
	 * Returns IFB4.
	 *
	 * @return the value
	 */
	int getIFB4();

	/**
	 * Returns IPG.
	 *
	 * @return the value
	 */
	int getIPG();

	/**
	 * Returns IRaidLevel.
	 *
	 * @return the value
	 */
	int getIRaidLevel();

	/**
	 * Returns LPDEVSize.
	 *
	 * @return the value
	 */
	long getLPDEVSize();

	/**
	 * Returns LPGLBASize.
	 *
	 * @return the value
	 */
	long getLPGLBASize();

	/**
	 * Returns NHDDrpm.
	 *
	 * @return the value
	 */
	int getNHDDrpm();

	/**
	 * Returns SCLPR.
	 *
	 * @return the value
	 */
	short getSCLPR();

	/**
	 * Returns SPDEVCount.
	 *
	 * @return the value
	 */
	short getSPDEVCount();

	/**
	 * Returns StrHDDType.
	 *
	 * @return the value
	 */
	String getStrHDDType();

	/**
	 * Returns AOUVvol.
	 *
	 * @return the value
	 */
	boolean isAOUVvol();

	/**
	 * Returns ExternalVolume.
	 *
	 * @return the value
	 */
	boolean isExternalVolume();

	/**
	 * Returns NormalVolume.
	 *
	 * @return the value
	 */
	boolean isNormalVolume();

	/**
	 * Returns QSVvol.
	 *
	 * @return the value
	 */
	boolean isQSVvol();

	/**
	 * Returns Vvol.
	 *
	 * @return the value
	 */
	boolean isVvol();
}
