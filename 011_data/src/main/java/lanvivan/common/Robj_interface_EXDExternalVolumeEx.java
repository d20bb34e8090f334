package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalVolumeEx.
 */
public interface Robj_interface_EXDExternalVolumeEx extends Serializable {
}
