/*
 * Describes one LDEV, named by nLDKC, nCU and nLDEV. It carries the LDEV's guard byte, the start
 * and end of its VTOC area as CC and HH pairs, its track size, capacity, emulation type and
 * external flag. All fields are public, and none is checked.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * The guard status and VTOC area of an LDEV, with its size, emulation and whether it is
 * external.
 */
public class ODGDLdevGuard implements Serializable {

	private static final long serialVersionUID = 1L;

	/** nLDKC. */
	public int nLDKC;

	/** nCU. */
	public int nCU;

	/** nLDEV. */
	public int nLDEV;

	/** byGuard: the guard status. */
	public byte byGuard;

	/** nVtocStartCC. */
	public int nVtocStartCC;

	/** nVtocStartHH. */
	public int nVtocStartHH;

	/** nVtocEndCC. */
	public int nVtocEndCC;

	/** nVtocEndHH. */
	public int nVtocEndHH;

	/** nTrackSize: 0 for an LDEV without a VTOC area. */
	public int nTrackSize;

	/** lCapacity: size in blocks. */
	public long lCapacity;

	/** strEmulationType. */
	public String strEmulationType;

	/** bExternal. */
	public boolean bExternal;
}
