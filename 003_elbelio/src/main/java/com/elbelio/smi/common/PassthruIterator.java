/*
 * Forwards every call except done to the wrapped enumeration iterator, so several parts can feed
 * one consumer and only the owner ends it. next hands the wrapped iterator's element back through
 * an unchecked cast to E.
 */
package com.elbelio.smi.common;

import javax.wbem.WBEMException;

/**
 * Passes the results of one part of an enumeration, e.g. one array's, to the enumeration's
 * iterator, but not their end: the enumeration ends its iterator itself once every part is read.
 *
 * @param <E>
 *            the class of the results
 */
public class PassthruIterator<E> extends CustomCloseableIterator<E> {

	private final CustomCloseableIterator<?> mIter;

	/**
	 * @param iter
	 *            the enumeration's iterator
	 */
	public PassthruIterator(CustomCloseableIterator<?> iter) {
		mIter = iter;
	}

	@Override
	public void add(Object pElement) {
		mIter.add(pElement);
	}

	/**
	 * Does nothing: the part's end is not the enumeration's.
	 */
	@Override
	public void done() {
	}

	@Override
	public boolean isDone() {
		return mIter.isDone();
	}

	@Override
	public boolean isClosed() {
		return mIter.isClosed();
	}

	@Override
	public void setException(WBEMException pException) {
		mIter.setException(pException);
	}

	@Override
	public void close() {
		mIter.close();
	}

	@Override
	public boolean hasNext() {
		return mIter.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E next() {
		// The cast is unchecked, so an element of the wrong class fails only where the caller uses
		// it.
		return (E) mIter.next();
	}
}
