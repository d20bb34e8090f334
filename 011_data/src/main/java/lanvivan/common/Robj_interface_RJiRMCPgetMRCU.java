package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPgetMRCU.
 */
public interface Robj_interface_RJiRMCPgetMRCU extends Serializable {
}
