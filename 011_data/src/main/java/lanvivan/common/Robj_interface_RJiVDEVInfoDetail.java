package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiVDEVInfoDetail.
 */
public interface Robj_interface_RJiVDEVInfoDetail extends Serializable {
}
