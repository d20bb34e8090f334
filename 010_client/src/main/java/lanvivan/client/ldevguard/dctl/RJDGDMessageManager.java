/*
 * Holds integer message and error codes as constants, and the private constructor keeps the class
 * from being instantiated.
 */
package lanvivan.client.ldevguard.dctl;

public class RJDGDMessageManager {

	public static final int ERC_NORMAL = 0x0000;

	public static final int MSG_APPLYNMLEND = 0x0000;
	
	/**
	 * These five names share one value, so comparing a code against any one of them matches all
	 * five.
	 */
	public static final int MSG_UNKNOWN_ERR = 0x1B94;
	public static final int MSG_NO_ENDDATA = 0x1B94;
	public static final int MSG_SRVREQ_NG = 0x1B94;
	public static final int MSG_ENDDATA_UNMATCH = 0x1B94;
	public static final int MSG_NO_ENDLISTENER = 0x1B94;

	public static final int MSG_INVALID_LDEVGUARD = 0x1D12;
	public static final int MSG_INVALID_VTOCAREA = 0x1D13;
	public static final int MSG_INVALID_GUARDFILE = 0x1D14;
	public static final int MSG_NO_MFVOL = 0x1FB0;

	public static final int ERP_NORMAL = 0x0000;

	public static final int ERP_HIC = 0x23F5;
	public static final int ERP_JNI = 0x23F7;
	public static final int ERP_CLIENT = 0x23FA;
	
	
	private RJDGDMessageManager() {
		super();
	}
}
