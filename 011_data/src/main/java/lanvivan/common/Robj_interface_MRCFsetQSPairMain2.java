package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairMain2.
 */
public interface Robj_interface_MRCFsetQSPairMain2 extends Serializable, Robj_interface_MRCFsetQSPairMain {

	/**
	 * Sets QSPairDetail2.
	 *
	 * @param value the value
	 */
	void setQSPairDetail2(Robj_interface_MRCFsetQSPairDetail2[] value);
}
