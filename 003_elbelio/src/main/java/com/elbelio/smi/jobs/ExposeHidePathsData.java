/*
 * Carries, unchanged, the inputs of one ExposePaths or HidePaths job. These are the port and host
 * group or target, the initiators, the LUs with their LUN numbers, and, for a new host group, its
 * name and host mode. It only stores values and hands them back. The arrays are kept as given and
 * returned as they are, so a change a caller makes through a getter shows in this object.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.FCPort;

import java.util.Arrays;

/**
 * What an ExposePaths or HidePaths job does: on a port's host group (or iSCSI target), the
 * initiators to add or remove and the LUs with their LUN numbers.
 */
public class ExposeHidePathsData {

	/** The port, when a new host group is made on it, else null. */
	final FCPort fcPort;

	/** The port's number. */
	final short portNum;

	/** The host group's (or iSCSI target's) number. */
	final short hostGrp;

	private final String[] initiatorPorts;

	/**
	 * luVals[i] goes with sLunNums[i]. The constructor does not compare the two lengths.
	 */
	private final short[][] luVals;

	private final short[] sLunNums;

	private final boolean fc;

	private final String elementName;

	private final int hostMode;

	/**
	 * The constructor is package-private, so only code in this package builds these. Null
	 * arguments are stored as they are.
	 */
	ExposeHidePathsData(final FCPort pFCPort, final short pPortNum, final short pHostGrp, final String[] pInitiatorPorts, final short[][] pLuVals,
			final short[] pSLunNums, final boolean pFC, final String pElementName, final int pHostMode) {
		fcPort = pFCPort;
		portNum = pPortNum;
		hostGrp = pHostGrp;
		initiatorPorts = pInitiatorPorts;
		luVals = pLuVals;
		sLunNums = pSLunNums;
		fc = pFC;
		elementName = pElementName;
		hostMode = pHostMode;
	}

	/**
	 * @return the port when a new host group is made on it, else null
	 */
	public FCPort getFCPort() {
		return fcPort;
	}

	/**
	 * @return the port's number
	 */
	public short getPortNum() {
		return portNum;
	}

	/**
	 * @return the host group's (or iSCSI target's) number
	 */
	public short getHostGrp() {
		return hostGrp;
	}

	/**
	 * @return the initiators (WWNs or iSCSI names), or null
	 */
	public String[] getInitiatorPorts() {
		return initiatorPorts;
	}

	/**
	 * @return each LU's LDKC, CU and LDEV, or null
	 */
	public short[][] getLuVals() {
		return luVals;
	}

	/**
	 * @return the LUN numbers, parallel to the LUs, or null
	 */
	public short[] getsLunNums() {
		return sLunNums;
	}

	/**
	 * @return true for a Fibre Channel port, false for iSCSI
	 */
	public boolean isFC() {
		return fc;
	}

	/**
	 * @return the new host group's name, or null
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @return the new host group's host mode
	 */
	public int getHostMode() {
		return hostMode;
	}

	@Override
	public String toString() {
		// deepToString prints each LU's inner array rather than its reference, and a null array
		// prints as "null".
		return "ExposeHidePathsData [port=" + portNum + ", hostGrp=" + hostGrp + ", initiators=" + Arrays.toString(initiatorPorts)
				+ ", luVals=" + Arrays.deepToString(luVals) + ", luns=" + Arrays.toString(sLunNums) + ", FC=" + fc + "]";
	}
}
