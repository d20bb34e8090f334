package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeHostgroup.
 */
public interface Robj_interface_ChangeHostgroup extends Serializable {
}
