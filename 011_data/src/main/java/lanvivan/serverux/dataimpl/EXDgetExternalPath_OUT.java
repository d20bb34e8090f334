/*
 * Carries the answer of the external-path read as an array of paths. The class has no setter, so
 * the field is filled only by deserialization or reflection.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Output of the read of the external paths.
 */
public class EXDgetExternalPath_OUT implements Serializable {

	private static final long serialVersionUID = 1L;

	/** DataObject. */
	private EXDExternalPath[] dataObject;

	/**
	 * Returns DataObject.
	 *
	 * @return the value
	 */
	public EXDExternalPath[] getDataObject() {
		return dataObject;
	}
}
