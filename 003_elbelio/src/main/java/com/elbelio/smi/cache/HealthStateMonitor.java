/*
 * Periodically compares the health state of each storage device's LDEVs, thin pools and physical
 * drives between the back end and the cache, and reports changes. A single-threaded scheduler runs
 * the monitor with a fixed delay. Each run submits per-device LDEV, pool and HDD checks to a
 * four-thread worker pool, and each LDEV check submits one task per LDEV status to a separate
 * four-thread pool. The scheduling run waits for its per-device tasks, and each LDEV check waits
 * for its own per-LDEV tasks before reporting changed CU/LDEV pairs in one batch. Loops and waits
 * check the service shutdown flag; on shutdown all three executors are stopped, and the singleton
 * and a consecutive-failure counter are static and shared by all devices.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class handles monitoring the health state of DNs.
 *
 */
public class HealthStateMonitor implements Runnable
  {

  /**
   * Return true if the health state monitor is running, false otherwise.
   * @return true if the health state monitor is running, false otherwise.
   */
  public static final boolean isRunning()
    {
    // The result depends only on whether the singleton reference is set: startHealthStateMonitor
    // sets it before scheduling, and stop clears it.
    return null != mMonitor;
    }

  /**
   * This method is used to start the health state monitor.
   * @return true if the health state monitor started, false otherwise.
   */
  public static final synchronized boolean startHealthStateMonitor()
    {
    // ret stays true when the monitor is already running; only a thrown error makes it false.
    boolean ret = true;
    try
      {
      if (null == mMonitor)
        {
        mMonitor = new HealthStateMonitor();
        int delay = ProviderProperties.getVersionCheckIntervalSeconds();
        // The same interval is used as both the initial delay and the delay between runs. With
        // fixed-delay scheduling, the next run starts that many seconds after the previous run
        // returns, so runs on the single scheduler thread never overlap.
        mMonitor.mScheduler.scheduleWithFixedDelay(mMonitor, delay, delay,
                TimeUnit.SECONDS);
        }
      else if ( mLogger.isLoggable(Level.FINE) )
        {
        // The exception is created only to capture the caller's stack trace in the log; it is
        // never thrown.
        mLogger.log(Level.FINE, "Health state monitor has already been started", 
                new Exception("Trace for calling"));
        }
      }
    catch (Throwable t)
      {
      mLogger.log(Level.SEVERE, "Unable to start health state monitor", t);
      ret = false;
      // If scheduling failed after the instance was assigned, stop shuts down the executors that
      // were already created and clears the instance, so a later call can try again.
      if (null != mMonitor)
        {
        stop();
        mMonitor = null;
        }
      }
    return ret;
    }

  /**
   * Stop the monitor and do any needed cleanup.
   */
  public static final synchronized void stop()
    {
    if ( null != mMonitor )
      {
      // terminate shuts down the worker, LDEV and scheduler executors immediately, interrupting
      // any checks that are running.
      mMonitor.terminate();
      }
    mMonitor = null;
    }

  /**
   * Private constructor, singleton object.
   */
  private HealthStateMonitor()
    {
    // Four daemon workers run the per-device checks; the per-LDEV checks those submit run on a
    // separate pool. Daemon threads do not keep the JVM alive.
    mWorkerThreadPool = Executors.newFixedThreadPool(4, 
            new DaemonThreadFactory());
    ( (ThreadPoolExecutor) mWorkerThreadPool).setRejectedExecutionHandler(
            new RejectedExecutionHandler()
              {

              // This handler replaces the default policy, which would throw. A task submitted
              // after the pool is shut down is logged rather than failing the submitting loop, and
              // the returned future is then never run.
              @Override
              public void rejectedExecution(Runnable r, 
                      ThreadPoolExecutor executor)
                {
                mLogger.log(Level.SEVERE,
                        "Failed to process {0} for health state, executor: {1}",
                        new Object[]
                          {
                          r, executor
                          });
                }
              });
    }

  /**
   * This thread reports an LDEV as changed if the health state of the LDEV has 
   * changed.
   */
  private static class LDEVStatusCheckThread implements Callable<Short[]>
    {

    /**
     * The map may be null or empty; in that case the DN is found through the RMI object instead of
     * the map.
     */
    public LDEVStatusCheckThread(String serialNum, RMIObjectCache rmiObj,
            Robj_interface_LUNMgetLDEVStatus status,
            SortedMap<Long, DeviceNumber> dns)
      {
      this.serialNum = serialNum;
      statusDetail = status;
      this.rmiObj = rmiObj;
      dnMap = dns;
      }

    /**
     * Returns {CU, LDEV} when the state changed. Returns null when there is no status, no change,
     * no matching DN, a shutdown in progress, or an error.
     */
    @Override
    public Short[] call()
      {
      if (null != statusDetail)
        {
        return processLDEVStatus();
        }
      return null;
      }

    private Short[] processLDEVStatus()
      {
      Short[] ret = null;
      try
        {
        // The pool thread is renamed so thread dumps show which DN is being checked; it is renamed
        // to inactive at the end, whatever the outcome.
        Thread.currentThread().setName("Active - checking " + this);
        mLogger.log(Level.FINE, "Checking health state {0}", this);
        // Try and get the DN - if exists, check the health state
        DeviceNumber dn;
        // The map is filled only on the cache path of checkLDEVHealthState; on the direct RMI path
        // it is empty, so each DN is found through DeviceNumber.find. A map lookup succeeds only
        // if the key that makeUniqueDN builds from the status's LDKC, CU and LDEV equals the
        // getDn() key used when the map was filled.
        if (null != dnMap && !dnMap.isEmpty())
          {
          // Use the cache to look up the DN
          dn = dnMap.get(BaseDeviceNumber.makeUniqueDN(
                  statusDetail.getSLDKC(),
                  statusDetail.getSCU(), 
                  statusDetail.getSLDEV()));
          }
        else
          {
          // Flow down to just checking the cached object
          dn = DeviceNumber.find(statusDetail, rmiObj);
          }
        if (null != dn && !HitachiCacheMangerService.isShuttingDown())
          {
          // A change is any difference between the raw state cached on the DN and the LDEV status
          // byte from the back end. The cache is not updated here; only the CU and LDEV are
          // returned for the caller to process.
          if (dn.getRawHealthState() != statusDetail.getByLDEVStatus())
            {
            // report it as changed
            ret = new Short[]
              {
              dn.getCu(), dn.getLdev()
              };
            mLogger.log(Level.FINE, "Detected changed in health state of {0}",
                    this);
            }
          }
        else
          {
          mLogger.log(Level.FINE,
                  "Back end had status for {0} but it doesn't exist in the " +
                          "cache, update maybe pending or it's in a " +
                          "restricted RSG, ignoring.", this);
          }
        }
      catch (Throwable e)
        {
        // Any error is logged and ret stays null, so a failing LDEV counts as unchanged instead of
        // failing the whole batch.
        LogRecord record = new LogRecord(Level.SEVERE,
                "Exception getting status of {0}");
        record.setParameters(new Object[]
          {
          this
          });
        record.setThrown(e);
        mLogger.log(record);
        }
      mLogger.log(Level.FINE, "Done checking health state {0}", this);
      Thread.currentThread().setName("Inactive checking " + this);
      return ret;
      }

    @Override
    public String toString()
      {
      // Builds text such as "DN <unique DN> on <serial>" from the status fields alone, so logging
      // and thread naming need no DN lookup.
      StringBuilder builder = new StringBuilder("DN ");
      builder.append(BaseDeviceNumber.makeUniqueDN(
              statusDetail.getSLDKC(),
              statusDetail.getSCU(), statusDetail.getSLDEV()));
      builder.append(" on ");
      builder.append(serialNum);
      return builder.toString();
      }
    /**
     * Serial number of the device, used only in toString for logs and thread names.
     */
    private final String serialNum;
    private final Robj_interface_LUNMgetLDEVStatus statusDetail;
    /**
     * Used only when the DN map is null or empty, to find the DN directly.
     */
    private final RMIObjectCache rmiObj;
    private final SortedMap<Long, DeviceNumber> dnMap;
    }
  /**
   * Singleton instance of this object
   */
  private static HealthStateMonitor mMonitor = null;
  /**
   * Logger for this class.
   */
  private static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
  /**
   * Executor used to run the health state check at fixed intervals
   */
  private final ScheduledExecutorService mScheduler =
          Executors.newScheduledThreadPool(1, new DaemonThreadFactory());
  /**
   * Counts consecutive failed getLDEVStatus calls. It is static, so a failure or success on any
   * device changes the path taken for every device, and any successful call resets it to zero.
   */
  private static int consecutiveLDEVErrors = 0;
  /**
   * Runs the per-device LDEV, pool and HDD tasks submitted by run; its rejection handler is set in
   * the constructor.
   */
  private final ExecutorService mWorkerThreadPool;
  /**
   * Executor used to run the per-LDEV checks submitted by the per-device checks
   */
  private final ExecutorService mLDEVThreadPool =
          Executors.newFixedThreadPool(4, new DaemonThreadFactory());

  /**
   * Syncs physical-drive info for one device by comparing back end and cache. Only the modified
   * entries are sent to the cache update callbacks as a MODIFY; the added and removed lists are
   * filled but not forwarded. Errors are logged, and the device is tried again on the next
   * scheduled run.
   */
  private void checkHDDStatus(RMIObjectMapping device)
    {
    String serial = null;
    try
      {
      serial = device.getSerialNumber();
      Thread.currentThread().setName("Active - HDD Status for " + serial);
      // get updates from the back end
      LinkedList<PDEVInfoEntry> added = new LinkedList<>();
      LinkedList<PDEVInfoEntry> removed = new LinkedList<>();
      LinkedList<PDEVInfoEntry> modified = new LinkedList<>();
      // The whole comparison is skipped during shutdown; the finally block still logs completion.
      if ( !HitachiCacheMangerService.isShuttingDown() )
        {
        PDEVInfoEntry.compareBackEnd2Cache(added, modified, removed, serial);
        CacheUpdater.doCallback(serial, CacheUpdateType.MODIFY,
                CacheUpdater.CallBackType.PDEVINFOENTRY,
                (Serializable[]) modified.toArray(
                        new PDEVInfoEntry[modified.size()]));
        }

      }
    catch (Throwable t)
      {
      LogRecord record =
              new LogRecord(Level.SEVERE,
                      "Exception while checking HDD status on {0}, " +
                              "will try again later");
      record.setParameters(new Object[]
        {
        serial
        });
      record.setThrown(t);
      mLogger.log(record);
      }
    finally
      {
      mLogger.log(Level.INFO, "HDD status for {0} completed.", serial);
      Thread.currentThread().setName("Inactive - HDD status checker for " + 
              serial);
      }
    }

  /**
   * Builds the list of LDEV indexes to query and fetches their back-end status in one RMI call. It
   * runs one comparison task per status on the LDEV pool, waits for all of them, and passes the
   * changed CU/LDEV pairs to LDEVBranchChecker. Any error is logged, and the device is tried again
   * on the next scheduled run.
   */
  private void checkLDEVHealthState(RMIObjectMapping device)
    {
    String serial = null;
    try
      {
      serial = device.getSerialNumber();
      Thread.currentThread().setName("Active LDEV health checker for " + 
              serial);
      mLogger.log(Level.INFO, "Getting LDEV health state for {0}.", serial);
      Robj_interface_RJiLDEVIndex[] indexes;
      RMIObjectCache rmiObj = device.getRMIObject();
      // if the LDEV include check fails too often, go direct to the backend
      SortedMap<Long, DeviceNumber> dnMap = new TreeMap<>();
      // From the fourth consecutive failure onward (more than three), the LDEV index list comes
      // from the back end instead of from the cached DNs. On this path dnMap stays empty, so each
      // status task falls back to DeviceNumber.find.
      if ( consecutiveLDEVErrors > 3 )
        {
        mLogger.log(Level.SEVERE, 
                "Device {0} has failed to get LDEV health data {1}" +
                        " times, using direct RMI call",
                new Object[]
                  {
                  serial, consecutiveLDEVErrors
                  });
        indexes = rmiObj.getLDEVIndex();
        }
      else
        {
        // get the known LDKCRSGs, LDKCs, and LDEV.
        mLogger.log(Level.FINE, "Getting LDEV info from cache for {0} for " +
                "health check", serial);
        ClosableAddableIteratorCB<DeviceNumber> callback =
                new ClosableAddableIteratorCB<>();
        // Enumerates the DNs the cache knows for this device through the callback iterator. Each
        // DN yields one index object for the status request and one dnMap entry keyed by its DN.
        DeviceNumber.getDNs(rmiObj, callback, false, true, null, -1,
                -1, -1, false);
        CloseableAddableIterator<DeviceNumber> dns =
                callback.getWrappedCloseableAddableIter();
        List<Robj_interface_RJiLDEVIndex> tmp =
                new ArrayList<>(32767);
        while (dns.hasNext())
          {
          DeviceNumber dn = dns.next();
          Robj_interface_RJiLDEVIndex ldev =
                  (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(
                          RMIObjectCache.creationObjects.RJILDEVINDEX);
          ldev.setLDEVIndex(dn.getLdkc(), dn.getCu(), dn.getLdev());
          tmp.add(ldev);
          // On a duplicate key the later DN replaces the earlier one in the map, and its index is
          // still added to the request list.
          if ( null != dnMap.put(dn.getDn(), dn) )
            {
            mLogger.log(Level.SEVERE,
                    "There is already a DN in the stored for {0}", dn);
            }
          }
        indexes = tmp.toArray(
                new Robj_interface_RJiLDEVIndex[tmp.size()]);
        }
      // Get the backend set of LDEVs
      Robj_interface_LUNMgetLDEVStatus[] statusDetails;
      mLogger.log(Level.FINE, "There are {0} LDEVs to check on {1}", 
              new Object[]
                {
                indexes.length, serial
                });
      List<Future<Short[]>> ldevResults = new ArrayList<>(indexes.length);
      // During shutdown or with no LDEVs, nothing is submitted. ldevResults stays empty,
      // getChangedStatuses returns an empty list at once, and processAffectedDNs is still called
      // with it.
      if ( !HitachiCacheMangerService.isShuttingDown() && 
              indexes.length > 0 )
        {
        try
          {
          statusDetails = rmiObj.getLDEVStatus(indexes);
          // A successful call resets the shared failure count, so the next run uses the cache path
          // again.
          consecutiveLDEVErrors = 0;
          }
        catch (RemoteException | SANRmiException e)
          {
          consecutiveLDEVErrors++;
          LogRecord log = new LogRecord(Level.SEVERE,
                  "Error getting LDEVStatus on {0}, it has failed {1} times.");
          log.setParameters(new Object[]
            {
            serial, consecutiveLDEVErrors
            });
          log.setThrown(e);
          mLogger.log(log);
          // Returns early without checking any LDEV for this device, though the finally block
          // still runs. For example, a fourth failure in a row makes the count 4, so the next run
          // takes the direct RMI path.
          return;
          }
        for (Robj_interface_LUNMgetLDEVStatus status : statusDetails)
          {
          LDEVStatusCheckThread worker =
                  new LDEVStatusCheckThread(device.getSerialNumber(), 
                          rmiObj,
                          status, dnMap);
          // All tasks share the same dnMap, which is fully built before the first task is
          // submitted and is only read afterwards.
          ldevResults.add(mLDEVThreadPool.submit(worker));
          }
        }
      mLogger.log(Level.FINE,
              "LDEV health state requests submitted for {0}.", serial);
      // Blocks until every task has finished or shutdown begins, so the changed DNs are reported
      // in one batch after all checks.
      LinkedList<Short[]> modifiedDNs = getChangedStatuses(serial, ldevResults);
      mLogger.log(Level.FINE,
              "LDEV health state found {0} modified LDEV on {1}.",
              new Object[]
                {
                modifiedDNs.size(), serial
                });
      // process the differences
      LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, 
              device.getSerialNumber());
      }
    catch (Throwable t)
      {
      mLogger.log(Level.SEVERE,
              "Error updating LDEV health status for " + serial +
                      ", will try again later", t);
      }
    finally
      {
      mLogger.log(Level.INFO, "LDEV health check for {0} done.", serial);
      Thread.currentThread().setName("Inactive LDEV health checker for " + 
              serial);
      }

    }

  /**
   * Collects the pool ID of every thin pool cached for the device and hands the list to
   * modifyPoolStatus, which passes it to PoolBranchChecker. Errors are logged, and the device is
   * tried again on the next run.
   */
  private void checkPoolHealthState(RMIObjectMapping device)
    {
    String serial = null;
    try
      {
      serial = device.getSerialNumber();
      Thread.currentThread().setName("Active - pool health checker for " + 
              serial);
      // collect the IDs of all cached thin pools
      ClosableAddableIteratorCB<ThinPool> cachedPools =
              new ClosableAddableIteratorCB<>();
      ThinPool.getThinPools(device.getRMIObject(), cachedPools, (short) -1);
      CloseableAddableIterator<ThinPool> tps =
              cachedPools.getWrappedCloseableAddableIter();
      LinkedList<Short> pools2Check = new LinkedList<>();
      // Collection stops when shutdown begins; modifyPoolStatus then skips the partial list
      // because it checks the shutdown flag again.
      while (tps.hasNext() && !HitachiCacheMangerService.isShuttingDown())
        {
        ThinPool tp = tps.next();
        pools2Check.add(tp.getPoolID());
        }
      modifyPoolStatus(serial, pools2Check);

      }
    catch (Throwable t)
      {
      LogRecord record =
              new LogRecord(Level.SEVERE,
                      "Exception while checking pool status on {0}, " +
                              "will try again later");
      record.setParameters(new Object[]
        {
        serial
        });
      record.setThrown(t);
      mLogger.log(record);
      }
    finally
      {
      mLogger.log(Level.INFO, "Pool health state for {0} completed.", serial);
      Thread.currentThread().setName("Inactive - pool health checker for " + 
              serial);
      }
    }

  /**
   * Waits for the LDEV checks to finish and returns the changed DNs.
   *
   * @param serial The serial number
   * @param results The pending LDEV check results
   * @return The CU/LDEV pairs whose health state changed
   */
  private LinkedList<Short[]> getChangedStatuses(String serial,
          List<Future<Short[]>> results)
    {
    // Polls the futures instead of blocking on each one. Every pass removes the finished futures
    // and keeps their non-null results, then sleeps before the next pass while any remain.
    LinkedList<Short[]> modified = new LinkedList<>();
    do
      {
      Iterator<Future<Short[]>> iter = results.iterator();
      mLogger.log(Level.FINEST,
              "Waiting for threads to finish checking ldevs on {0}",
              serial);
      while (iter.hasNext() && !HitachiCacheMangerService.isShuttingDown())
        {
        Future<Short[]> result = iter.next();
        if ( result.isDone() )
          {
          // Removing finished futures is what shrinks results, and both numLeft and the loop
          // condition depend on that.
          iter.remove();
          Short[] vals = null;
          try
            {
            // The future is already done, so get does not block. An exception from the task lands
            // in the catch blocks, leaving vals null.
            vals = result.get();
            }
          catch (InterruptedException ie)
            {
            mLogger.log(Level.FINER, "Iteruppted getting health state result",
                    ie);
            }
          catch (Throwable t)
            {
            mLogger.log(Level.SEVERE,
                    "Exception occurred getting LDEV health state result",
                    t);
            }
          // A null result means no change or a failed check, and it is skipped; a result whose
          // first element is -1 is skipped too.
          if ( null != vals && -1 != vals[0] )
            {
            modified.offer(vals);
            }
          }
        }
      int numLeft = results.size();
      if ( 0 != numLeft && !HitachiCacheMangerService.isShuttingDown() )
        {
        try
          {
          // The sleep is longer when many futures are pending, to cut polling. For example, 30
          // pending sleeps 1000 ms, while 20 or fewer sleeps 250 ms.
          Thread.sleep((numLeft > 20) ? 1000 : 250);
          }
        catch (InterruptedException ok)
          {
          }
        }
      }
    while (0 != results.size() && !HitachiCacheMangerService.isShuttingDown());
    mLogger.log(Level.FINE, "All threads finished checking ldevs on {0}",
            serial);
    return modified;
    }

  /**
   * Gets all the affected pools as determined by the changed thin pool and tpvols
   * and attempts to update that status based on the backend is available.
   * @param serial The serial number
   * @param pools2Check A list of pool Ids to check.
   */
  private void modifyPoolStatus(String serial, LinkedList<Short> pools2Check)
    {

    mLogger.log(Level.INFO, "Checking {0} pool health statuses on {1}",
            new Object[]
              {
              pools2Check.size(), serial
              });
    try
      {
      // An empty list means PoolBranchChecker is not called; the count is still logged.
      if ( pools2Check.size() > 0 && 
              !HitachiCacheMangerService.isShuttingDown() )
        {
        // This should have logic to handle the removed & not just changed/added
        PoolBranchChecker.processModifiedTPs(serial, pools2Check);
        }
      }
    catch (Throwable t)
      {
      mLogger.log(Level.SEVERE, 
              "Caught exception checking pool status on " + serial, t);
      }
    finally
      {
      mLogger.log(Level.INFO, "Done checking pool health status on {0}", 
              serial);
      }
    }

  /**
   * This method calls out to each device to get the health state of LDEVs to
   * see if any status has changed. If so, this method will notify any business
   * objects that have an affected DN.
   */
  @Override
  public void run()
    {
    Thread.currentThread().setName("HealthState Checker - Active");
    mLogger.fine("Health state monitor thread starting.");
    // The device list is read once at the start of each run.
    Collection<RMIObjectMapping> devices =
            RMIObjectMapping.getAllRMIObjectMappings();
    List<Future<?>> runables = new ArrayList<>();
    for (final RMIObjectMapping device : devices)
      {
      if ( HitachiCacheMangerService.isShuttingDown() )
        {
        break;
        }
      String serial = null;
      try
        {
        // LDEVs could be in-process or some other state - just ask and don't do
        // anything drastic.
        mLogger.log(Level.FINE, "Submitting LDEV requests for {0}", serial);
        // The LDEV check is submitted for every device, even during a cache update; only the pool
        // and HDD checks are skipped then.
        Future<?> temp = mWorkerThreadPool.submit(new Runnable()
          {

          @Override
          public void run()
            {
            checkLDEVHealthState(device);
            }
          });
        runables.add(temp);
        // isUpating is checked separately for the pool and HDD checks, so an update that starts
        // between the two checks can let one run and skip the other.
        if ( !CacheUpdater.isUpating() )
          {
          serial = device.getSerialNumber();

          // Handle pool status - this should be done in a worker thread.
          mLogger.log(Level.FINE, "Submitting pool requests for {0}", serial);
          temp = mWorkerThreadPool.submit(new Runnable()
            {

            @Override
            public void run()
              {
              checkPoolHealthState(device);
              }
            });
          runables.add(temp);
          }
        else
          {
          mLogger.info("Cache update in progress, skipping pool health check");
          }
        if ( !CacheUpdater.isUpating() )
          {
          // Sync all PDEVs known to the cache with the backend and just
          // modify the cache with changed information.
          mLogger.log(Level.FINE, "Submitting HDD status requests for {0}", 
                  serial);
          temp = mWorkerThreadPool.submit(new Runnable()
            {

            @Override
            public void run()
              {
              checkHDDStatus(device);
              }
            });
          runables.add(temp);
          }
        else
          {
          mLogger.info(
                  "Cache update in progress, skipping HDD health check");
          }
        }
      catch (Throwable t)
        {
        // A failure while submitting for one device is logged, and the loop moves on to the next
        // device.
        LogRecord record =
                new LogRecord(Level.SEVERE,
                        "An error occurred trying to start health state " +
                                "threads for {0}, futures {1}");
        record.setThrown(t);
        record.setParameters(new Object[]
          {
          device, runables
          });
        mLogger.log(record);
        }
      }
    mLogger.fine("Health state requests submitted.");

    // Wait for all of the threads to finish
    Iterator<Future<?>> iter = runables.iterator();
    // Waits on each future in submission order and removes it from the list, so the logged count
    // is the number not yet taken.
    while (!HitachiCacheMangerService.isShuttingDown() && iter.hasNext())
      {
      mLogger.log(Level.FINE, 
              "Health state status thread waiting for {0} threads",
              runables.size());
      Future<?> future = iter.next();
      iter.remove();
      int x = 0;
      // wait up to 7 times for the task, cancel it if it is still running
      for (x = 0; !HitachiCacheMangerService.isShuttingDown() && x < 
              7; x++)
        {
        try
          {
          // A Runnable future yields null when it finished normally, which ends the wait at once.
          // Each get waits up to 2143 ms, so one task gets at most 7 × 2143 = 15001 ms from the
          // moment its wait starts, while queued tasks keep running. A task that threw or was
          // cancelled throws on every get, so its loop runs through all seven tries.
          if ( null == future.get(2143, TimeUnit.MILLISECONDS) &&
                  future.isDone() )
            {
            break;
            }
          }
        catch (TimeoutException e)
          {
          mLogger.log(Level.FINER, "Wait # {0} timed out (this is ok)...",
                  x);
          }
        catch (CancellationException e)
          {
          mLogger.finer(
                  "Health state status sub thread cacnelled (maybe OK)");
          }
        catch (InterruptedException e)
          {
          mLogger.finer(
                  "Health state status thread interuptted - expected");
          }
        catch (Throwable t)
          {
          mLogger.log(Level.FINER,
                  "Health state status thread unexpected exception", t);
          }
        }
      // A task is cancelled with interruption only when all seven waits passed without the normal
      // null result. Leaving the loop early for shutdown skips the cancel, and terminate then
      // stops the pools.
      if ( x >= 7 )
        {
        future.cancel(true);
        }
      }
    // This means we are exiting the processor all together.
    if ( HitachiCacheMangerService.isShuttingDown() )
      {
      // Shuts down all three executors, including the scheduler, so no further runs happen.
      terminate();
      }
    mLogger.fine("Health state requests completed.");
    Thread.currentThread().setName("HealthState Checker - Inactive");
    }

  /**
   * Stop the scheduler (if running) and do any needed cleanup.
   */
  private final void terminate()
    {
    // Kill the worker threadpool
    if ( null != mMonitor.mWorkerThreadPool )
      {
      try
        {
        // shutdownNow interrupts running tasks and drops queued ones. Each pool is stopped in its
        // own try block, so a failure on one pool does not stop the others from being shut down.
        mMonitor.mWorkerThreadPool.shutdownNow();
        }
      catch (Throwable t)
        {
        mLogger.log(Level.WARNING,
                "Failed to shutdown worker pool properly", t);
        }
      }

    if ( null != mMonitor.mLDEVThreadPool )
      {
      try
        {
        mMonitor.mLDEVThreadPool.shutdownNow();
        }
      catch (Throwable t)
        {
        mLogger.log(Level.WARNING,
                "Failed to shutdown LDEV pool properly", t);
        }
      }

    if ( null != mMonitor.mScheduler )
      {
      try
        {
        // Stopping the scheduler cancels the remaining fixed-delay runs.
        mMonitor.mScheduler.shutdownNow();
        }
      catch (Throwable t)
        {
        mLogger.log(Level.WARNING, "Failed to shutdown scheduler properly", t);
        }
      }
    }
  }
