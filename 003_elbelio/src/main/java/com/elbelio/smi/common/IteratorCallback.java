/*
 * The base of search callbacks. A search hands items one by one to returnItem, reports failure
 * through exceptionOccurred, and finishes with done(). The returnItems helpers feed an array
 * through that protocol with an optional filter and always end the search.
 */
package com.elbelio.smi.common;

import javax.wbem.WBEMException;

import com.elbelio.smi.cache.comparator.HitachiCacheComparator;

/**
 * Receives the items that a search finds, one by one, from the cache or from the back end, maybe
 * on several threads; {@link #done()} ends the search.
 * 
 * @param <E>
 *            the class of the items
 */
public abstract class IteratorCallback<E> {

	/**
	 * @param pItem
	 *            one item found
	 * @return false to stop the search
	 */
	public abstract boolean returnItem(E pItem);

	/**
	 * Ends the search; later calls do nothing more.
	 */
	public abstract void done();

	/**
	 * Hands over a failure of the search.
	 * 
	 * @param pException
	 *            the failure
	 */
	public abstract void exceptionOccurred(WBEMException pException);

	/**
	 * Returns each item until {@link #returnItem(Object)} asks to stop, then ends the search.
	 * 
	 * @param pItems
	 *            the items, or null for none
	 */
	public void returnItems(final E[] pItems) {
		returnItems(pItems, null);
	}

	/**
	 * Returns each item that the comparator matches until {@link #returnItem(Object)} asks to
	 * stop, then ends the search.
	 * 
	 * @param pItems
	 *            the items, or null for none
	 * @param pComparator
	 *            the match, or null to take every item
	 */
	public void returnItems(final E[] pItems, final HitachiCacheComparator<E> pComparator) {
		if (null != pItems) {
			for (final E item : pItems) {
				// Items that the comparator rejects are skipped without reaching returnItem. For
				// example, with items a, b and c, if returnItem(b) returns false, c is never
				// offered.
				if ((null == pComparator || pComparator.isMatch(item)) && !returnItem(item)) {
					break;
				}
			}
		}
		// Called even for a null array or after an early stop, so every returnItems call ends the
		// search.
		done();
	}
}
