package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmCHACHPCompositionInfo.
 */
public interface Robj_interface_HIHsmCHACHPCompositionInfo extends Serializable {
}
