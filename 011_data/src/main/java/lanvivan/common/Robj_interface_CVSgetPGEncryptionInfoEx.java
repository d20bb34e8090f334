package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetPGEncryptionInfoEx.
 */
public interface Robj_interface_CVSgetPGEncryptionInfoEx extends Serializable {
}
