/*
 * Holds the matching shared by items that carry a port ID: each subclass only says where its items
 * keep the ID, and isMatch compares that with the ID fixed at construction.
 */
package com.elbelio.smi.cache.comparator;

/**
 * Picks the items of the port with an ID, or of every port for -1.
 * 
 * @param <T>
 *            the class of the items
 */
abstract class PortIDComparator<T> implements HitachiCacheComparator<T> {

	private final int mPortID;

	/**
	 * @param pPortID
	 *            the port's ID, or -1 for every port
	 */
	PortIDComparator(final int pPortID) {
		mPortID = pPortID;
	}

	/**
	 * @return the ID of the item's port
	 */
	abstract int getPortID(T pItem);

	@Override
	public boolean isMatch(final T pItem) {
		// The -1 test comes first, so getPortID is never called when every port is wanted.
		return -1 == mPortID || getPortID(pItem) == mPortID;
	}
}
