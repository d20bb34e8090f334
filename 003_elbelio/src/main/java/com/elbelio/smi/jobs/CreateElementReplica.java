/*
 * Runs a replica-creation job for one source volume and finishes it only after the cache shows the
 * new pair. The constructor registers for snapshot cache additions, and cacheItemAdded, called by
 * the cache notifier, sets the volatile jobDone flag when an added snapshot's pVol equals the
 * action item and its sVol path equals the first affected element. processStep1 checks the
 * back-end result, polls jobDone for up to five minutes, records the sVol device number and
 * unregisters the callback on every exit. After the transaction, processJobComplete applies the
 * element name to that sVol, and naming failures are logged but never fail the job.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

public class CreateElementReplica extends AbstractJobImpl implements HitachiJobCallbackIF2,
      CacheUpdateNotifier {
   private static final String METHOD_NAME = "CreateElementReplica";
   /**
    * Volatile because cacheItemAdded writes it from the cache notifier while processStep1 reads it
    * in its polling loop.
    */
   private volatile boolean jobDone; // flag set to indicate we have already seen the change for which we are waiting
   /**
    * Guards the unregister in processStep1's finally block; it is set only after
    * registerUpdateCallback returns in the constructor.
    */
   private boolean registeredCallback = false;
   private final CIMObjectPath targetGoal;
   private final ProviderHandle mHandle;
   private final String elementName;
   /**
    * Packed device number of the replica volume, filled in by processStep1; processJobComplete
    * needs it to apply the element name.
    */
   private long sVolDN;

   public CreateElementReplica(String pUserName, String pIPAddress, CIMObjectPath owningService,
         DeviceNumber dn2Replicate, CIMObjectPath targetGoal, String elementName, ProviderHandle pHandle)
         throws WBEMException {
      super(dn2Replicate.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService,
            "HITACHI_AffectedJobElementStorageVolume", "HITACHI_ReplicationCSOwningJobElement", null);
      this.targetGoal = targetGoal;
      this.mHandle = pHandle;
      this.elementName = elementName;
      this.jobDone = false;
      // Registration happens at construction, before any step runs, so cacheItemAdded is already
      // wired when processStep1 starts waiting for it.
      CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
      registeredCallback = true;
      super.setCallback(this);
      setActionItem(dn2Replicate);
      // -1 is the "sVol unknown" value that processJobComplete tests for.
      sVolDN = -1;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
    */
   @Override
   public <T extends Serializable> void cacheItemAdded(T pObj) {
      // The cast relies on this object being registered only for the SNAPSHOT callback type.
      SnapshotInfo updatedSI = (SnapshotInfo) pObj;
      mLogger.log(Level.FINE, "CreateElementReplica cache addition: {0}", pObj);
      // Snapshots of other primary volumes are ignored; only a pair whose pVol equals this job's
      // DeviceNumber can complete it.
      if (updatedSI.getPVol().equals(getActionItem())) {
         CIMObjectPath opSyncedElement = null;
         try {
            mLogger.fine("CreateElementReplica Correct pVol");
            StorageVolumeInstrumentation svi = (StorageVolumeInstrumentation) BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
            opSyncedElement = svi.generateObjectPath(getOwningElement(), updatedSI.getSVol());
            // Calls the superclass directly because this class's own getAffectedElements returns
            // null until jobDone is set, which is what is being decided here.
            CIMObjectPath[] affectedElems = super.getAffectedElements();
            // Only the first affected element is compared; a null array leaves affected null, so
            // no match can occur.
            CIMObjectPath affected = (null == affectedElems) ? null : affectedElems[0];
            mLogger.log(Level.FINE, "Check if updated cache objectpath, {0}, equals the affected element we want, {1}",
                  new Object[] { opSyncedElement, affected });
            // A match means the cache now holds the exact sVol this job expects, which ends the
            // wait loop in processStep1.
            if (opSyncedElement.equals(affected)) {
               mLogger.fine("Matched, job can be marked complete");
               // job can now be marked complete
               jobDone = true;
            }
            else {
               mLogger.fine("No match, job can not be marked complete");
            }
         }
         catch (WBEMException e) {
            // A path-building failure is only logged; jobDone stays false, so processStep1 times
            // out unless a later addition matches.
            LogRecord record = new LogRecord(Level.WARNING, "Failed to create objectpath for sVol {0}");
            record.setParameters(new Object[] { updatedSI.getSVolDNString() });
            record.setThrown(e);
            mLogger.log(record);
         }
      }
      else {
         mLogger.log(Level.FINE, "CreateElementReplica does match {0}", getActionItem());
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable
    * )
    */
   @Override
   public <T extends Serializable> void cacheItemDeleted(T pObj) {
      // nothing
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable
    * )
    */
   @Override
   public <T extends Serializable> void cacheItemModified(T pObj) {
      // nothing
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.elbelio.smi.jobs.AbstractJobImpl#getAffectedElements()
    */
   @Override
   public CIMObjectPath[] getAffectedElements() {
      // Affected elements stay hidden until the cache has confirmed the replica.
      CIMObjectPath[] ret = null;
      if (jobDone) {
         ret = super.getAffectedElements();
      }
      return ret;
   }

   @Override
   protected Coalescable getCoalescableObject() {
      // Coalescing is keyed by the device serial number.
      return new CoalescedCreateElementReplica(getDeviceSerial());
   }

   /**
    * @return the elementName
    */
   protected String getElementName() {
      return elementName;
   }

   /**
    * @return the mHandle
    */
   public ProviderHandle getHandle() {
      return mHandle;
   }

   /**
    * @return the targetGoal
    */
   public CIMObjectPath getTargetGoal() {
      return targetGoal;
   }

   @Override
   public void jobStateCallback(HitachiJobCallbackIF.CallBackType type) throws WBEMException {
      switch (type) {
      case BEFORE_TRANSACTION:
         getHitachiJobServiceObject().markServerJobStarted(10);
         break;
      case AFTER_TRANSACTION:
         processJobComplete();
         break;
      default:
         break;
      }
      // Every state except AFTER_JOB_COMPLETE pushes the refreshed job instance, so changes made
      // by markServerJobStarted or markServerJobDone become visible.
      if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE) {
         getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
      }
   }

   /*
    * (non-Javadoc)
    * @see com.elbelio.smi.jobs.HitachiJobCallbackIF2#jobStepCompleted(com.
    *      hitachi.smi.jobs.HitachiJobCallbackIF2.StepCompleted)
    */
   @Override
   public boolean jobStepCompleted(HitachiJobCallbackIF2.StepCompleted step) {
      boolean ret = true;
      switch (step) {
      // Only step 1 has work; any other step is logged and still reported as success (true).
      case AFTER_STEP_1:
         ret = processStep1();
         break;
      default:
         mLogger.log(Level.WARNING, "{0} called for {1}, however; that step is not implemented", new Object[] {
               this.getClass().getSimpleName(), step });
         break;
      }
      return ret;
   }

   private void processJobComplete() {
      WBEMException we = null;
      DeviceNumber dn = (DeviceNumber) getActionItem();
      try {
         // sVolDN is set only on the success path of processStep1; without it the element name
         // cannot be applied.
         if (-1 != sVolDN) {
            ElementNameData element = new ElementNameData(Long.toString(sVolDN), dn.getSerialNumber(),
                  SetResourceNameHelper.ResourceType.LDEV, getElementName());
            element.processResult(this, getResultIndex());
         }
         else {
            we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error checking element name, unable to determine sVol for pVol: "
                  + getActionItem(), null, null);
         }
      }
      catch (WBEMException e) {
         we = e;
      }
      catch (Throwable e) {
         // Walks to the deepest cause so the wrapped exception carries the underlying error rather
         // than a chain of wrappers.
         Throwable t = e;
         while (null != t.getCause()) {
            t = t.getCause();
         }
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error checking element name", null, t);
      }
      // Any naming failure, including the missing-sVol case, is logged with its root cause and
      // then cleared, so markServerJobDone below always receives null.
      if (null != we) {
         Throwable t = we;
         while (null != t.getCause()) {
            t = t.getCause();
         }
         mLogger.log(Level.WARNING, "Unable to name LDEV: " + dn, t);
         we = null; // ignore since a failure here really can be ignored.
      }
      getHitachiJobServiceObject().markServerJobDone(we);
   }

   private boolean processStep1() {
      WBEMException we = null;
      try {
         // job key equals pair structure returned
         final Object t = getRMIResult();
         final Robj_interface_MRCFsetQSPairInfo_OUT jobRet = (Robj_interface_MRCFsetQSPairInfo_OUT) t;
         final Robj_interface_MRCFsetQSPairMain data = jobRet.getQSPairMain();
         final long result = data.getIResult();
         // A non-zero back-end result fails the job and clears the affected elements so no replica
         // path is reported.
         if (result != 0) {
            setAffectedElements((CIMObjectPath[]) null);
            String msg = "Error from job 7005 - " + result;
            mLogger.log(Level.SEVERE, msg);
            we = new WBEMException(msg);
         }
         else {
            // wait up to five minutes, checking every five seconds, for the cache to see the new pair
            long current = System.currentTimeMillis();
            // For example, starting at time T the loop sleeps 5000 ms per pass and stops once T +
            // 300000 ms has passed, so jobDone is checked about 60 times.
            final long end = current + 300000L;
            while (!jobDone && end > current) {
               try {
                  Thread.sleep(5000L);
               }
               catch (InterruptedException ie) {
                  // An interrupted sleep does not end the wait; the loop recomputes the time and
                  // checks again.
                  mLogger.log(Level.WARNING,
                        "While waiting for cache update an InterruptedException occurred (non-fatal)", ie);
               }
               current = System.currentTimeMillis();
            }
            // The back-end call succeeded but the cache never reported the pair, which is still
            // treated as a job failure.
            if (!jobDone) {
               we = new WBEMException(
                     "Job " + getJobID() + " completed successfully, however; we could not detect any changes to the back end");
            }
            else {
               Robj_interface_MRCFsetQSPairDetail[] details = data.getQSPairDetail();
               // getResultIndex selects this job's pair from the detail array.
               Robj_interface_MRCFsetQSPairDetail detail = details[getResultIndex()];
               Robj_interface_RJiLDEVIndex sVol = detail.getRobjSVolIndex();
               // The sVol's LDKC, CU and LDEV values are packed into one device number for
               // processJobComplete.
               sVolDN = BaseDeviceNumber.makeUniqueDN(sVol.getSLDKC(), sVol.getSCU(), sVol.getSLDEV());
            }
         }
      }
      catch (WBEMException e) {
         we = e;
      }
      catch (ClassCastException cce) {
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
      }
      catch (Throwable t) {
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
      }
      finally {
         // Unregistering in finally stops further cache notifications on success and on every
         // error path.
         if (registeredCallback) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
         }
      }
      boolean ret;
      // On failure the job is marked done with the error and then complete here, and false is
      // returned to the caller of jobStepCompleted.
      if (null != we) {
         getHitachiJobServiceObject().markServerJobDone(we);
         getHitachiJobServiceObject().markServerjobComplete();
         ret = false;
      }
      else {
         ret = true;
      }
      return ret;
   }

   /*
    * (non-Javadoc)
    * @see com.elbelio.smi.jobs.AbstractJobImpl#toString()
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CreateElementReplica [");
      builder.append(getMethodName());
      builder.append("] Parameters:\nDeviceNumber: ");
      builder.append(getActionItem().toString());
      builder.append(",");
      builder.append(elementName);
      return builder.toString();
   }
}
