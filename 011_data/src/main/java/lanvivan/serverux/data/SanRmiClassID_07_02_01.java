/*
 * Registers four ids for version 07-02. The lower two bytes split them into 0x0000 for one entry
 * and 0x0500 to 0x0508, with gaps, for the three MRCF names.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-02-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_02_01 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_07_02_01() {
		put(0x07020000, "lanvivan.common.Robj_interface_RJiPGInfoDetail_IN");
		put(0x07020500, "lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN");
		put(0x07020502, "lanvivan.common.Robj_interface_MRCFgetQSPairParam");
		put(0x07020508, "lanvivan.common.Robj_interface_MRCFsetQSPairDetail");
	}
}
