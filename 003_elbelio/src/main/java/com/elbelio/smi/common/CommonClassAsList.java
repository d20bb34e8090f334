/*
 * Collects a search's items into a list under the object's lock. A reader blocks in getReturnValue
 * until done() is called, which wakes it through notifyAll, and then gets either the list or the
 * recorded failure. The search must call done() in every case, or the reader waits without end.
 */
package com.elbelio.smi.common;

import java.util.LinkedList;

import javax.wbem.WBEMException;

/**
 * Gathers every item of a search into a list, which {@link #getReturnValue()} hands over once the
 * search is done.
 * 
 * @param <E>
 *            the class of the items
 */
public class CommonClassAsList<E> extends IteratorCallback<E> {

	private final LinkedList<E> mItems = new LinkedList<E>();

	private boolean mDone;

	private WBEMException mException;

	@Override
	public synchronized boolean returnItem(final E pItem) {
		mItems.add(pItem);
		return true;
	}

	@Override
	public synchronized void done() {
		mDone = true;
		notifyAll();
	}

	@Override
	public synchronized void exceptionOccurred(final WBEMException pException) {
		mException = pException;
	}

	/**
	 * Waits until the search is done.
	 * 
	 * @return the items found
	 * @throws WBEMException
	 *             the failure of the search
	 */
	public synchronized LinkedList<E> getReturnValue() throws WBEMException {
		// The loop guards against spurious wakeups; an interrupt restores the thread's interrupt
		// flag and becomes a CIM_ERR_FAILED exception.
		while (!mDone) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Interrupted waiting for a search", null, e);
			}
		}
		// A recorded failure wins over any items gathered before it.
		if (null != mException) {
			throw mException;
		}
		return mItems;
	}
}
