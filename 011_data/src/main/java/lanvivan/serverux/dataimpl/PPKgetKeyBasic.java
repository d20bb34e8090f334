/*
 * Holds the array's licensed capacities as long fields, split between MF and Open and between SATA
 * and SSD, plus a plugin version string. Nothing here ties the split sizes to lMFSize, lOpenSize
 * or lLDEVSize.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Basic licence-key information of the array.
 */
public class PPKgetKeyBasic implements Serializable {

	private static final long serialVersionUID = 1L;

	/** lMFSATASize. */
	public long lMFSATASize;

	/** lMFSSDSize. */
	public long lMFSSDSize;

	/** lOpenSATASize. */
	public long lOpenSATASize;

	/** lOpenSSDSize. */
	public long lOpenSSDSize;

	/** lLDEVSize. */
	public long lLDEVSize;

	/** lMFSize. */
	public long lMFSize;

	/** lOpenSize. */
	public long lOpenSize;

	/** strPluginVersion. */
	public String strPluginVersion;
}
