package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJSetGettingParamDeviceEx.
 */
public interface Robj_interface_RJSetGettingParamDeviceEx extends Serializable {
}
