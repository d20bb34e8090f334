/*
 * Keeps one instance per serial number in a static table. Each instance is backed by an eternal
 * ehcache Cache named by the serial number and registered with one lazily made CacheManager. An
 * element key is the class name alone for the full list, or the class name, "#" and the lookup key
 * for a keyed list, which lets removal find every keyed list of a class by prefix. Reads go
 * straight to ehcache, while adds and removals are synchronized on the instance, so no other
 * writer can interleave with a read-then-put.
 */
package com.elbelio.smi.cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * The cache of one array, one ehcache Cache named by the array's serial number. Each entry holds
 * a {@link CachedObject}: the full list of a class under the class's name, and the lists under
 * lookup keys under the class's name and the key.
 */
public final class HitachiCache implements HitachiCacheInterface {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	private static final String KEY_SEPARATOR = "#";

	private static CacheManager manager;

	/**
	 * Locked by getHitachiCache, getHitachiCaches and stop, so looking up and creating a cache,
	 * and removing one, each happen whole.
	 */
	private static final Hashtable<String, HitachiCache> caches = new Hashtable<String, HitachiCache>();

	private final String mSerialNumber;

	private final Cache mCache;

	private HitachiCache(final String pSerialNumber) {
		mSerialNumber = pSerialNumber;
		mCache = new Cache(new CacheConfiguration(pSerialNumber, 0).eternal(true));
		// addCache fails when the manager already holds a cache of this name; creating instances
		// only under the table's lock keeps one per serial number.
		getManager().addCache(mCache);
	}

	/**
	 * Synchronized on the class, so two first calls cannot each make a manager.
	 */
	private static synchronized CacheManager getManager() {
		if (null == manager) {
			final Configuration config = new Configuration().name("HitachiCache").updateCheck(false);
			manager = new CacheManager(config);
		}
		return manager;
	}

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @return the array's cache, made on first use
	 * @throws WBEMException
	 *             when no serial number is given
	 */
	public static HitachiCache getHitachiCache(final String pSerialNumber) throws WBEMException {
		if (null == pSerialNumber) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No serial number for the cache");
		}
		synchronized (caches) {
			HitachiCache ret = caches.get(pSerialNumber);
			if (null == ret) {
				ret = new HitachiCache(pSerialNumber);
				caches.put(pSerialNumber, ret);
			}
			return ret;
		}
	}

	/**
	 * @return the caches of every array
	 */
	static List<HitachiCache> getHitachiCaches() {
		synchronized (caches) {
			return new ArrayList<HitachiCache>(caches.values());
		}
	}

	private static String elementKey(final String pKey, final Class<?> pClz) {
		// For DeviceNumber[].class with key "CU:1" this gives the array class's JVM name, "#",
		// then "CU:1"; a null key gives the name alone.
		return null == pKey ? pClz.getName() : pClz.getName() + KEY_SEPARATOR + pKey;
	}

	@SuppressWarnings("rawtypes")
	private CachedObject getEntry(final String pElementKey) {
		final Element element = mCache.get(pElementKey);
		return null == element ? null : (CachedObject) element.getObjectValue();
	}

	@Override
	public boolean isCached(final Class<?> pClz) {
		return null != getEntry(elementKey(null, pClz));
	}

	@Override
	public <T> T getCachedObject(final Class<T> pClz) {
		return getCachedObject(null, pClz);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getCachedObject(final String pKey, final Class<T> pClz) {
		final CachedObject<?> entry = getEntry(elementKey(pKey, pClz));
		// The cast to T is unchecked, so asking with a class other than the one filed fails only
		// where the caller uses the result.
		return null == entry ? null : (T) entry.getData();
	}

	@Override
	public <T> void addCacheObject(final Class<?> pClz, final List<T> pItems) throws WBEMException {
		addCacheObject(null, pClz, pItems);
	}

	/**
	 * Adds objects to the list under a key, making the list if there is none.
	 * 
	 * @param pKey
	 *            the lookup key, or null for the full list
	 * @param pClz
	 *            the array class of the objects
	 * @param pItems
	 *            the objects; none makes an empty list
	 * @throws WBEMException
	 *             when the objects do not fit the class
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	synchronized <T> void addCacheObject(final String pKey, final Class<?> pClz, final List<T> pItems) throws WBEMException {
		final String elementKey = elementKey(pKey, pClz);
		final CachedObject entry = getEntry(elementKey);
		if (null == entry) {
			// The items are copied into a new list, so later changes to the caller's list do not
			// reach the cache; a null list leaves the entry empty.
			final List<T> data = new ArrayList<T>();
			if (null != pItems) {
				data.addAll(pItems);
			}
			mCache.put(new Element(elementKey, new CachedObject(data, pClz)));
		} else {
			entry.addData(pItems, pClz);
		}
	}

	/**
	 * Takes objects out of the full list and out of every list of the class under a key; a keyed
	 * list left empty goes.
	 * 
	 * @param pClz
	 *            the array class of the objects
	 * @param pItems
	 *            the objects
	 */
	@SuppressWarnings("rawtypes")
	synchronized void removeCacheObjects(final Class<?> pClz, final List<?> pItems) {
		final String fullKey = elementKey(null, pClz);
		final String prefix = fullKey + KEY_SEPARATOR;
		// Keys equal to the class name, or starting with it and "#", are this class's lists; all
		// others are left alone.
		for (final Object key : mCache.getKeys()) {
			final String elementKey = (String) key;
			if (elementKey.equals(fullKey) || elementKey.startsWith(prefix)) {
				final CachedObject entry = getEntry(elementKey);
				// A keyed list whose removeItems returns 0 is dropped, while the full list stays
				// even when empty, so isCached keeps answering true.
				if (null != entry && 0 == entry.removeItems(pItems) && !elementKey.equals(fullKey)) {
					mCache.remove(elementKey);
				}
			}
		}
	}

	/**
	 * Drops every cached object of the array.
	 * 
	 * @return true when the cache was dropped
	 */
	public boolean stop() {
		// Both removals happen under the table's lock, so getHitachiCache cannot hand out this
		// instance, or register a new Cache of the same name, in between.
		synchronized (caches) {
			caches.remove(mSerialNumber);
			getManager().removeCache(mSerialNumber);
		}
		mLogger.log(Level.INFO, "Cache of {0} stopped", mSerialNumber);
		return true;
	}

	/**
	 * Logs how many objects each list holds.
	 */
	@SuppressWarnings("rawtypes")
	void printCacheData() {
		final StringBuilder msg = new StringBuilder("Cache of ").append(mSerialNumber);
		for (final Object key : mCache.getKeys()) {
			final CachedObject entry = getEntry((String) key);
			if (null != entry) {
				final Object[] data = entry.getData();
				msg.append("\n  ").append(key).append(": ").append(null == data ? 0 : data.length);
			}
		}
		mLogger.info(msg.toString());
	}
}
