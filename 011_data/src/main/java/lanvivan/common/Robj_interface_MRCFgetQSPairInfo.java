package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairInfo.
 */
public interface Robj_interface_MRCFgetQSPairInfo extends Serializable {
}
