/*
 * Registers four ids for version 07-05: three consecutive ones from 0x07050002 to 0x07050004, plus
 * 0x07050501. All four map to class names in lanvivan.common.
 */
package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-05-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_05_00 extends SanRmiClassID {

	/**
	 * Fills the table.
	 */
	public SanRmiClassID_07_05_00() {
		put(0x07050002, "lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_IN");
		put(0x07050003, "lanvivan.common.Robj_interface_MRCFsetQSPairDetail2");
		put(0x07050004, "lanvivan.common.Robj_interface_MRCFsetQSPairMain2");
		put(0x07050501, "lanvivan.common.Robj_interface_RJiHURgetPairsInfo_IN");
	}
}
