/*
 * Keeps each LDEV's guard status twice, as read and as edited, keyed by ManageLdevInfo.key. load
 * must run first and replaces everything. The setter changes only the edited copy, and isModify
 * reports an LDEV whose two copies differ. Every access holds the object's lock.
 */
package lanvivan.client.ldevguard.dctl;

import java.util.HashMap;
import java.util.Map;

import lanvivan.client.ldevguard.gui.RJDGDDefine;
import lanvivan.client.openldevguard.dctl.com.ManageReadWriteDataInterface;
import lanvivan.serverux.dataimpl.ODGDLdevGuard;

/**
 * The LDEVs' guard status: as read and as changed on the screen.
 */
public class ManageGuardStatus implements ManageReadWriteDataInterface {

	/** By LDEV: {read, changed}. */
	private final Map<Integer, byte[]> guards = new HashMap<Integer, byte[]>();

	synchronized void load(ODGDLdevGuard[] records) {
		// Clearing first makes LDEVs missing from the new records unknown, so they report
		// GUARD_CANTGUARD and cannot be changed; a duplicate key keeps the last record.
		guards.clear();
		for (ODGDLdevGuard r : records) {
			guards.put(ManageLdevInfo.key(r.nLDKC, r.nCU, r.nLDEV), new byte[] {r.byGuard, r.byGuard});
		}
	}

	/**
	 * Tells whether the LDEV's guard status can be changed: it is known and can be guarded.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return true when it can
	 */
	public synchronized boolean canChgGuardStatus(int ldkc, int cu, int ldev) {
		byte[] g = guards.get(ManageLdevInfo.key(ldkc, cu, ldev));
		// Checks the status as read, so an LDEV read as GUARD_CANTGUARD stays unchangeable.
		return g != null && g[0] != RJDGDDefine.GUARD_CANTGUARD;
	}

	/**
	 * Returns the LDEV's guard status as changed.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the status, GUARD_CANTGUARD for an unknown LDEV
	 */
	public synchronized byte getGuardStatus(int ldkc, int cu, int ldev) {
		byte[] g = guards.get(ManageLdevInfo.key(ldkc, cu, ldev));
		return g == null ? RJDGDDefine.GUARD_CANTGUARD : g[1];
	}

	/**
	 * Returns the LDEV's guard status as read.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the status, GUARD_CANTGUARD for an unknown LDEV
	 */
	public synchronized byte getOriginalGuardStatus(int ldkc, int cu, int ldev) {
		byte[] g = guards.get(ManageLdevInfo.key(ldkc, cu, ldev));
		return g == null ? RJDGDDefine.GUARD_CANTGUARD : g[0];
	}

	/**
	 * Changes the LDEV's guard status; an LDEV that cannot be guarded is left as it is.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @param guard the status
	 */
	public synchronized void setGuardStatus(int ldkc, int cu, int ldev, byte guard) {
		// Calls canChgGuardStatus while already holding the lock, which is reentrant. Unknown
		// LDEVs are skipped, so the get below always finds an entry.
		if (canChgGuardStatus(ldkc, cu, ldev)) {
			guards.get(ManageLdevInfo.key(ldkc, cu, ldev))[1] = guard;
		}
	}

	/** {@inheritDoc} */
	public synchronized boolean isModify(int ldkc, int cu, int ldev) {
		byte[] g = guards.get(ManageLdevInfo.key(ldkc, cu, ldev));
		// Read 1 and set 2 gives true; setting 1 again gives false, since only the two values are
		// compared. An unknown LDEV gives false.
		return g != null && g[0] != g[1];
	}
}
