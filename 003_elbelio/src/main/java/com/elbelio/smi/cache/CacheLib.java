/*
 * Static helpers between the code that fills the caches and HitachiCache. The add and remove
 * helpers look up the array's cache by serial number and hand it lists, logging a failure instead
 * of throwing it. The key builders all go through key(), which joins a kind and its values with
 * colons. The kind keeps different lookups apart, and values are rendered by their text form, so
 * an int, short or long holding 5 all give ":5".
 */
package com.elbelio.smi.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts the provider's objects into the arrays' caches and takes them out, and makes the lookup
 * keys under which the cached classes file their objects. A key is a kind and its values; the
 * same values give the same key whatever number type holds them.
 */
public final class CacheLib {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	private CacheLib() {
	}

	/**
	 * Appends ':' and the text of each value to the kind; with no values the key is the kind
	 * alone. Example: key("CUAG", 1, 2) gives "CUAG:1:2", and a null value appears as "null".
	 */
	private static String key(final String pKind, final Object... pValues) {
		final StringBuilder key = new StringBuilder(pKind);
		for (final Object value : pValues) {
			key.append(':').append(value);
		}
		return key.toString();
	}

	/**
	 * Files an object in the map's list under a key.
	 * 
	 * @param pMap
	 *            lists by key
	 * @param pKey
	 *            the key
	 * @param pItem
	 *            the object
	 */
	public static <T> void addToMap(final Map<String, List<T>> pMap, final String pKey, final T pItem) {
		// The first item under a key creates its list; later items are appended in call order, and
		// a repeated item is kept twice.
		List<T> list = pMap.get(pKey);
		if (null == list) {
			list = new ArrayList<T>();
			pMap.put(pKey, list);
		}
		list.add(pItem);
	}

	/**
	 * Adds objects to an array's cache: the list to the class's full list (which then counts as
	 * cached, even if empty), and each of the map's lists under its key. A failure is logged.
	 * 
	 * @param pMap
	 *            lists by lookup key
	 * @param pList
	 *            the objects for the full list
	 * @param pClz
	 *            the array class of the objects
	 * @param pSerialNum
	 *            the array's serial number
	 */
	public static <T> void addDataToCache(final Map<String, ? extends List<T>> pMap, final List<T> pList, final Class<?> pClz, final String pSerialNum) {
		try {
			// A null serial number makes getHitachiCache throw, which lands in the catch below and
			// is only logged.
			final HitachiCache cache = HitachiCache.getHitachiCache(pSerialNum);
			// Each keyed list is filed under the class's name plus its key and merged into any
			// list already cached there.
			for (final Map.Entry<String, ? extends List<T>> entry : pMap.entrySet()) {
				cache.addCacheObject(entry.getKey(), pClz, entry.getValue());
			}
			// The null key addresses the full list; adding even an empty list creates the entry
			// that isCached tests for.
			cache.addCacheObject(null, pClz, pList);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Unable to cache " + pClz.getSimpleName() + " of " + pSerialNum, e);
		}
	}

	/**
	 * Adds objects to the class's full list only.
	 * 
	 * @param pList
	 *            the objects
	 * @param pClz
	 *            the array class of the objects
	 * @param pSerialNum
	 *            the array's serial number
	 */
	public static <T> void addItemsToCache(final List<T> pList, final Class<?> pClz, final String pSerialNum) {
		// An empty map makes addDataToCache touch only the full list, with the same logging on
		// failure.
		addDataToCache(java.util.Collections.<String, List<T>> emptyMap(), pList, pClz, pSerialNum);
	}

	/**
	 * Takes objects out of the class's full list and out of all its keyed lists, those of the map
	 * among them. A failure is logged.
	 * 
	 * @param pMap
	 *            the objects' keyed lists
	 * @param pItems
	 *            the objects
	 * @param pClz
	 *            the array class of the objects
	 * @param pSerialNum
	 *            the array's serial number
	 */
	public static <T> void removeDataFromCache(final Map<String, ? extends List<T>> pMap, final T[] pItems, final Class<?> pClz, final String pSerialNum) {
		try {
			final HitachiCache cache = HitachiCache.getHitachiCache(pSerialNum);
			// Copied into an ArrayList because Arrays.asList gives a fixed-size list, which addAll
			// would reject.
			final List<T> items = new ArrayList<T>(Arrays.asList(pItems));
			// The map's lists are merged into the items, so one removeCacheObjects call covers
			// both; that call walks every keyed list of the class, not only the map's keys.
			for (final List<T> keyed : pMap.values()) {
				items.addAll(keyed);
			}
			cache.removeCacheObjects(pClz, items);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Unable to remove " + pClz.getSimpleName() + " from the cache of " + pSerialNum, e);
		}
	}

	/**
	 * Logs the sizes of every array's cached lists.
	 */
	public static void printCacheData() {
		// getHitachiCaches returns a copy, so caches stopped or created during the loop do not
		// disturb it.
		for (final HitachiCache cache : HitachiCache.getHitachiCaches()) {
			cache.printCacheData();
		}
	}

	public static String getPortWWNString(final Object pWWN) {
		return key("PortWWN", pWWN);
	}

	public static String getPortCtrlIDString(final Object pCtrlID) {
		return key("PortCtrl", pCtrlID);
	}

	public static String getPortString(final Object pPort) {
		return key("Port", pPort);
	}

	public static String getCAGString(final String pKind, final int pFB4, final int pArrayGroup) {
		// Example: getCAGString("LDEV", 1, 2) gives "LDEVAG:1:2"; different kinds give different
		// keys for the same numbers.
		return key(pKind + "AG", pFB4, pArrayGroup);
	}

	public static String getCAGAllString(final String pKind, final int pFB4, final int pPG, final int pVdev, final int pArrayGroup) {
		// Values keep their order in the key: getCAGAllString("X", 1, 2, 3, 4) gives
		// "XAll:1:2:3:4".
		return key(pKind + "All", pFB4, pPG, pVdev, pArrayGroup);
	}

	public static String getCAGFB4String(final String pKind, final int pFB4) {
		return key(pKind + "FB4", pFB4);
	}

	public static String getFB4PgString(final String pKind, final int pFB4, final int pPG) {
		return key(pKind + "FB4PG", pFB4, pPG);
	}

	public static String getCLPRPgString(final String pKind, final Object pCLPR) {
		return key(pKind + "CLPR", pCLPR);
	}

	public static String getPGNumberString(final Object pCLPR) {
		return getCLPRPgString("PGInfo", pCLPR);
	}

	public static String getDKCString(final Object pDKC) {
		return key("DKC", pDKC);
	}

	public static String getCUString(final Object pCU) {
		return key("CU", pCU);
	}

	public static String getLDEVIndexLDEVString(final Object pLDEV) {
		return key("LDEV", pLDEV);
	}

	public static String getDevNumAOUQSString() {
		// No values, so every call gives the same key, "DNThin".
		return key("DNThin");
	}

	public static String getDevNumAOUString(final boolean pAOU) {
		// A boolean renders as true or false, so only two keys exist: "DNAOU:true" and
		// "DNAOU:false".
		return key("DNAOU", pAOU);
	}

	public static String getDevNumAOUCLPR(final Object pCLPR) {
		return key("DNThinCLPR", pCLPR);
	}

	public static String getDevNumAOUQSThinPoolIDString(final Object pPoolID) {
		return key("DNThinPool", pPoolID);
	}

	public static String getDevNumThinPoolIDString(final Object pPoolID, final boolean pAOU) {
		// Pool ID first, then the flag: pool 3 with true gives "DNPool:3:true".
		return key("DNPool", pPoolID, pAOU);
	}

	public static String getDevNumThinPoolIDCompositeString(final Object pPoolID, final boolean pAOU) {
		return key("DNPoolComposite", pPoolID, pAOU);
	}

	public static String getDevNumFB4String(final Object pFB4) {
		return key("DNFB4", pFB4);
	}

	public static String getDevNumPGString(final Object pPG) {
		return key("DNPG", pPG);
	}

	public static String getDevNumVDEVString(final Object pVdev) {
		return key("DNVDEV", pVdev);
	}

	public static String getLDEVNicknameByDN(final Object pDN) {
		return key("LDEVNickname", pDN);
	}

	public static String getPoolNicknameByPoolID(final Object pPoolID) {
		return key("PoolNickname", pPoolID);
	}

	public static String getLUPathDevNum(final Object pDevNum) {
		return key("LUPathDN", pDevNum);
	}

	public static String getLUPathPort(final Object pPort) {
		return key("LUPathPort", pPort);
	}

	public static String getLUPathPortHostgroup(final Object pPort, final Object pHostGroup) {
		// Port, then host group: port 1 with host group 2 gives "LUPathPortHG:1:2".
		return key("LUPathPortHG", pPort, pHostGroup);
	}

	public static String getLUSEDevNum(final Object pDevNum) {
		return key("LUSE", pDevNum);
	}

	public static String getPDEVLocKey(final String pLocation) {
		return key("PDEVLoc", pLocation);
	}

	public static String getPDEVLocCdevRdevKey(final String pLocation, final int pCdev, final int pRdev) {
		return key("PDEVLocDev", pLocation, pCdev, pRdev);
	}

	public static String getPDEVFB4PG(final int pFB4, final int pPG) {
		return key("PDEVFB4PG", pFB4, pPG);
	}

	public static String getPairDataByPVol(final String pDN) {
		return key("PairPVol", pDN);
	}

	public static String getPairDataBySVol(final String pDN) {
		return key("PairSVol", pDN);
	}

	public static String getPairDataByPoolID(final Object pPoolID) {
		return key("PairPool", pPoolID);
	}

	public static String getPHGIClientType(final Object pClientType) {
		return key("PHGIClient", pClientType);
	}

	public static String getPHGIPortID(final Object pPortID) {
		return key("PHGIPort", pPortID);
	}

	public static String getPHGIControlID(final Object pCtrlID) {
		return key("PHGICtrl", pCtrlID);
	}

	public static String getPHGIControlID(final String pKey, final Object pCtrlID) {
		// pKey is prepended with no separator: "p" with control 3 gives "pPHGICtrl:3".
		return pKey + getPHGIControlID(pCtrlID);
	}

	public static String getPHGIDomain(final String pKey, final Object pDomainID) {
		// Same prefixing as getPHGIControlID(String, Object): the caller's key sits directly
		// before "PHGIDomain:" and the ID.
		return pKey + key("PHGIDomain", pDomainID);
	}

	public static String getPHGIHost() {
		return key("PHGIHost");
	}

	public static String getPHGIHostWWN(final Object pWWN) {
		return key("PHGIHostWWN", pWWN);
	}

	public static String getThinPoolIDString(final Object pPoolID) {
		return key("ThinPool", pPoolID);
	}

	public static String getThinPoolKind(final boolean pAOU) {
		return key("ThinPoolKind", pAOU);
	}

	public static String getThinPoolByContainedLDEVID(final String pDN) {
		return key("ThinPoolLDEV", pDN);
	}

	public static String getThinPoolTierAllocationOn() {
		// This overload and the next share the kind, so the key without a pool, "ThinPoolTier",
		// never equals a per-pool key such as "ThinPoolTier:3".
		return key("ThinPoolTier");
	}

	public static String getThinPoolTierAllocationOn(final Object pPoolID) {
		return key("ThinPoolTier", pPoolID);
	}
}
