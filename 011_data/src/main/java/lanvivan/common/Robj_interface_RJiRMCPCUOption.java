package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPCUOption.
 */
public interface Robj_interface_RJiRMCPCUOption extends Serializable {
}
