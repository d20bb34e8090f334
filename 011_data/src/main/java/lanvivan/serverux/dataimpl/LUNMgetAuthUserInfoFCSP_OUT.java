/*
 * Answers the read with one LUNMgetAuthUserInfoFCSP per entry. The class has no setter, so the
 * array is filled only by deserialization or reflection.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Output of the FC-SP authentication read.
 */
public class LUNMgetAuthUserInfoFCSP_OUT implements Serializable {

	private static final long serialVersionUID = 1L;

	/** DataObject. */
	private LUNMgetAuthUserInfoFCSP[] dataObject;

	/**
	 * Returns DataObject.
	 *
	 * @return the value
	 */
	public LUNMgetAuthUserInfoFCSP[] getDataObject() {
		return dataObject;
	}
}
