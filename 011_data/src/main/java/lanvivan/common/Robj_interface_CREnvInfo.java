package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CREnvInfo.
 */
public interface Robj_interface_CREnvInfo extends Serializable {
}
