package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPget1CTGDetail.
 */
public interface Robj_interface_RJiRMCPget1CTGDetail extends Serializable {
}
