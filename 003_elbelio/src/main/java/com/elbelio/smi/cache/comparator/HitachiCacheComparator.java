package com.elbelio.smi.cache.comparator;

/**
 * Picks the cached items that a search asks for.
 * 
 * @param <T>
 *            the class of the cached items
 */
public interface HitachiCacheComparator<T> {

	/**
	 * @param pItem
	 *            a cached item
	 * @return true when the item is one the search asks for
	 */
	boolean isMatch(T pItem);
}
