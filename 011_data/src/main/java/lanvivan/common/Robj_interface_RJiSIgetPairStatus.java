package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSIgetPairStatus.
 */
public interface Robj_interface_RJiSIgetPairStatus extends Serializable {

	/**
	 * Returns SIPairLdev: one pair for each S-VOL among the LDEVs asked for, its LDEV index
	 * being the S-VOL's and its pair LDEV index the P-VOL's.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFgetQSPairLdev2[] getSIPairLdev();
}
