/*
 * Puts a CloseableAddableIterator of Object behind the javax.wbem CloseableIterator interface. A
 * producer calls add, setException and done, while the reader uses hasNext and next. The producer
 * must add only objects of E, because nothing checks their type when they are stored.
 */
package com.elbelio.smi.common;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import com.ws.wbem.CloseableAddableIterator;

/**
 * The iterator that the provider's instrumentation fills with the results of an operation, CIM
 * instances or object paths, while the server reads them.
 * 
 * @param <E>
 *            the class of the results
 */
public class CustomCloseableIterator<E> implements CloseableIterator<E> {

	private final CloseableAddableIterator<Object> mIter = new CloseableAddableIterator<Object>();

	/**
	 * Adds a result for the reader; a closed iterator ignores it.
	 * 
	 * @param pElement
	 *            the result
	 */
	public void add(final Object pElement) {
		mIter.add(pElement);
	}

	/**
	 * Marks the end of the results.
	 */
	public void done() {
		mIter.done();
	}

	public boolean isDone() {
		return mIter.isDone();
	}

	public boolean isClosed() {
		return mIter.isClosed();
	}

	/**
	 * @param pException
	 *            the failure the reader gets
	 */
	public void setException(final WBEMException pException) {
		mIter.setException(pException);
	}

	public void close() {
		mIter.close();
	}

	public boolean hasNext() {
		return mIter.hasNext();
	}

	@SuppressWarnings("unchecked")
	public E next() {
		// The cast is unchecked because E is erased, so a wrong type surfaces only where the
		// caller uses the result.
		return (E) mIter.next();
	}
}
