package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairStatus2.
 */
public interface Robj_interface_MRCFgetQSPairStatus2 extends Serializable {

	/**
	 * Returns QSPairLdev2.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFgetQSPairLdev2[] getQSPairLdev2();
}
