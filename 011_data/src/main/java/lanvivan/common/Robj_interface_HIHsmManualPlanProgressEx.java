package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmManualPlanProgressEx.
 */
public interface Robj_interface_HIHsmManualPlanProgressEx extends Serializable {
}
