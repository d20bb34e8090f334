package com.elbelio.smi.cache;

import java.util.List;

import javax.wbem.WBEMException;

/**
 * The cache of one array: for each cached class (an array class such as DeviceNumber[].class) the
 * full list of its objects, and lists of the same objects under lookup keys.
 */
public interface HitachiCacheInterface {

	/**
	 * @param pClz
	 *            the array class of the objects
	 * @return true once the class's full list is cached, even if empty
	 */
	boolean isCached(Class<?> pClz);

	/**
	 * @param pClz
	 *            the array class of the objects
	 * @return the full list as an array of that class, or null when not cached
	 */
	<T> T getCachedObject(Class<T> pClz);

	/**
	 * @param pKey
	 *            the lookup key, or null for the full list
	 * @param pClz
	 *            the array class of the objects
	 * @return the objects under the key as an array of that class, or null when there are none
	 */
	<T> T getCachedObject(String pKey, Class<T> pClz);

	/**
	 * Adds objects to the class's full list.
	 * 
	 * @param pClz
	 *            the array class of the objects
	 * @param pItems
	 *            the objects
	 * @throws WBEMException
	 *             when the objects do not fit the class
	 */
	<T> void addCacheObject(Class<?> pClz, List<T> pItems) throws WBEMException;
}
