/*
 * Receives ports one at a time during a search, forwards only the iSCSI ports to the wrapped
 * iterator, and relays completion and errors to it.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IteratorCallback;
import com.ws.wbem.CloseableAddableIterator;

import javax.wbem.WBEMException;

/**
 * Gathers the iSCSI ports among the ports of a search into an iterator.
 */
public class ISCSIFCPortCallbackHandler extends IteratorCallback<FCPort> {

	private final CloseableAddableIterator<FCPort> mIter;

	/**
	 * @param iter
	 *            the iterator that takes the iSCSI ports
	 */
	public ISCSIFCPortCallbackHandler(CloseableAddableIterator<FCPort> iter) {
		mIter = iter;
	}

	@Override
	public boolean returnItem(FCPort pItem) {
		if (pItem.isRequestedType(FCPort.PortTypeRequested.iSCSI)) {
			mIter.add(pItem);
		}
		// Reports whether the iterator is still open, so once the consumer closes it the caller is
		// told to stop.
		return !mIter.isClosed();
	}

	@Override
	public void done() {
		mIter.done();
	}

	@Override
	public void exceptionOccurred(WBEMException pException) {
		mIter.setException(pException);
	}
}
