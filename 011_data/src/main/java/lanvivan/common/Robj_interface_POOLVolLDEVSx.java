package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLVolLDEVSx.
 */
public interface Robj_interface_POOLVolLDEVSx extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns LPoolVolPages.
	 *
	 * @return the value
	 */
	long getLPoolVolPages();

	/**
	 * Returns SBelongTier.
	 *
	 * @return the value
	 */
	short getSBelongTier();
}
