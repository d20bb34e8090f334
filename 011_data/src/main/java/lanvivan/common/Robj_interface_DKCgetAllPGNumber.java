package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetAllPGNumber.
 */
public interface Robj_interface_DKCgetAllPGNumber extends Serializable {
}
