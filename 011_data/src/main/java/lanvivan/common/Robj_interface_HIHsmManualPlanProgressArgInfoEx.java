package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmManualPlanProgressArgInfoEx.
 */
public interface Robj_interface_HIHsmManualPlanProgressArgInfoEx extends Serializable {
}
