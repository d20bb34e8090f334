/*
 * Holds one host group's FC-SP settings as public fields: its ID and name, a group authentication
 * switch, the target's user name bytes and secret, and the array of its users.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * FC-SP authentication settings of a host group (target).
 */
public class LUNMTargetInfoFCSPClass implements Serializable {

	private static final long serialVersionUID = 1L;

	/** UserInfo. */
	public LUNMUserInfoFCSPClass[] UserInfo;

	/** nGroupAuthSwitch. */
	public int nGroupAuthSwitch;

	/** nHostgroupID. */
	public int nHostgroupID;

	/** strHostgroupName. */
	public String strHostgroupName;

	/** strTargetSecret. */
	public String strTargetSecret;

	/** bTargetUserName. */
	public byte[] bTargetUserName;
}
