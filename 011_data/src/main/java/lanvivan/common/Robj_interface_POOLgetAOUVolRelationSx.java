package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolRelationSx.
 */
public interface Robj_interface_POOLgetAOUVolRelationSx extends Serializable {

	/**
	 * Returns ObjLDEVIndex: the AOU volume.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getObjLDEVIndex();

	/**
	 * Returns SPoolID: the pool the volume takes its pages from.
	 *
	 * @return the value
	 */
	short getSPoolID();

	/**
	 * Returns BCompression: whether the volume's data is compressed.
	 *
	 * @return the value
	 */
	boolean isBCompression();

	/**
	 * Returns BRelocationFrozen: whether tier relocation is held for the volume.
	 *
	 * @return the value
	 */
	boolean isBRelocationFrozen();
}
