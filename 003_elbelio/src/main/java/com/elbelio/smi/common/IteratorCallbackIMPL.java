/*
 * The base of the instrumentation callbacks. Each found item is turned by the instrumentation into
 * a reference, a path or an instance, and added to the shared result iterator. The choice follows
 * the fields fixed at construction. done() and exceptionOccurred() end the iterator, so the
 * consumer sees either complete results or the failure.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The base of the instrumentation classes' search callbacks: each found item becomes an instance,
 * a path or a reference in the enumeration's results; a failure of the search fails them.
 *
 * @param <E>
 *            the class of the items
 */
public abstract class IteratorCallbackIMPL<E> extends IteratorCallback<E> {

	/** The enumeration's results. */
	protected final CustomCloseableIterator<?> mIter;
	/** True for paths, false for instances. */
	protected final boolean mIsObjectPath;
	/** The reference enumeration the items answer, or null. */
	protected final ReferenceInfo mRefInfo;
	/** The path that gives the results' namespace and host. */
	protected final CIMObjectPath mOP;
	/** The properties of the instances, null for all. */
	protected final String[] mPropertyList;

	/**
	 * @param iter
	 *            the enumeration's results
	 * @param isObjectPath
	 *            true for paths, false for instances
	 * @param refInfo
	 *            the reference enumeration the items answer, or null
	 * @param op
	 *            the path that gives the results' namespace and host
	 * @param propertyList
	 *            the properties of the instances, null for all
	 */
	protected IteratorCallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, String[] propertyList) {
		mIter = iter;
		mIsObjectPath = isObjectPath;
		mRefInfo = refInfo;
		mOP = op;
		mPropertyList = propertyList;
	}

	/**
	 * Adds what the data objects make to the results: a reference, a path or an instance.
	 *
	 * @param instrumentation
	 *            the instrumentation that makes the path and the instance
	 * @param o
	 *            the data objects
	 * @throws Exception
	 *             when the path or the instance can not be made
	 */
	protected void addResult(BaseInstrumentation instrumentation, Object... o) throws Exception {
		CIMObjectPath op = instrumentation.generateObjectPath(mOP, o);
		// A reference enumeration takes precedence: when mRefInfo is set, mIsObjectPath is not
		// consulted, and the path goes through the reference info.
		if (null != mRefInfo) {
			mRefInfo.addReference(mIter, op);
		} else if (mIsObjectPath) {
			mIter.add(op);
		} else {
			// An instance is built only in this branch, limited to mPropertyList; the path built
			// above is used only for references and paths.
			mIter.add(instrumentation.generateInstance(mOP, mPropertyList, o));
		}
	}

	/**
	 * Fails the results with a failure of an item.
	 *
	 * @param thrown
	 *            the failure
	 */
	protected void fail(Throwable thrown) {
		// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the original as the cause, so the
		// results always carry a WBEMException.
		exceptionOccurred(thrown instanceof WBEMException ? (WBEMException) thrown : new WBEMException(
				WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown));
	}

	@Override
	public void done() {
		mIter.done();
	}

	@Override
	public void exceptionOccurred(WBEMException pException) {
		// The exception is set before closing, so anyone reading the closed results can see why
		// they ended.
		mIter.setException(pException);
		mIter.close();
	}
}
