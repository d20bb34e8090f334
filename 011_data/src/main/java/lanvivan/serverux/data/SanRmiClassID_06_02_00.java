/*
 * Registers two ids for version 06-02. For 0x06020107, the upper bytes 0x0602 give the version and
 * the lower bytes are 0x0107.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 06-02-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_06_02_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_06_02_00() {
		put(0x06020000, "lanvivan.common.Robj_interface_RSGgetRsgs_IN");
		put(0x06020107, "lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_IN");
	}
}
