package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerLUPathPerPort.
 */
public interface Robj_interface_BASICVerLUPathPerPort extends Serializable, Robj_interface_VerLeaf {
}
