package com.elbelio.smi.cache;

import java.io.Serializable;

/**
 * Told of each change that the version checkers find in an array's cache; see
 * {@link CacheUpdater#registerUpdateCallback(CacheUpdater.CallBackType, CacheUpdateNotifier, String)}.
 */
public interface CacheUpdateNotifier {

	/**
	 * @param pObj
	 *            the item added to the cache
	 */
	<T extends Serializable> void cacheItemAdded(T pObj);

	/**
	 * @param pObj
	 *            the item taken out of the cache
	 */
	<T extends Serializable> void cacheItemDeleted(T pObj);

	/**
	 * @param pObj
	 *            the item as it was before it changed
	 */
	<T extends Serializable> void cacheItemModified(T pObj);
}
