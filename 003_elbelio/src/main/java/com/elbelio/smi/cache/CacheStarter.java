/*
 * Populates one device's cache by reflectively calling a static cache(RMIObjectMapping) method on
 * each listed class, grouped so that dependents run after what they need. Progress is tracked in
 * three flags guarded by the object's lock: processing, error and re-added. Any class that fails
 * sets the error flag, which makes queued tasks and the remaining synchronous classes skip their
 * work. run() wraps the population in provider status updates, starting a CacheUpdater on success
 * and stopping the device cache on failure. A run on an instance marked re-added first waits 60
 * seconds and clears the error before retrying.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.TaskStop;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Order: pre-cache classes serially, then submit prerequisite and asynchronous classes to a pool.
 * Wait for every prerequisite to complete, run the synchronous classes in order,
 * then wait for the pool to drain.
 */
public class CacheStarter implements Runnable  {
  // These are the classes which are cached first, before any other class
  private static final String [] mPreCache = new String[] { "com.elbelio.smi.common.ResourceGroupInfo" };
  // These are the classes which we populate in parallel, alongside mSynchronusClasses.
  private static final String [] mASyncClasses = new String [] { "com.elbelio.smi.common.SnapshotInfo",
    "com.elbelio.smi.common.PairInfo",
    "com.elbelio.smi.common.RmcpPairInfo",
    "com.elbelio.smi.common.FCoE",
    "com.elbelio.smi.common.CHAInfo",
    "com.elbelio.smi.common.PortandHostGroupInfo",
    "com.elbelio.smi.common.ISCSIreadAlliScsiInitiator",
    "com.elbelio.smi.common.ISCSIreadAllPortInfo",
  };

  //These are classes which are populated in parallel and must complete before
  //mSynchronusClasses are cached
  private static final String [] reqBySyncClasses = new String[] { "com.elbelio.smi.common.ThinPool",
    "com.elbelio.smi.common.LUPathObject",
    "com.elbelio.smi.common.PDEVInfo",
    "com.elbelio.smi.common.PGInfo",
    "com.elbelio.smi.common.FCPort",
  };
  // These are classes which cannot be populated asynchronously, they need to be in the order of the dependencies
  private static final String[] mSynchronusClasses =  new String[] { "com.elbelio.smi.common.ISCSITargetPort",
    "com.elbelio.smi.common.DeviceNumber",
    "com.elbelio.smi.common.ChassisArrayGroup",
    "com.elbelio.smi.common.VirtualLDEV",
    "com.elbelio.smi.common.LDevNickname",
    "com.elbelio.smi.common.PDEVInfoEntry",
    "com.elbelio.smi.common.ExternalChassisArrayGroup",
    "com.elbelio.smi.common.PoolNickname",
   };
  private static final Logger mLogger =
      Logger.getLogger("com.elbelio.smis.logger.cache");

  /**
   * Pool task for one class name; it also serves as its own future result, so completed futures
   * can be matched against the prerequisite list.
   */
  private class cacheASyncClassThread implements Runnable {
    private final String mClassName;

    protected cacheASyncClassThread(final String clzName) {
      mClassName = clzName;

    }

    @Override
    public void run() {
      try {
        // Once any task has flagged an error, later tasks do nothing, so a failed population ends
        // quickly.
        if (!isProcessingError()) {
          callCacheMethod(mClassName);
        }
      } catch (Throwable t) {
        mLogger.log(Level.SEVERE, "Unable to load class to cache " + mClassName +" for "+managedDevice, t);
        setProcessingError(true);
      }
    }

  }
  /**
   * Set by stop() only while processing is in progress; reported by toString().
   */
  private final TaskStop mShouldStop = new TaskStop();
  private final RMIObjectMapping managedDevice;
  /**
   * Set from outside through CacheStarterReAddedToThreadPool(); makes the next run() wait and
   * reset before retrying.
   */
  private boolean mReAddedToThreadPool;
  private boolean mProcessingErrorOccurred;
  /**
   * True from construction until run() ends, and cleared early whenever an error is flagged.
   */
  private boolean mProcessing;

  public CacheStarter(final RMIObjectMapping dev) {
    if (null == dev)
      throw new NullPointerException("RMIObjectMapping must be supplied");
    mReAddedToThreadPool = false;
    mProcessingErrorOccurred = false;
    mProcessing = true;
    managedDevice = dev;
  }

  public synchronized void CacheStarterReAddedToThreadPool() {
    mReAddedToThreadPool = true;
  }

  /**
   * The named class must have a public static cache(RMIObjectMapping) method; it is invoked with a
   * null receiver on the calling thread, so it blocks until that class is cached.
   */
  private void callCacheMethod(final String clzName) {
    try {
      final Class<?> dynClz = Class.forName(clzName);
      final Method mthd = dynClz.getMethod("cache", new Class[] {RMIObjectMapping.class});

      final long startItem = System.currentTimeMillis();
      mLogger.log(Level.INFO, "Starting to process {0} for {1}", new Object[] {dynClz.getSimpleName(), managedDevice});
      mthd.invoke(null, new Object[] {managedDevice });
      mLogger.log(Level.INFO, "Processing {0} on {1} took {2} milliseconds", new Object[] {dynClz.getSimpleName(), managedDevice, (System.currentTimeMillis() - startItem)});
    } catch (NoSuchMethodException nsme) {
      // A class without that method is logged but does not set the error flag, so population
      // continues without it.
      mLogger.log(Level.SEVERE, "class is not 'Cachable' - "+clzName+" device "+managedDevice, nsme);
    } catch (Throwable t) {
      // Reflective invoke wraps the real exception, e.g. in an InvocationTargetException, so the
      // loop walks to the deepest cause for the log.
      Throwable thrown = t;
      while (null != thrown.getCause()) {
        thrown = thrown.getCause();
      }
      mLogger.log(Level.SEVERE, "Unable to load class to cache: "+clzName+" device "+managedDevice, thrown);
      setProcessingError(true);
    }
  }

  private void doCommonObjects() throws InterruptedException {
    // At least two threads, otherwise one per processor: 1 processor gives 2 threads, 8 processors
    // give 8.
    final ExecutorService exec =
        Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors()<2)?2:Runtime.getRuntime().availableProcessors(),
                                     new DaemonThreadFactory());
    //ExecutorCompletionService allows retrieval of results in the order completed rather than submitted.
    CompletionService<cacheASyncClassThread> cs = new ExecutorCompletionService<cacheASyncClassThread>(exec);

    // Pre-cache classes run on this thread and finish before any pool task is submitted.
    for (final String clz:mPreCache) {
      callCacheMethod(clz);
    }

    // Holds the futures of the five prerequisite classes only; asynchronous futures are not kept.
    ArrayList<Future<cacheASyncClassThread>> reqClasses =
        new ArrayList<Future<cacheASyncClassThread>>(mASyncClasses.length);
    for (String reqBySynClass:reqBySyncClasses)  {
      final cacheASyncClassThread task = new cacheASyncClassThread(reqBySynClass);
      // The task is its own result. The futures identify prerequisite completions.
      Future<cacheASyncClassThread> future = cs.submit(task, task);
      reqClasses.add(future);
    }

    for (final String aSync: mASyncClasses) {
      final  cacheASyncClassThread task = new cacheASyncClassThread(aSync);
      cs.submit(task, task);
    }

    // Shutdown refuses new submissions while already queued tasks still run, which lets
    // awaitTermination below return once they all finish.
    exec.shutdown();

    int counter = 0;
    // Counts prerequisite completions from the completion service, in completion order. It stops
    // early if any task flags an error.
    while(!isProcessingError() && (counter < reqClasses.size())) {
      try {
        // take() blocks until the next task of either group finishes; asynchronous completions are
        // consumed and skipped. Matching relies on take() returning the same Future object that
        // submit() gave. With five prerequisites the loop ends when counter reaches 5.
        final Future<cacheASyncClassThread> done = cs.take();
        if (!reqClasses.contains(done)) {
          continue;
        }
        counter++;
        mLogger.log(Level.FINER, "Completed processing {0} prerequsite classes", counter);
      } catch (InterruptedException e) {
        throw e;
      }
    }
    reqClasses = null;
    mLogger.log(Level.INFO, "Prerequisite classes cached for {0}, caching other classes", new Object[]{managedDevice});
    // Runs in the listed order on this thread while asynchronous tasks may still be running in the
    // pool; an error skips the remaining ones.
    for (final String syncClass:mSynchronusClasses) {
      if (isProcessingError())
        break;
      callCacheMethod(syncClass);
    }
    try {
      counter = 0;
      // counter stays 0 here, so the waiting message is logged after every 30-second timeout until
      // the pool terminates. An interrupt returns without flagging an error, and the finally block
      // still logs completion.
      while(!exec.awaitTermination(30, TimeUnit.SECONDS)) {
        if (0 == (counter%(1000))) {
          mLogger.log(Level.INFO, "Waiting for asynchronous classes to complete...");
        }
      }
    } catch (InterruptedException e) {
      return;
    } finally {
      mLogger.log(Level.INFO, "Asynchronous classes completed");
    }
  }


  /**
   * @return the processingErrorOccurred
   */
  public synchronized boolean getProcessingError() {
    return mProcessingErrorOccurred;
  }

  /**
   * @return the reAddedToThreadPool
   */
  public synchronized boolean isCacheStarterReAddedToThreadPool() {
    return mReAddedToThreadPool;
  }

  /**
   * @return the processing
   */
  public synchronized boolean isProcessing() {
    return mProcessing;
  }

  /**
   * @return the processingErrorOccurred
   */
  public synchronized boolean isProcessingError() {
    return mProcessingErrorOccurred;
  }

  @Override
  public void run() {
    // -1 marks that timing never started, which selects the shorter failure message below.
    long startProcessing = -1;
    String serialNum = null;
    CacheUpdater updater = null;
    // A re-added starter waits 60 seconds, then restores processing and clears the previous error
    // and the re-added flag before repeating the population.
    if (isCacheStarterReAddedToThreadPool()){
      mLogger.log(Level.INFO, "{0} population failed, will restart in {1} seconds", new Object[] {managedDevice, 60});
      try { Thread.sleep(60000);} catch (InterruptedException ie){}
      setProcessing(true);
      setProcessingError(false);
      mReAddedToThreadPool = false;
    }
    ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Initializing,
                                          ProviderStatusUtils.ProviderStatusDetailCode.NONE);
    try {
      serialNum = managedDevice.getSerialNumber();
      final Thread temp = Thread.currentThread();
      temp.setName("Cache Processor for " + serialNum);
      startProcessing = System.currentTimeMillis();
      // Created before population but started only if population succeeds.
      updater = new CacheUpdater(serialNum);

      mLogger.log(Level.INFO, "Starting cache population for {0}", serialNum);
      doCommonObjects();
    } catch (Throwable thrown) {
      mLogger.log(Level.SEVERE, "unexpected error processing cache for "+serialNum, thrown);
      setProcessingError(true);
    } finally {
      final long runTime = (System.currentTimeMillis() - startProcessing);
      // The outcome depends only on the error flag, so a failed class logged inside
      // callCacheMethod also sends the provider to Warning and stops the cache; processing is
      // cleared last in both cases.
      if (!isProcessingError()) {
        mLogger.info("Processing cache for " + serialNum + " was successful and took " + runTime + " milliseconds");
        ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Ready,
                                              ProviderStatusUtils.ProviderStatusDetailCode.NONE);
        if (null != updater) {
          updater.start();
        } else {
          mLogger.severe("No cache updater object for "+managedDevice);
        }
      } else {
        if (-1 != startProcessing) {
          mLogger.info("Processing cache failed for " + serialNum +", runtime " + runTime + " milliseconds!");
        } else {
          mLogger.info("Processing cache failed for " + serialNum);
        }
        ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning,
                                              ProviderStatusUtils.ProviderStatusDetailCode.CACHEFAILED);
        stop();
      }
      setProcessing(false);
    }
  }

  private synchronized void setProcessing(final boolean value) {
    mProcessing = value;
  }

  private synchronized void setProcessingError(boolean processingError) {
    // Flagging an error also ends processing; clearing it leaves the processing flag unchanged.
    if (processingError) {
      setProcessing(false);
    }
    mProcessingErrorOccurred = processingError;
  }

  /**
   * Returns the device cache's stop() result, or true when getting that cache throws a
   * WBEMException, which is only logged.
   */
  protected boolean stop() {
    boolean ret = true;
    if (isProcessing())
      mShouldStop.setStop(true);
    try {
      ret = HitachiCache.getHitachiCache(managedDevice.getSerialNumber()).stop();
    } catch (WBEMException e) {
      mLogger.log(Level.SEVERE, "Exception trying to stop cache for " + managedDevice, e);
    }
    return ret;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CacheStarter [managedDevice=");
    builder.append(managedDevice);
    builder.append(", mProcessing=");
    builder.append(mProcessing);
    builder.append(", mProcessingErrorOccurred=");
    builder.append(mProcessingErrorOccurred);
    builder.append(", mShouldStop=");
    builder.append(mShouldStop.shouldStop());
    builder.append("]");
    return builder.toString();
  }


}
