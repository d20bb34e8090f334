package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RMCPVerPairPerCU.
 */
public interface Robj_interface_RMCPVerPairPerCU extends Serializable, Robj_interface_VerLeaf {
}
