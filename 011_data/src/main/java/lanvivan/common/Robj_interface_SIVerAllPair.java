package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SIVerAllPair.
 */
public interface Robj_interface_SIVerAllPair extends Serializable, Robj_interface_VerBranch {
}
