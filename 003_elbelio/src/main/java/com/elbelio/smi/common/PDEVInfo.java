/*
 * Treats an array's physical drive list as one cached object per array, read in a single
 * getPDEVInfo2 call. cache() adds it once under the class lock. modifyCachedPDEVInfoClass() reads
 * it again and replaces the cached one only when the entries differ, and returns the new object so
 * callers know something changed. equals and hashCode compare the entry arrays in order, using the
 * entries' own equality.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;

/**
 * The physical devices (drives) of an array as one whole, as the array reports them
 * (getPDEVInfo2). The cache holds one per array; PDEVInfoEntry holds the drives one by one.
 */
public class PDEVInfo extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	private static final Class<PDEVInfo[]> clz = PDEVInfo[].class;

	private final Robj_interface_DKCgetPDEVInfoEntry2[] mEntries;

	private PDEVInfo(final RMIObjectCache rmiObj) throws WBEMException {
		super(rmiObj.getSMISMappingContainer().getSerialNumber());
		try {
			// Any failure of the read is wrapped, with the serial number in the message, so
			// constructing a PDEVInfo fails only with WBEMException.
			mEntries = rmiObj.getPDEVInfo2().getObjEntry();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to read the PDEV info of " + getSerialNumber(), null, e);
		}
	}

	/**
	 * Reads the array's PDEV info into its cache, unless it is there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Holding the class lock for the check and the add means concurrent calls cannot cache the
		// array twice, and cannot interleave with modifyCachedPDEVInfoClass.
		synchronized (PDEVInfo.class) {
			if (!cache.isCached(clz)) {
				CacheLib.addItemsToCache(Collections.singletonList(new PDEVInfo(rmiObj)), clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "PDEVInfo is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * Reads the array's PDEV info again and puts it into the cache in place of the cached one when
	 * it differs.
	 * 
	 * @param serialNum
	 *            the array's serial number
	 * @return the new PDEV info, or null when nothing changed
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static PDEVInfo modifyCachedPDEVInfoClass(final String serialNum) throws WBEMException {
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		// The array is read before taking the lock, so the slow read does not block other cache
		// work.
		final PDEVInfo actual = new PDEVInfo(rmiObj);
		synchronized (PDEVInfo.class) {
			final PDEVInfo[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
			// Only the first cached element is compared, since at most one is expected per array;
			// an empty cached array counts as changed.
			if (null != cached && cached.length > 0 && cached[0].equals(actual)) {
				return null;
			}
			if (null != cached) {
				// Every cached element is removed, not only the first, before the fresh one is
				// added, so the cache ends with exactly one.
				CacheLib.removeDataFromCache(Collections.<String, List<PDEVInfo>> emptyMap(), cached, clz, serialNum);
			}
			CacheLib.addItemsToCache(Collections.singletonList(actual), clz, serialNum);
		}
		// Logged outside the lock, and only when the cache was actually replaced.
		cacheLogger.log(Level.INFO, "PDEVInfo of {0} changed", serialNum);
		return actual;
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && Arrays.equals(mEntries, ((PDEVInfo) obj).mEntries);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Arrays.hashCode(mEntries);
	}
}
