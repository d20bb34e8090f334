/*
 * A serializable record of public fields that are read and written directly, with no accessors.
 * The external product is named by vendor, product name and serial, and the path by the array's
 * port and the target's WWN bytes. nStatus holds one of the three codes listed on its field. The
 * remaining fields are the target port's queue depth, time-out and watch time, and nothing in the
 * class checks their ranges.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * A physical path from a port of the array to a target port (WWN) of an external storage
 * product, with the target port's settings.
 */
public class EXDExternalPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** strVendor: vendor of the external product. */
	public String strVendor;

	/** strProduct: product name of the external product. */
	public String strProduct;

	/** strSerial: serial number of the external product. */
	public String strSerial;

	/** bExtWWN: WWN of the external target port. */
	public byte[] bExtWWN;

	/** nPortID: the array's port of the path. */
	public int nPortID;

	/** strPortName: display name of the array's port. */
	public String strPortName;

	/** nStatus: 0 normal, 1 disconnected, 2 blocked. */
	public int nStatus;

	/** nQDepth: queue depth of the target port. */
	public int nQDepth;

	/** nIoTov: I/O time-out of the target port in seconds. */
	public int nIoTov;

	/** nPathWatch: path watch time of the target port in seconds. */
	public int nPathWatch;
}
