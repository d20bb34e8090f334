package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeDataObject.
 */
public interface Robj_interface_ChangeDataObject extends Serializable {
}
