package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerPort.
 */
public interface Robj_interface_BASICVerPort extends Serializable, Robj_interface_VerLeaf {
}
