package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairDetail.
 */
public interface Robj_interface_MRCFsetQSPairDetail extends Serializable {

	/**
	 * Returns RobjSVolIndex.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getRobjSVolIndex();
}
