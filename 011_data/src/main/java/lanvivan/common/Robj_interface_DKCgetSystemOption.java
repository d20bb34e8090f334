package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetSystemOption.
 */
public interface Robj_interface_DKCgetSystemOption extends Serializable {
}
