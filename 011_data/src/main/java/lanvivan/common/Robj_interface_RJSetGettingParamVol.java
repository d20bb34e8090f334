package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJSetGettingParamVol.
 */
public interface Robj_interface_RJSetGettingParamVol extends Serializable {
}
