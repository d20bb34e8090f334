package lanvivan.serverux.data;

/**
 * The version of this class library of the array's management server interface.
 */
public class RmiClassLibVersionSx {

	/** Interface version, that of {@link RmiObj_09_00_00}. */
	public String strRmiClassVersion = "09-00-00";

	/** Internal revision. */
	public String strIRev = "00";
}
