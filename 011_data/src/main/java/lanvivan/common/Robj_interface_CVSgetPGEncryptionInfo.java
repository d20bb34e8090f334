package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetPGEncryptionInfo.
 */
public interface Robj_interface_CVSgetPGEncryptionInfo extends Serializable {
}
