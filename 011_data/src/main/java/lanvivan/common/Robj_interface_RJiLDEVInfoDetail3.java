package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetail3.
 */
public interface Robj_interface_RJiLDEVInfoDetail3 extends Serializable, Robj_interface_RJiLDEVInfoDetail2 {

	/**
	 * Returns ByCurrentMPBladeID.
	 *
	 * @return the value
	 */
	byte getByCurrentMPBladeID();

	/**
	 * Returns ByDriveType.
	 *
	 * @return the value
	 */
	byte getByDriveType();

	/**
	 * Returns ByEncryptKey.
	 *
	 * @return the value
	 */
	byte getByEncryptKey();

	/**
	 * Returns ByExtDriveType.
	 *
	 * @return the value
	 */
	byte getByExtDriveType();

	/**
	 * Returns ByExtWWN.
	 *
	 * @return the value
	 */
	byte[] getByExtWWN();

	/**
	 * Returns ByLDEVGuardStatus.
	 *
	 * @return the value
	 */
	byte getByLDEVGuardStatus();

	/**
	 * Returns ByProtectionLevel.
	 *
	 * @return the value
	 */
	byte getByProtectionLevel();

	/**
	 * Returns ByUserMPBladeID.
	 *
	 * @return the value
	 */
	byte getByUserMPBladeID();

	/**
	 * Returns ByVolumeFlag.
	 *
	 * @return the value
	 */
	byte getByVolumeFlag();

	/**
	 * Returns IEmulationType.
	 *
	 * @return the value
	 */
	int getIEmulationType();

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
	 * Returns IVDEV.
	 *
	 * @return the value
	 */
	int getIVDEV();

	/**
	 * Returns LLDEVLBASize.
	 *
	 * @return the value
	 */
	long getLLDEVLBASize();

	/**
	 * Returns LLDEVSize.
	 *
	 * @return the value
	 */
	long getLLDEVSize();

	/**
	 * Returns SCLPR.
	 *
	 * @return the value
	 */
	short getSCLPR();

	/**
	 * Returns SPoolID.
	 *
	 * @return the value
	 */
	short getSPoolID();

	/**
	 * Returns SSLPR.
	 *
	 * @return the value
	 */
	short getSSLPR();

	/**
	 * Returns AOUVvol.
	 *
	 * @return the value
	 */
	boolean isAOUVvol();

	/**
	 * Returns BCacheMode.
	 *
	 * @return the value
	 */
	boolean isBCacheMode();

	/**
	 * Returns BCmdDevAuth.
	 *
	 * @return the value
	 */
	boolean isBCmdDevAuth();

	/**
	 * Returns BCvsVolume.
	 *
	 * @return the value
	 */
	boolean isBCvsVolume();

	/**
	 * Returns BDevGrpDefine.
	 *
	 * @return the value
	 */
	boolean isBDevGrpDefine();

	/**
	 * Returns BEncrypt.
	 *
	 * @return the value
	 */
	boolean isBEncrypt();

	/**
	 * Returns BHIHSMReserve.
	 *
	 * @return the value
	 */
	boolean isBHIHSMReserve();

	/**
	 * Returns BLUPathCmdDevSec.
	 *
	 * @return the value
	 */
	boolean isBLUPathCmdDevSec();

	/**
	 * Returns BRmtCmdDev.
	 *
	 * @return the value
	 */
	boolean isBRmtCmdDev();

	/**
	 * Returns BSystemLU.
	 *
	 * @return the value
	 */
	boolean isBSystemLU();

	/**
	 * Returns ExtNormalDrive.
	 *
	 * @return the value
	 */
	boolean isExtNormalDrive();

	/**
	 * Returns ExtSATADrive.
	 *
	 * @return the value
	 */
	boolean isExtSATADrive();

	/**
	 * Returns ExtSSDDrive.
	 *
	 * @return the value
	 */
	boolean isExtSSDDrive();

	/**
	 * Returns ExternalVolume.
	 *
	 * @return the value
	 */
	boolean isExternalVolume();

	/**
	 * Returns InternalVolume.
	 *
	 * @return the value
	 */
	boolean isInternalVolume();

	/**
	 * Returns MFVolume.
	 *
	 * @return the value
	 */
	boolean isMFVolume();

	/**
	 * Returns MiddleVolume.
	 *
	 * @return the value
	 */
	boolean isMiddleVolume();

	/**
	 * Returns NormalDrive.
	 *
	 * @return the value
	 */
	boolean isNormalDrive();

	/**
	 * Returns SATADrive.
	 *
	 * @return the value
	 */
	boolean isSATADrive();

	/**
	 * Returns SSDDrive.
	 *
	 * @return the value
	 */
	boolean isSSDDrive();

	/**
	 * Returns Vvol.
	 *
	 * @return the value
	 */
	boolean isVvol();
}
