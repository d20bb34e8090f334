/*
 * Runs one daemon thread per pool class. It keeps the last complete read of the pools, keyed by
 * object path, and compares each new read with it. A modification indication goes out only for
 * pools found in both reads whose TotalManagedSpace differs. stopThread sets a volatile flag and
 * interrupts the sleep; both end the loop.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.jserver.JServerProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Watches the TotalManagedSpace of the primordial pools of one class, which no cache notice
 * tells of: it reads the pools through their instrumentation every version check interval and
 * delivers a modification indication for each pool whose TotalManagedSpace changed, until
 * {@link #stopThread()}.
 */
public class PrimordialPoolIndicationThread extends Thread {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final BaseInstrumentation mInstrumentation;

	private final ProviderHandle mHandle;

	private final CIMObjectPath mClassPath;

	/**
	 * Volatile, so the flag set by stopThread on another thread is seen by the loop and by the
	 * check before each delivery.
	 */
	private volatile boolean mStop;

	/**
	 * @param pInstrumentation
	 *            the instrumentation of the pools
	 * @param pHandle
	 *            the server, to deliver the indications
	 * @param pClassName
	 *            the pools' class
	 */
	public PrimordialPoolIndicationThread(final BaseInstrumentation pInstrumentation, final ProviderHandle pHandle,
			final String pClassName) {
		super(pClassName + " indications");
		// As a daemon thread it does not keep the JVM running.
		setDaemon(true);
		mInstrumentation = pInstrumentation;
		mHandle = pHandle;
		mClassPath = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
				pClassName, null);
	}

	/**
	 * Ends the thread; it delivers nothing more.
	 */
	public void stopThread() {
		mStop = true;
		// The interrupt wakes the sleep at once; the InterruptedException ends run.
		interrupt();
	}

	/**
	 * A fresh iterator collects the whole enumeration into a map by object path; if a path
	 * repeats, the last instance wins.
	 */
	private Map<CIMObjectPath, CIMInstance> read() throws WBEMException {
		final CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		mInstrumentation.enumerate(iter, mClassPath, null, null, null, false, false, null, null);
		final Map<CIMObjectPath, CIMInstance> ret = new HashMap<CIMObjectPath, CIMInstance>();
		while (iter.hasNext()) {
			final CIMInstance inst = iter.next();
			ret.put(inst.getObjectPath(), inst);
		}
		return ret;
	}

	@Override
	public void run() {
		try {
			// The first read only sets the baseline. If it fails, run ends and nothing is watched.
			Map<CIMObjectPath, CIMInstance> last = read();
			while (!mStop) {
				// Multiplying by 1000L makes the product a long, so a large interval in seconds
				// cannot overflow int.
				Thread.sleep(ProviderProperties.getVersionCheckIntervalSeconds() * 1000L);
				try {
					final Map<CIMObjectPath, CIMInstance> now = read();
					for (final CIMInstance pool : now.values()) {
						// A pool new since the last read has no earlier instance and gives no
						// indication; pools that vanished are never visited.
						final CIMInstance before = last.get(pool.getObjectPath());
						// Objects.equals treats two null values as equal. The stop flag is checked
						// again so nothing is delivered after stopThread.
						if (!mStop && null != before && !Objects.equals(before.getPropertyValue("TotalManagedSpace"), pool
								.getPropertyValue("TotalManagedSpace"))) {
							mHandle.deliverEvent(new IndicationHelper(mHandle).createInstModificationInstance(pool, before), null);
						}
					}
					// The baseline moves only after a complete read, so after a failed read the
					// next one is compared with the last good one.
					last = now;
				} catch (final WBEMException e) {
					mLogger.log(Level.SEVERE, "Watching " + mClassPath + " failed", e);
				}
			}
		} catch (final InterruptedException e) {
			mLogger.log(Level.FINE, "{0} stopped", getName());
		} catch (final WBEMException e) {
			mLogger.log(Level.SEVERE, "Watching " + mClassPath + " failed", e);
		}
	}
}
