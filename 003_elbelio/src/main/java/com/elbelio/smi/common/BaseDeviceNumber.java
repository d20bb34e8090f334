package com.elbelio.smi.common;

import java.rmi.RemoteException;
import java.util.StringTokenizer;

import javax.wbem.WBEMException;

import lanvivan.serverux.data.GetRmiException;

/**
 * Names one LDEV of an array: its LDKC, CU and LDEV numbers and its emulation type. The LDEV's
 * device number (DN) is the three numbers in one, see {@link #makeUniqueDN(int, int, int)}, and
 * its device ID string is that number in decimal. Ordered by array, then DN.
 */
public class BaseDeviceNumber extends AbstractBaseCommonObject implements Comparable<BaseDeviceNumber> {

	private static final long serialVersionUID = 1L;

	private short ldkc;

	private short ldev;

	private short cu;

	private int emulationTypeVal;

	private String emulationType;

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @param pLdkc
	 *            the LDKC number
	 * @param pLdev
	 *            the LDEV number in its CU
	 * @param pCu
	 *            the CU number
	 * @param pEmulationType
	 *            the emulation type's value in the array's emulation table
	 * @throws RemoteException
	 *             when the emulation table cannot be read
	 * @throws GetRmiException
	 *             when the emulation table cannot be read
	 * @throws WBEMException
	 *             when the emulation table cannot be read
	 */
	public BaseDeviceNumber(final String pSerialNumber, final short pLdkc, final short pLdev, final short pCu, final int pEmulationType)
			throws RemoteException, GetRmiException, WBEMException {
		super(pSerialNumber);
		ldkc = pLdkc;
		ldev = pLdev;
		cu = pCu;
		emulationTypeVal = pEmulationType;
		emulationType = ProviderLibs.lookupEmulationType(pEmulationType);
	}

	/**
	 * @return the DN of LDKC, CU and LDEV: LDKC * 65536 + CU * 256 + LDEV
	 */
	public static long makeUniqueDN(final int pLdkc, final int pCu, final int pLdev) {
		return ((long) pLdkc << 16) | ((pCu & 0xFF) << 8) | (pLdev & 0xFF);
	}

	/**
	 * Splits a device ID string, a DN in decimal, into its numbers.
	 * 
	 * @param pDeviceID
	 *            the device ID, or null for none
	 * @return LDKC, CU and LDEV; -1 each for no device ID
	 */
	public static short[] getDevIdStringValues(final String pDeviceID) {
		short[] ret = new short[] { -1, -1, -1 };
		if (null != pDeviceID && !pDeviceID.isEmpty()) {
			final long dn = Long.parseLong(new StringTokenizer(pDeviceID.trim()).nextToken());
			ret = new short[] { (short) (dn >> 16), (short) ((dn >> 8) & 0xFF), (short) (dn & 0xFF) };
		}
		return ret;
	}

	/**
	 * @param pEmulationType
	 *            the emulation type's value
	 * @return its name in the array's emulation table
	 * @throws RemoteException
	 *             when the emulation table cannot be read
	 * @throws GetRmiException
	 *             when the emulation table cannot be read
	 * @throws WBEMException
	 *             when the emulation table cannot be read
	 */
	public static String getEmulationTypeStr(final int pEmulationType) throws RemoteException, GetRmiException, WBEMException {
		return ProviderLibs.lookupEmulationType(pEmulationType);
	}

	/**
	 * Takes over another's array and numbers.
	 * 
	 * @param pOther
	 *            the LDEV to copy
	 */
	protected void copyBDN(final BaseDeviceNumber pOther) {
		setSerialNumber(pOther.getSerialNumber());
		ldkc = pOther.ldkc;
		ldev = pOther.ldev;
		cu = pOther.cu;
		emulationTypeVal = pOther.emulationTypeVal;
		emulationType = pOther.emulationType;
	}

	public short getLdkc() {
		return ldkc;
	}

	public short getCu() {
		return cu;
	}

	public short getLdev() {
		return ldev;
	}

	/**
	 * @return the DN
	 */
	public long getDn() {
		return makeUniqueDN(ldkc, cu, ldev);
	}

	/**
	 * @return the device ID string: the DN in decimal
	 */
	public String getDNAsString() {
		return String.valueOf(getDn());
	}

	public int getEmulationTypeVal() {
		return emulationTypeVal;
	}

	public String getEmulationType() {
		return emulationType;
	}

	/**
	 * @return true for an open-systems emulation type
	 */
	public boolean isOpenVolume() {
		return null != emulationType && emulationType.startsWith(ProviderConstants.OPEN);
	}

	@Override
	public int compareTo(final BaseDeviceNumber other) {
		int ret = String.valueOf(getSerialNumber()).compareTo(String.valueOf(other.getSerialNumber()));
		if (0 == ret) {
			ret = Long.compare(getDn(), other.getDn());
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Long.hashCode(getDn());
	}

	/**
	 * Equal when both name the same LDEV of the same array, whatever their class.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BaseDeviceNumber)) {
			return false;
		}
		final BaseDeviceNumber other = (BaseDeviceNumber) obj;
		return String.valueOf(getSerialNumber()).equals(String.valueOf(other.getSerialNumber())) && getDn() == other.getDn();
	}

	@Override
	public String toString() {
		return "BaseDeviceNumber [serialNumber=" + getSerialNumber() + ", ldkc=" + ldkc + ", cu=" + cu + ", ldev=" + ldev + ", emulationType="
				+ emulationType + "]";
	}
}
