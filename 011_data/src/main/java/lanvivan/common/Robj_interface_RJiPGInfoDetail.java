package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGInfoDetail.
 */
public interface Robj_interface_RJiPGInfoDetail extends Serializable {
}
