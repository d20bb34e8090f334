package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllPort.
 */
public interface Robj_interface_BASICVerAllPort extends Serializable, Robj_interface_VerBranch {
}
