package com.elbelio.smi.common;

import com.ws.wbem.jserver.DaemonThreadFactory;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Keeps one polling worker per CIM class, all run on a shared fixed pool of NUM_THREADS threads.
 * The instance exists only after getInstance(ProviderHandle) has been called once.
 */
public class PollingIndicationManager {

    public enum Operation {
        InstCreation, InstDeletion, InstModification
    }

    protected final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    private final static int NUM_THREADS = 5;
    private final ExecutorService mExecutor;
    private final ProviderHandle mHandle;
    private final Hashtable<CIMObjectPath, IndicationPollingWorker> mWorkerTable;
    private static PollingIndicationManager singleton = null;

    /**
     * Throws instead of creating the instance, because creating it needs a ProviderHandle.
     */
    public synchronized static PollingIndicationManager getInstance() throws WBEMException {
        if (null == singleton) {
            throw new WBEMException("PollingIndicationManager null");
        }
        return (singleton);
    }

    /**
     * Only the first caller's handle is kept; handles passed on later calls are ignored.
     */
    public synchronized static PollingIndicationManager getInstance(ProviderHandle pHandle) {
        if (null == singleton) {
            singleton = new PollingIndicationManager(pHandle);
        }
        return (singleton);
    }

    private PollingIndicationManager(ProviderHandle pHandle) {
        mHandle = pHandle;
        mWorkerTable = new Hashtable<CIMObjectPath, IndicationPollingWorker>();
        // At most NUM_THREADS workers run at once; further workers queue until a thread frees up.
        mExecutor = Executors.newFixedThreadPool(NUM_THREADS, new DaemonThreadFactory());
    }

    public void activate(CIMObjectPath opClass, Operation operation, boolean activate) {
        // The key keeps the class path but drops the key properties, so all instances of one class
        // share one worker. updateEvent must build the key the same way.
        CIMObjectPath op = new CIMObjectPath(opClass.getScheme(), opClass.getHost(), opClass.getPort(), opClass.getNamespace(),
                                                                                       opClass.getObjectName(), null);
        synchronized (mWorkerTable) {
            IndicationPollingWorker worker = mWorkerTable.get(op);
            if (activate) {
                if (null == worker) {
                    worker = new IndicationPollingWorker(mHandle, op);
                    mExecutor.execute(worker);
                    mWorkerTable.put(op, worker);
                }
                worker.setIndicationType(operation, true);
            } else {
                if (null != worker) {
                    worker.setIndicationType(operation, false);
                    // The worker is stopped only when it no longer listens for any operation type.
                    if (false == worker.isListening()) {
                        worker.stop();
                        // Removed before the wait, so an activation during the wait starts a new
                        // worker instead of reusing this stopping one.
                        mWorkerTable.remove(op);
                        // wait releases the mWorkerTable lock between checks, polling isRunning at
                        // least once a second. An interrupt is logged and the wait goes on.
                        while ((null != worker) && (true == worker.isRunning())) {
                            try {
                                mWorkerTable.wait(1000);
                            } catch (InterruptedException e) {
                                mLogger.log(Level.INFO, "Wait was interrupted, ignoring", e);
                            }
                        }
                        worker = null;
                    }
                } else {
                    mLogger.severe("Trying to deactivate listening for subscriptions for \"" + op + " but there are no " +
                                                                                                            "active subscriptions");
                }
            }
        }
    }

    /**
     * Runs without the table lock, so it may reach a worker that is being stopped. Paths with no
     * active worker are ignored.
     */
    public void updateEvent(CIMObjectPath op) {
        IndicationPollingWorker worker = mWorkerTable.get(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                                                                                                                  op.getObjectName(), null));
        if (null != worker) {
            worker.updateEvent();
        }
    }
}
