package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGInfoDetailEx.
 */
public interface Robj_interface_RJiPGInfoDetailEx extends Serializable {
}
