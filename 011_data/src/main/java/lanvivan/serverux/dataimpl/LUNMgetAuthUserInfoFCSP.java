/*
 * Holds one port's FC-SP settings, which nest down in two levels. TargetInfo holds the settings of
 * each host group, and each of those holds its users. User names are byte arrays and secrets are
 * strings at the port, switch and target levels alike.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * FC-SP authentication settings of a port.
 */
public class LUNMgetAuthUserInfoFCSP implements Serializable {

	private static final long serialVersionUID = 1L;

	/** TargetInfo. */
	public LUNMTargetInfoFCSPClass[] TargetInfo;

	/** bUserName. */
	public byte[] bUserName;

	/** nAuthTOVTime. */
	public int nAuthTOVTime;

	/** nFabricSwitch. */
	public int nFabricSwitch;

	/** nInteractive. */
	public int nInteractive;

	/** nPortID. */
	public int nPortID;

	/** nRejectCount. */
	public int nRejectCount;

	/** nRejectTime. */
	public int nRejectTime;

	/** strSeceret. */
	public String strSeceret;

	/** strSwitchSeceret. */
	public String strSwitchSeceret;

	/** bSwitchUserName. */
	public byte[] bSwitchUserName;
}
