package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDKCIndex.
 */
public interface Robj_interface_RJiLDKCIndex extends Serializable {
}
