package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllCHA.
 */
public interface Robj_interface_BASICVerAllCHA extends Serializable, Robj_interface_VerLeaf {
}
