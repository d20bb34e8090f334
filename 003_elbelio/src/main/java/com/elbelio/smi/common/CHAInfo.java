/*
 * Builds CHAInfo objects from the array's CHA detail list, numbering each one by its place in that
 * list, and keeps them in the array's cache under the CHAInfo[] class. Lookups go through
 * getCHAInfo, which filters by CHA number and control ID and hands the result to an
 * IteratorCallback. It filters the cached list, or a fresh read of the array when nothing is
 * cached. cache fills the cache once and modifyCachedCHAInfo brings it in line with the array;
 * both hold the class lock while they touch the cache.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCHAInfoDetail;

/**
 * A channel adapter (CHA) of an array: its display name, such as "CHB-1A", its number (its place
 * in the array's CHA list) and the control ID of its ports. CHA "CHB-1A" holds the ports of port
 * "CL1-A"'s control ID, so its control ID is FCPort's for that port name. Cached per array.
 */
public class CHAInfo extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The key under which the CHAs are cached and looked up.
	 */
	private static final Class<CHAInfo[]> clz = CHAInfo[].class;

	/**
	 * An empty key map handed to removeDataFromCache; because it is Collections.emptyMap, it
	 * cannot be changed.
	 */
	private static final Map<String, List<CHAInfo>> NO_KEYS = Collections.emptyMap();

	private final String mDisplayName;
	private final short mChaNum;
	private final int mCtrID;

	private CHAInfo(final String serialNum, final Robj_interface_RJiCHAInfoDetail info, final short chaNum) {
		super(serialNum);
		mDisplayName = info.getStrCHADisplayName();
		mChaNum = chaNum;
		// "CHB-1A" -> "CL1-A"
		final String suffix = mDisplayName.substring(mDisplayName.indexOf('-') + 1);
		// The last character of the text after the dash becomes the port letter: "CHB-1A" gives
		// the suffix "1A" and the port name "CL1-A". A name with no dash is used whole, because
		// indexOf gives -1.
		mCtrID = FCPort.getCtrlID("CL" + suffix.substring(0, suffix.length() - 1) + "-" + suffix.substring(suffix.length() - 1),
				serialNum);
	}

	/**
	 * Reads the array's CHAs into its cache, unless they are there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final HitachiCacheInterface cache = mapping.getRMIObject().smisGetHitachiCacheIF();
		// One lock for all arrays, held across both the check and the add, so two threads cannot
		// both find the cache empty and fill it twice.
		synchronized (CHAInfo.class) {
			if (!cache.isCached(clz)) {
				CacheLib.addItemsToCache(getUnCachedCHAInfo(mapping.getRMIObject()), clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "CHAInfo is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * @param ctrID
	 *            a control ID
	 * @param rmiObj
	 *            the array's connection
	 * @return the first CHA with that control ID, or null
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static CHAInfo find(final int ctrID, final RMIObjectCache rmiObj) throws WBEMException {
		final FindMethodCallbackHandler<CHAInfo> callback = new FindMethodCallbackHandler<CHAInfo>();
		getCHAInfoByCtrID(rmiObj, callback, ctrID);
		return callback.getReturnValue();
	}

	/**
	 * Hands the CHAs with a number to the callback.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the CHAs
	 * @param chaNum
	 *            the CHA number, or -1 for all
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getCHAInfoByChaNum(final RMIObjectCache rmiObj, final IteratorCallback<CHAInfo> callback, final short chaNum)
			throws WBEMException {
		getCHAInfo(rmiObj, callback, chaNum, -1);
	}

	/**
	 * Hands the CHAs with a control ID to the callback.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the CHAs
	 * @param ctrID
	 *            the control ID, or -1 for all
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getCHAInfoByCtrID(final RMIObjectCache rmiObj, final IteratorCallback<CHAInfo> callback, final int ctrID)
			throws WBEMException {
		getCHAInfo(rmiObj, callback, (short) -1, ctrID);
	}

	/**
	 * Hands the CHAs with the number and the control ID (-1 for any) to the callback, from the
	 * cache, or from the array when they are not cached.
	 */
	private static void getCHAInfo(final RMIObjectCache rmiObj, final IteratorCallback<CHAInfo> callback, final short chaNum,
			final int ctrID) throws WBEMException {
		List<CHAInfo> chas;
		// A null array means nothing is cached; the read below is not stored, so every call reads
		// the array again until the cache is filled.
		final CHAInfo[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
		if (null != cached) {
			chas = Arrays.asList(cached);
		} else {
			cacheLogger.log(Level.WARNING, "CHAInfo is not cached on {0}, this is a performance issue",
					rmiObj.getSMISMappingContainer().getSerialNumber());
			try {
				chas = getUnCachedCHAInfo(rmiObj);
			} catch (WBEMException we) {
				// On a failed read the callback gets done() instead of returnItems() before the
				// exception is passed on.
				callback.done();
				throw we;
			}
		}
		final List<CHAInfo> ret = new ArrayList<CHAInfo>();
		for (final CHAInfo cha : chas) {
			if ((-1 == chaNum || chaNum == cha.mChaNum) && (-1 == ctrID || ctrID == cha.mCtrID)) {
				ret.add(cha);
			}
		}
		// Called even when nothing matches, with an empty array.
		callback.returnItems(ret.toArray(new CHAInfo[ret.size()]));
	}

	private static List<CHAInfo> getUnCachedCHAInfo(final RMIObjectCache rmiObj) throws WBEMException {
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		try {
			final Robj_interface_RJiCHAInfoDetail[] details = rmiObj.getCHAInfoDetail();
			final List<CHAInfo> ret = new ArrayList<CHAInfo>(details.length);
			// The CHA number is the loop index, so it depends on the order of the detail list: if
			// an entry drops out, every CHA after it gets a new number.
			for (short i = 0; i < details.length; i++) {
				ret.add(new CHAInfo(serialNum, details[i], i));
			}
			return ret;
		} catch (Exception e) {
			// Any failure, unchecked ones included, comes out as a single WBEMException that names
			// the array.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " getting the CHAs of " + serialNum, null, e);
		}
	}

	/**
	 * Reads the array's CHAs again and brings the cache up to date: CHAs the array no longer has
	 * are taken out, new ones put in.
	 * 
	 * @param added
	 *            receives the new CHAs
	 * @param removed
	 *            receives the CHAs taken out
	 * @param serialNum
	 *            the array's serial number
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void modifyCachedCHAInfo(final List<CHAInfo> added, final List<CHAInfo> removed, final String serialNum)
			throws WBEMException {
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		// Read from the array before the lock is taken, so the slow call does not hold up other
		// threads that need the lock.
		final List<CHAInfo> actual = getUnCachedCHAInfo(rmiObj);
		synchronized (CHAInfo.class) {
			final CHAInfo[] cachedArray = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
			final List<CHAInfo> cached = (null == cachedArray) ? new ArrayList<CHAInfo>() : Arrays.asList(cachedArray);
			// contains uses equals, which compares the serial number, CHA number, control ID and
			// display name; a CHA with any of these changed appears in removed and again in added.
			for (final CHAInfo cha : cached) {
				if (!actual.contains(cha)) {
					removed.add(cha);
				}
			}
			for (final CHAInfo cha : actual) {
				if (!cached.contains(cha)) {
					added.add(cha);
				}
			}
			// Whatever removed and added already held on entry is also removed from or added to
			// the cache and counted in the log, so callers must pass empty lists.
			CacheLib.removeDataFromCache(NO_KEYS, removed.toArray(new CHAInfo[removed.size()]), clz, serialNum);
			CacheLib.addItemsToCache(added, clz, serialNum);
		}
		cacheLogger.log(Level.INFO, "CHAInfo on {0}: {1} added, {2} removed", new Object[] { serialNum, added.size(), removed.size() });
	}

	/**
	 * @return the CHA number, its place in the array's CHA list
	 */
	public short getChaNum() {
		return mChaNum;
	}

	/**
	 * @return the control ID of the CHA's ports
	 */
	public int getCtrID() {
		return mCtrID;
	}

	/**
	 * @return the display name, such as "CHB-1A"
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public boolean equals(final Object obj) {
		// super.equals has required the same class, so the casts cannot fail; hashCode uses a
		// subset of these fields, so equal CHAs hash alike.
		return super.equals(obj) && mChaNum == ((CHAInfo) obj).mChaNum && mCtrID == ((CHAInfo) obj).mCtrID
				&& mDisplayName.equals(((CHAInfo) obj).mDisplayName);
	}

	@Override
	public int hashCode() {
		return (super.hashCode() * 31 + mChaNum) * 31 + mDisplayName.hashCode();
	}

	@Override
	public String toString() {
		return "CHAInfo [" + mDisplayName + ", chaNum=" + mChaNum + ", ctrID=" + mCtrID + "]";
	}
}
