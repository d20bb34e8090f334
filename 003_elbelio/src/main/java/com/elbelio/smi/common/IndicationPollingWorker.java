/*
 * A Runnable that polls one CIM class and turns the differences between successive reads into
 * life-cycle indications. run() reads once as a baseline. Then, on each pass, it waits for the
 * check interval, stop() or updateEvent(), reads again, compares the instances by object path, and
 * delivers creation, modification and deletion indications. The flags and the listened-to kinds
 * are guarded by the worker's monitor, while reads and deliveries happen outside it.
 * setIndicationType controls which kinds are delivered at delivery time, so it may change while
 * the worker runs.
 */
package com.elbelio.smi.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Watches the instances of one CIM class by reading them every version check interval, or at
 * once after {@link #updateEvent()}, and delivers a CIM_InstCreation, CIM_InstDeletion or
 * CIM_InstModification indication for each instance that came, went or changed since the last
 * read, for the kinds it listens to.
 */
public class IndicationPollingWorker implements Runnable {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final ProviderHandle mHandle;

	private final CIMObjectPath mClassPath;

	/**
	 * Checked when each indication is delivered, so turning a kind on or off takes effect from the
	 * next difference found.
	 */
	private final Set<PollingIndicationManager.Operation> mListening = EnumSet.noneOf(PollingIndicationManager.Operation.class);

	private boolean mRunning;

	/**
	 * Once set, the worker ends at its next check; it is never cleared.
	 */
	private boolean mStop;

	/**
	 * Cleared by the worker before each read, so several updateEvent calls during one read cause
	 * just one extra read.
	 */
	private boolean mEvent;

	/**
	 * @param pHandle
	 *            the server, to read the instances and deliver the indications
	 * @param pClassPath
	 *            the namespace and class to watch
	 */
	public IndicationPollingWorker(final ProviderHandle pHandle, final CIMObjectPath pClassPath) {
		mHandle = pHandle;
		mClassPath = pClassPath;
	}

	/**
	 * @param pOperation
	 *            a kind of indication
	 * @param pListen
	 *            true to deliver it, false to stop
	 */
	public synchronized void setIndicationType(final PollingIndicationManager.Operation pOperation, final boolean pListen) {
		if (pListen) {
			mListening.add(pOperation);
		} else {
			mListening.remove(pOperation);
		}
	}

	public synchronized boolean isListening() {
		return !mListening.isEmpty();
	}

	public synchronized boolean isRunning() {
		return mRunning;
	}

	/**
	 * Asks the worker to end after its current read.
	 */
	public synchronized void stop() {
		mStop = true;
		notifyAll();
	}

	/**
	 * Tells the worker that the instances may have changed, so that it reads them now.
	 */
	public synchronized void updateEvent() {
		mEvent = true;
		notifyAll();
	}

	private Map<CIMObjectPath, CIMInstance> read() throws WBEMException {
		final Map<CIMObjectPath, CIMInstance> ret = new HashMap<CIMObjectPath, CIMInstance>();
		final CloseableIterator<CIMInstance> iter = mHandle.enumerateInstances(mClassPath, null);
		try {
			while (iter.hasNext()) {
				final CIMInstance inst = iter.next();
				// Keyed by object path, so an instance reported twice keeps only the last copy.
				ret.put(inst.getObjectPath(), inst);
			}
		} finally {
			// The iterator is closed even when enumeration fails partway.
			iter.close();
		}
		return ret;
	}

	private void deliver(final PollingIndicationManager.Operation pOperation, final CIMInstance pSource, final CIMInstance pPrevious)
			throws WBEMException {
		// Only the membership check holds the lock; building and delivering the event do not, so
		// setIndicationType is not held up by a slow delivery.
		synchronized (this) {
			if (!mListening.contains(pOperation)) {
				return;
			}
		}
		final CIMProperty<?>[] props = new CIMProperty<?>[null == pPrevious ? 2 : 3];
		props[0] = new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, pSource);
		props[1] = new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute());
		if (null != pPrevious) {
			props[2] = new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T, pPrevious);
		}
		// The indication's class is "CIM_" followed by the operation's string form, in the watched
		// class's namespace.
		final CIMObjectPath path = new CIMObjectPath(null, null, null, mClassPath.getNamespace(), "CIM_" + pOperation, null);
		mHandle.deliverEvent(new CIMInstance(path, props), null);
	}

	@Override
	public void run() {
		synchronized (this) {
			mRunning = true;
		}
		try {
			// The first read is only a baseline; instances present when polling starts produce no
			// creation indications.
			Map<CIMObjectPath, CIMInstance> last = read();
			while (true) {
				synchronized (this) {
					// Waiting is skipped when a stop or event is already pending, so neither is
					// lost. A spurious wakeup just causes an early read. A zero interval would
					// make wait() block until notified.
					if (!mStop && !mEvent) {
						wait(ProviderProperties.getVersionCheckIntervalSeconds() * 1000L);
					}
					if (mStop) {
						break;
					}
					mEvent = false;
				}
				final Map<CIMObjectPath, CIMInstance> now = read();
				for (final Map.Entry<CIMObjectPath, CIMInstance> inst : now.entrySet()) {
					// Matched instances are taken out of last, so what remains afterwards is
					// exactly the instances that disappeared.
					final CIMInstance before = last.remove(inst.getKey());
					if (null == before) {
						deliver(PollingIndicationManager.Operation.InstCreation, inst.getValue(), null);
					} else if (!before.equals(inst.getValue())) {
						deliver(PollingIndicationManager.Operation.InstModification, inst.getValue(), before);
					}
				}
				for (final CIMInstance gone : last.values()) {
					deliver(PollingIndicationManager.Operation.InstDeletion, gone, null);
				}
				// The fresh read becomes the baseline, even when some deliveries were skipped
				// because their kind was not listened to.
				last = now;
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (WBEMException we) {
			// One failed read or delivery ends the worker for good, after logging; no retry
			// follows.
			mLogger.log(Level.SEVERE, "Polling " + mClassPath + " failed", we);
		} finally {
			synchronized (this) {
				// Runs on every exit, including runtime exceptions, so isRunning() turns false and
				// any threads waiting on the worker's monitor are woken.
				mRunning = false;
				notifyAll();
			}
		}
	}
}
