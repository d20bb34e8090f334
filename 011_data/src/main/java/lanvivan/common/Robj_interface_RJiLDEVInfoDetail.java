package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetail.
 */
public interface Robj_interface_RJiLDEVInfoDetail extends Serializable {
}
