package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllLUPath.
 */
public interface Robj_interface_BASICVerAllLUPath extends Serializable, Robj_interface_VerBranch {
}
