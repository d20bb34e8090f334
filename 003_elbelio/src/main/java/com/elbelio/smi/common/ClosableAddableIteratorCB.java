/*
 * Adapts the search callback to a reader-side iterator. Each item the search returns goes into one
 * CloseableAddableIterator that a reader drains, and done and exceptionOccurred are forwarded to
 * it. Once the reader closes the iterator, returnItem answers false so the search stops. passOn
 * later replays a finished search's items and error into another callback without forwarding done.
 */
package com.elbelio.smi.common;

import javax.wbem.WBEMException;

import com.ws.wbem.CloseableAddableIterator;

/**
 * Hands the items of a search to a reader through an iterator while the search goes on; a closed
 * iterator stops the search.
 * 
 * @param <E>
 *            the class of the items
 */
public class ClosableAddableIteratorCB<E> extends IteratorCallback<E> {

	private final CloseableAddableIterator<E> mIter = new CloseableAddableIterator<E>();

	@Override
	public boolean returnItem(final E pItem) {
		mIter.add(pItem);
		// Returning false once the reader has closed the iterator is what tells the search to stop
		// sending items.
		return !mIter.isClosed();
	}

	@Override
	public void done() {
		mIter.done();
	}

	@Override
	public void exceptionOccurred(final WBEMException pException) {
		mIter.setException(pException);
	}

	/**
	 * @return the iterator that the search fills
	 */
	public CloseableAddableIterator<E> getWrappedCloseableAddableIter() {
		return mIter;
	}

	/**
	 * Hands the items and the error of this finished search on to another callback, without its
	 * done(), so that a search over several arrays signals done once.
	 *
	 * @param pCallback
	 *            the callback that gets the items
	 * @return false when pCallback wants no more items
	 */
	public boolean passOn(final IteratorCallback<E> pCallback) {
		boolean more = true;
		// Stops at the first false from pCallback and leaves the remaining items unread in this
		// iterator.
		while (more && mIter.hasNext()) {
			more = pCallback.returnItem(mIter.next());
		}
		// The error is forwarded even after items were passed, so the receiving callback sees
		// both.
		if (null != mIter.getWBEMException()) {
			pCallback.exceptionOccurred(mIter.getWBEMException());
		}
		// Closing only on refusal means that later items sent to this callback make returnItem
		// answer false.
		if (!more) {
			mIter.close();
		}
		return more;
	}
}
