package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalLogicalPathEx.
 */
public interface Robj_interface_EXDExternalLogicalPathEx extends Serializable, Robj_interface_EXDExternalLogicalPath {

	/**
	 * Returns ExtLUN.
	 *
	 * @return the value
	 */
	int getExtLUN();

	/**
	 * Returns ExtPortID.
	 *
	 * @return the value
	 */
	int getExtPortID();

	/**
	 * Returns ExtWWN.
	 *
	 * @return the value
	 */
	byte[] getExtWWN();

	/**
	 * Returns IoTov.
	 *
	 * @return the value
	 */
	short getIoTov();

	/**
	 * Returns PathWatch.
	 *
	 * @return the value
	 */
	short getPathWatch();

	/**
	 * Returns Qdepth.
	 *
	 * @return the value
	 */
	short getQdepth();
}
