package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPgetCTG.
 */
public interface Robj_interface_RJiRMCPgetCTG extends Serializable {
}
