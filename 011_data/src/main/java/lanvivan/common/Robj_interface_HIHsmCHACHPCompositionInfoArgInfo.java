package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmCHACHPCompositionInfoArgInfo.
 */
public interface Robj_interface_HIHsmCHACHPCompositionInfoArgInfo extends Serializable {
}
