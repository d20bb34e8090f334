/*
 * Registers one id for version 07-00, naming a class in lanvivan.serverux.dataimpl rather than
 * lanvivan.common.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-00-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_00_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_07_00_00() {
		put(0x07000002, "lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP_IN");
	}
}
