package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPortAttributeInfoDetail.
 */
public interface Robj_interface_RJiPortAttributeInfoDetail extends Serializable {

	/**
	 * Returns ByPortKind.
	 *
	 * @return the value
	 */
	byte getByPortKind();

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();
}
