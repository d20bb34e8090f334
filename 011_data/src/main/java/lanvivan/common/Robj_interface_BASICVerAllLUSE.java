package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllLUSE.
 */
public interface Robj_interface_BASICVerAllLUSE extends Serializable, Robj_interface_VerLeaf {
}
