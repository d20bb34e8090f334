package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetailEx.
 */
public interface Robj_interface_RJiLDEVInfoDetailEx extends Serializable {
}
