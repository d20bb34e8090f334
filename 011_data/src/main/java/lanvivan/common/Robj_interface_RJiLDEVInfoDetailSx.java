package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetailSx.
 */
public interface Robj_interface_RJiLDEVInfoDetailSx extends Serializable {
}
