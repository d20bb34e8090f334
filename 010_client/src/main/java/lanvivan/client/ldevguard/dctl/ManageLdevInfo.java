/*
 * Indexes the last read guard records by LDEV. Its key method is shared with ManageGuardStatus and
 * ManageVtocArea, so all three find each LDEV under the same key. Lookups of an unknown LDEV give
 * 0, null or false.
 */
package lanvivan.client.ldevguard.dctl;

import java.util.HashMap;
import java.util.Map;

import lanvivan.client.com.RJcElement;
import lanvivan.serverux.dataimpl.ODGDLdevGuard;

/**
 * The LDEVs' size, emulation type and whether they are external, as last read.
 */
public class ManageLdevInfo {

	private final Map<Integer, ODGDLdevGuard> ldevs = new HashMap<Integer, ODGDLdevGuard>();

	/**
	 * Keeps the record objects themselves. Clearing first drops LDEVs missing from the new read,
	 * and a duplicate key keeps the last record.
	 */
	synchronized void load(ODGDLdevGuard[] records) {
		ldevs.clear();
		for (ODGDLdevGuard r : records) {
			ldevs.put(key(r.nLDKC, r.nCU, r.nLDEV), r);
		}
	}

	/**
	 * Returns the LDEV's number as it is shown, "LDKC:CU:LDEV" in hexadecimal, e.g. "00:00:01".
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the text
	 */
	public String getLdevString(int ldkc, int cu, int ldev) {
		// Needs no lock, as it reads no stored state.
		return RJcElement.toHexString(ldkc, 2) + ":" + RJcElement.toHexString(cu, 2) + ":" + RJcElement.toHexString(ldev, 2);
	}

	/**
	 * Returns the LDEV's size.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return blocks, 0 for an unknown LDEV
	 */
	public synchronized long getCapacity(int ldkc, int cu, int ldev) {
		ODGDLdevGuard r = ldevs.get(key(ldkc, cu, ldev));
		return r == null ? 0 : r.lCapacity;
	}

	/**
	 * Returns the LDEV's emulation type.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the type, null for an unknown LDEV
	 */
	public synchronized String getEmulationType(int ldkc, int cu, int ldev) {
		ODGDLdevGuard r = ldevs.get(key(ldkc, cu, ldev));
		return r == null ? null : r.strEmulationType;
	}

	/**
	 * Tells whether the LDEV is an external volume.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return true when it is
	 */
	public synchronized boolean isExternal(int ldkc, int cu, int ldev) {
		ODGDLdevGuard r = ldevs.get(key(ldkc, cu, ldev));
		return r != null && r.bExternal;
	}

	static Integer key(int ldkc, int cu, int ldev) {
		// Packs LDKC, CU and LDEV into one int, a byte apart: LDKC 1, CU 2, LDEV 3 gives 0x010203,
		// which is 66051.
		return Integer.valueOf(ldkc << 16 | cu << 8 | ldev);
	}
}
