package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RMCPVerAllPair.
 */
public interface Robj_interface_RMCPVerAllPair extends Serializable, Robj_interface_VerBranch {
}
