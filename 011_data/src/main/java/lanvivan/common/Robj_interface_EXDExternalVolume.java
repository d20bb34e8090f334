package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalVolume.
 */
public interface Robj_interface_EXDExternalVolume extends Serializable {
}
