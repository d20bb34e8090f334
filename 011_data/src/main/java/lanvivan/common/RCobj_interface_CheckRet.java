package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CheckRet.
 */
public interface RCobj_interface_CheckRet extends Serializable {

	/**
	 * Returns StrRegBindName.
	 *
	 * @return the value
	 */
	String getStrRegBindName();

	/**
	 * Returns HitachiVender.
	 *
	 * @return the value
	 */
	boolean isHitachiVender();
}
