package com.elbelio.smi.cache;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Checks one branch of an array's configuration versions when {@link CacheUpdater} sees it change,
 * and brings the cache up to date.
 */
public interface VersionCheckerIF {

	/**
	 * @return the serial number of the array the checker watches
	 */
	String getSerialNumber();

	/**
	 * @param currentChildren
	 *            the branch's leaves now
	 * @param prevChildren
	 *            the branch's leaves at the last check
	 */
	void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren);
}
