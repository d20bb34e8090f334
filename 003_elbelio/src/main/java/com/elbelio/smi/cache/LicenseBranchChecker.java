/*
 * Compares the array's licence key statuses, read as a map from program product ID to detail
 * status, with the map read the time before. It reports the IDs that differ to the LICENSE
 * callbacks as MODIFY. The baseline is read in the constructor before registering, each check
 * replaces it, and the version leaves passed in are not used.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Watches the status of the array's program product licence keys. No configuration branch tells
 * of a key's change, so it registers under CACHE, which is checked whenever its version moves, and
 * compares each key's status with the one it read last; changed keys reach the LICENSE callbacks.
 */
public class LicenseBranchChecker extends AbstractVersionChecker {

	/** The detail status by program product ID, as last read. */
	private Map<String, Integer> mLast;

	protected LicenseBranchChecker(final String serialNum) {
		super(serialNum);
		mLast = read();
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.CACHE, this);
	}

	private Map<String, Integer> read() {
		final Map<String, Integer> ret = new HashMap<String, Integer>();
		try {
			final Robj_interface_PPKgetKeyLicenseStatus[] keys = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject()
					.getKeyLicenseStatus();
			for (int i = 0; null != keys && i < keys.length; i++) {
				ret.put(keys[i].getStrPPID(), keys[i].getNDetailStatus());
			}
		} catch (Exception e) {
			mLogger.log(Level.WARNING, "Unable to read the licence keys of " + getSerialNumber(), e);
			// An empty map after a failed read makes every key known before count as changed, and
			// again when the next good read brings them back.
			ret.clear();
		}
		return ret;
	}

	@Override
	public synchronized void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, final Robj_interface_VerLeaf[] prevChildren) {
		final Map<String, Integer> now = read();
		final List<String> changed = new ArrayList<String>();
		for (final Map.Entry<String, Integer> key : now.entrySet()) {
			// remove returns null for a key not read before, which never equals a status, so new
			// keys count as changed; what stays in mLast afterwards are keys that vanished.
			// Example: before {A=1, B=2}, now {A=1, C=3} gives [C, B].
			if (!key.getValue().equals(mLast.remove(key.getKey()))) {
				changed.add(key.getKey());
			}
		}
		changed.addAll(mLast.keySet());
		mLast = now;
		if (!changed.isEmpty()) {
			mLogger.log(Level.INFO, "Licence keys changed on {0}: {1}", new Object[] { getSerialNumber(), changed });
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LICENSE,
					changed.toArray(new String[changed.size()]));
		}
	}
}
