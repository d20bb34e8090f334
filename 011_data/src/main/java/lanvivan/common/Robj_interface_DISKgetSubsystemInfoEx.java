package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetSubsystemInfoEx.
 */
public interface Robj_interface_DISKgetSubsystemInfoEx extends Serializable, Robj_interface_DISKgetSubsystemInfo {
}
