package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairInfo_INobject.
 */
public interface Robj_interface_MRCFsetQSPairInfo_INobject extends Serializable {
}
