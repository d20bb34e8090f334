/*
 * Registers two class ids under interface version 05-01, each mapped to a fully qualified class
 * name held as a string.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 05-01-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_05_01_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_05_01_00() {
		put(0x05010009, "lanvivan.common.Robj_interface_EXDPGOperation");
		put(0x0501000A, "lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN");
	}
}
