package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHPAVgetAliasLDEV.
 */
public interface Robj_interface_RJiHPAVgetAliasLDEV extends Serializable {
}
