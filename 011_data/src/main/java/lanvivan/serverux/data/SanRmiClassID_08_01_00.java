/*
 * Registers two ids for version 08-01, 0x0801002E and 0x08010030, which leaves 0x0801002F unused
 * in this table.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-01-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_01_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_08_01_00() {
		put(0x0801002E, "lanvivan.common.Robj_interface_HUVMgetVDKCs_IN");
		put(0x08010030, "lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_IN");
	}
}
