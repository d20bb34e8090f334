package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetailSUx.
 */
public interface Robj_interface_RJiLDEVInfoDetailSUx extends Serializable {
}
