package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetSubsystemInfoEx2.
 */
public interface Robj_interface_DISKgetSubsystemInfoEx2 extends Serializable, Robj_interface_DISKgetSubsystemInfoEx {

	/**
	 * Returns StrDKCFullSerialNumber.
	 *
	 * @return the value
	 */
	String getStrDKCFullSerialNumber();
}
