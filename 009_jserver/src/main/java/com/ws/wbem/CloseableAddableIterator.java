/*
 * A blocking queue behind the CloseableIterator interface. All state is guarded by the instance's
 * monitor, and every method that changes it calls notifyAll so that readers waiting in hasNext
 * check again. A reader's iteration ends once the queue is empty and the producer has called done,
 * recorded an exception, or the iterator has been closed. Elements queued before done or
 * setException can still be read. After hasNext answers false, the reader can call
 * getWBEMException to tell a failure from a normal end.
 */
package com.ws.wbem;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * An iterator that one thread fills while another reads it. The producer
 * calls add for each element and done at the end (or setException and close
 * on failure); the reader's hasNext waits until an element arrives or the
 * producer is done. The iterator is safe to use from several threads.
 * 
 * @param <E>
 *            the class of the elements
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E> {

	/**
	 * Unread elements in arrival order; next removes from the front, so each element is handed out
	 * once.
	 */
	private final LinkedList<E> mElements = new LinkedList<E>();

	/**
	 * Set by done or by the copying constructors and never reset.
	 */
	private boolean mDone;

	/**
	 * Once set, add drops new elements, so the queue that close cleared stays empty.
	 */
	private boolean mClosed;

	/**
	 * A non-null value ends waiting the way done does, but it does not clear queued elements.
	 */
	private WBEMException mException;

	/**
	 * Constructs an empty iterator for a producer to fill.
	 */
	public CloseableAddableIterator() {
	}

	/**
	 * Constructs an iterator over the elements of a collection; it is done.
	 * 
	 * @param pElements
	 *            the elements
	 */
	public CloseableAddableIterator(final Collection<? extends E> pElements) {
		// Copies the elements now; later changes to the collection are not seen.
		this(pElements.iterator());
	}

	/**
	 * Constructs an iterator over the remaining elements of another; it is
	 * done.
	 * 
	 * @param pElements
	 *            the elements
	 */
	public CloseableAddableIterator(final Iterator<? extends E> pElements) {
		// The source is drained inside the constructor, before other threads can see this object,
		// so no locking is needed here.
		while (pElements.hasNext()) {
			mElements.add(pElements.next());
		}
		// Marking done makes hasNext answer false after the copied elements instead of waiting for
		// a producer.
		mDone = true;
	}

	/**
	 * Adds an element for the reader; a closed iterator ignores it.
	 * 
	 * @param pElement
	 *            the element
	 */
	public synchronized void add(final E pElement) {
		// A closed iterator ignores new elements and sends no wake-up.
		if (!mClosed) {
			mElements.add(pElement);
			// Wakes readers blocked in hasNext on an empty queue.
			notifyAll();
		}
	}

	/**
	 * Marks the end of the elements.
	 */
	public synchronized void done() {
		// Queued elements stay readable; only readers waiting on an empty queue return false.
		mDone = true;
		notifyAll();
	}

	/**
	 * @return <code>true</code> once done has been called
	 */
	public synchronized boolean isDone() {
		return mDone;
	}

	/**
	 * Drops the elements not read yet; hasNext answers <code>false</code>
	 * from now on.
	 */
	public synchronized void close() {
		// Readers that are waiting wake up and find the queue empty, so they return false.
		mClosed = true;
		mElements.clear();
		notifyAll();
	}

	/**
	 * @return <code>true</code> once close has been called
	 */
	public synchronized boolean isClosed() {
		return mClosed;
	}

	/**
	 * Records the failure that ends the elements.
	 * 
	 * @param pException
	 *            the failure
	 */
	public synchronized void setException(final WBEMException pException) {
		// The waiting loop in hasNext ends on a non-null exception even when done is never called.
		mException = pException;
		notifyAll();
	}

	/**
	 * @return the failure that the producer recorded, or <code>null</code>
	 */
	public synchronized WBEMException getWBEMException() {
		return mException;
	}

	/**
	 * Waits until an element is there or the producer is done, failed or
	 * closed the iterator.
	 * 
	 * @return <code>true</code> if an element can be read
	 */
	public synchronized boolean hasNext() {
		// A loop rather than an if: each wake-up checks the state again, since notifyAll wakes
		// every reader and another may take the element first.
		while (mElements.isEmpty() && !mDone && !mClosed && mException == null) {
			try {
				wait();
			} catch (final InterruptedException e) {
				// Restores the interrupt flag and reports no element, so next then throws
				// NoSuchElementException instead of blocking.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// Any of done, closed or failed with an empty queue gives false.
		return !mElements.isEmpty();
	}

	/**
	 * @return the next element, waiting for it as hasNext does
	 * @exception NoSuchElementException
	 *                if no element follows
	 */
	public synchronized E next() {
		// hasNext reenters the monitor next already holds, so the check and the removal happen
		// without another reader in between.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mElements.removeFirst();
	}

	/**
	 * Does nothing: an element is taken out of the iterator as it is read.
	 */
	public void remove() {
	}

	/**
	 * @return the next element without waiting, or <code>null</code> if none
	 *         is there
	 */
	public synchronized E poll() {
		// Returns without waiting; a null result cannot be told from a queued null element.
		return mElements.poll();
	}

	/**
	 * @return the number of elements not read yet
	 */
	public synchronized int size() {
		return mElements.size();
	}

	/**
	 * @return <code>true</code> if no element is there to be read now
	 */
	public synchronized boolean isEmpty() {
		return mElements.isEmpty();
	}

	/**
	 * @param pArray
	 *            an array of the element class, used if it is large enough
	 * @return the elements not read yet, which stay in the iterator
	 */
	public synchronized <T> T[] toArray(final T[] pArray) {
		// List.toArray semantics: a larger pArray gets null after the last element, and a smaller
		// one is replaced by a new array.
		return mElements.toArray(pArray);
	}
}
