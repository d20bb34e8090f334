/*
 * Collects one result from a search and lets a reader block for it. returnItem keeps only the
 * first item, marks the search completed and always returns false so the search stops. done marks
 * completion without an item, and getReturnValue waits on the object's monitor until either has
 * happened.
 */
package com.elbelio.smi.common;

import javax.wbem.WBEMException;

/**
 * Keeps the first item of a search and stops it there.
 * 
 * @param <E>
 *            the class of the item
 */
public class FindMethodCallbackHandler<E> extends IteratorCallback<E> {

	private E mItem;

	private boolean mCompleted;

	private WBEMException mException;

	@Override
	public synchronized boolean returnItem(final E pItem) {
		if (!mCompleted) {
			mItem = pItem;
			setCompleted(true);
		}
		// Returns false for the first item and for any later ones, which are dropped.
		return false;
	}

	@Override
	public void done() {
		// Not synchronized itself, because setCompleted takes the lock and does the notify.
		setCompleted(true);
	}

	@Override
	public synchronized void exceptionOccurred(final WBEMException pException) {
		mException = pException;
	}

	/**
	 * @param pCompleted
	 *            true ends the search, found or not
	 */
	public synchronized void setCompleted(final boolean pCompleted) {
		mCompleted = pCompleted;
		notifyAll();
	}

	/**
	 * Waits until the search is done.
	 * 
	 * @return the item found, or null
	 * @throws WBEMException
	 *             the failure of the search, when nothing was found
	 */
	public synchronized E getReturnValue() throws WBEMException {
		while (!mCompleted) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Interrupted waiting for a search", null, e);
			}
		}
		// An error is thrown only when no item arrived; when an item did arrive, the error is
		// dropped.
		if (null == mItem && null != mException) {
			throw mException;
		}
		return mItem;
	}
}
