package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SIVerPairPerCU.
 */
public interface Robj_interface_SIVerPairPerCU extends Serializable, Robj_interface_VerLeaf {
}
