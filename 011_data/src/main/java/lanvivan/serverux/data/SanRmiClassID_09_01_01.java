/*
 * Registers a single id, 0x09010100, for version 09-01, naming one class in lanvivan.common.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 09-01-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_09_01_01 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_09_01_01() {
		put(0x09010100, "lanvivan.common.Robj_interface_PortStatisticInfo2_IN");
	}
}
