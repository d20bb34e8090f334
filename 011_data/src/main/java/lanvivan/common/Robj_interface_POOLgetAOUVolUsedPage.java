package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolUsedPage.
 */
public interface Robj_interface_POOLgetAOUVolUsedPage extends Serializable {

	/**
	 * Returns ObjLDEVIndex: the AOU volume.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getObjLDEVIndex();

	/**
	 * Returns LUsedPage: the pool pages the volume uses.
	 *
	 * @return the value
	 */
	long getLUsedPage();
}
