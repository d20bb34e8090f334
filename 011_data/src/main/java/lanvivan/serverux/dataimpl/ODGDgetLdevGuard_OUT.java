/*
 * Answers the read with one ODGDLdevGuard per LDEV. The class has no setter, so the array is
 * filled only by deserialization or reflection.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Output of the read of the LDEVs' guard status and VTOC area.
 */
public class ODGDgetLdevGuard_OUT implements Serializable {

	private static final long serialVersionUID = 1L;

	/** DataObject. */
	private ODGDLdevGuard[] dataObject;

	/**
	 * Returns DataObject.
	 *
	 * @return the value
	 */
	public ODGDLdevGuard[] getDataObject() {
		return dataObject;
	}
}
