package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURgetSystemOptionEx.
 */
public interface Robj_interface_RJiHURgetSystemOptionEx extends Serializable {
}
