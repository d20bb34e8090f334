/*
 * Asks for a change to one LDEV. nOperation is an OR of GUARD_STATUS and VTOC_AREA, so a value of
 * 0x03 asks for both the guard byte and the VTOC end. There is no field for the VTOC start, so
 * only the end of the area can change here.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * A change of an LDEV's guard status or the end of its VTOC area.
 */
public class ODGDsetLdevGuard implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Operation bit: set the guard status. */
	public static final int GUARD_STATUS = 0x01;

	/** Operation bit: set the end of the VTOC area. */
	public static final int VTOC_AREA = 0x02;

	/** nOperation: bits of what is set. */
	public int nOperation;

	/** nLDKC. */
	public int nLDKC;

	/** nCU. */
	public int nCU;

	/** nLDEV. */
	public int nLDEV;

	/** byGuard. */
	public byte byGuard;

	/** nVtocEndCC. */
	public int nVtocEndCC;

	/** nVtocEndHH. */
	public int nVtocEndHH;
}
