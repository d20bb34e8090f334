/*
 * Registers six ids for version 08-00, each mapped to a class name in lanvivan.common. Their lower
 * two bytes run from 0x0001 to 0x0027 with gaps.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-00-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_00_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_08_00_00() {
		// The ids share the upper bytes 0x0800, so only the lower two bytes distinguish them
		// within this table.
		put(0x08000001, "lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_IN");
		put(0x08000006, "lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN");
		put(0x08000007, "lanvivan.common.Robj_interface_AddPoolDataSx");
		put(0x08000008, "lanvivan.common.Robj_interface_PoolVolDataSx");
		put(0x08000015, "lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_IN");
		put(0x08000027, "lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_IN");
	}
}
