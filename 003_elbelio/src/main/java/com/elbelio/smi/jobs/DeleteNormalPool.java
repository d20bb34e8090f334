/*
 * Runs a delete job for the normal storage pool backing one array group, identified by its fb4 and
 * pg numbers. The constructor records those numbers and builds the affected elements from the
 * cache's physical-device entries for that group. After the transaction, processResult calls
 * verifyPoolDeleted, which polls the cache until the array group is gone, and passes either null
 * or the failure to markServerJobDone.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DeleteNormalPool extends AbstractJobImpl implements HitachiJobCallbackIF {
   /**
    * Copied from the array group so verifyPoolDeleted can search the cache by these values alone.
    */
   private final int fb4;
   private final int pg;

   /**
    * @param pUserName
    * @param pIPAddress
    * @param owningService
    * @param cag
    *           the array group of the pool to delete
    * @throws WBEMException
    */
   public DeleteNormalPool(String pUserName, String pIPAddress, CIMObjectPath owningService, ChassisArrayGroup cag)
         throws WBEMException {
      super(cag.getSerialNumber(), "DeleteStoragePool", pUserName, pIPAddress, owningService,
            "HITACHI_AffectedJobElementDiskExtent", "HITACHI_StorageCSOwningJobElement", null);
      super.setCallback(this);
      fb4 = cag.getFb4();
      pg = cag.getPg();

      // Resolves to the private overload below, which takes the array group, not the superclass
      // array setter.
      setAffectedElements(cag);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.elbelio.smi.jobs.AbstractJobImpl#getCoalescableObject()
    */
   @Override
   protected Coalescable getCoalescableObject() {
      return new CoalescedDeleteNormalPool();
   }

   /**
    * @return the fb4
    */
   public int getFB4() {
      return fb4;
   }

   /**
    * @return the pg
    */
   public int getPG() {
      return pg;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.elbelio.smi.jobs.HitachiJobCallbackIF#jobStateCallback(com.elbelio.smi
    * .jobs.HitachiJobCallbackIF.CallBackType)
    */
   @Override
   public void jobStateCallback(HitachiJobCallbackIF.CallBackType type) throws WBEMException {
      switch (type) {
      case BEFORE_TRANSACTION:
         getHitachiJobServiceObject().markServerJobStarted(25);
         break;
      case AFTER_TRANSACTION:
         processResult();
         break;
      default:
         break;
      }
      // Every state except AFTER_JOB_COMPLETE pushes the refreshed job instance to the service.
      if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE) {
         getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
      }
   }

   /**
    * process result & update job & server.
    */
   private void processResult() {
      WBEMException we = null;

      try {
         // Any exception from the wait becomes a WBEMException, so markServerJobDone gets either
         // null or one error.
         verifyPoolDeleted();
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

      getHitachiJobServiceObject().markServerJobDone(we);
   }

   private void setAffectedElements(ChassisArrayGroup cag) throws WBEMException {
      RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
      RMIObjectCache rmiObj = device.getRMIObject();
      BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation");
      ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
      // Fills the callback with the PDEV entries matching this array group's fb4 and pg.
      PDEVInfoEntry.getPDEVInfoEntry(rmiObj, callback, -1, -1, null, cag.getFb4(), cag.getPg());

      CloseableAddableIterator<PDEVInfoEntry> pdevs = callback.getWrappedCloseableAddableIter();
      List<CIMObjectPath> affectedOPs = new ArrayList<CIMObjectPath>();
      while (pdevs.hasNext()) {
         PDEVInfoEntry pdev = pdevs.next();
         try {
            affectedOPs.add(bi.generateObjectPath(getOwningElement(), pdev));
         }
         catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Unable to generate object path for {0}, will not be listed as an affected element",
                  t);
         }
      }

      // Uses the superclass setter explicitly, since this class's overload takes a
      // ChassisArrayGroup.
      super.setAffectedElements(affectedOPs.toArray(new CIMObjectPath[affectedOPs.size()]));
   }

   /*
    * (non-Javadoc)
    * @see com.elbelio.smi.jobs.AbstractJobImpl#toString()
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("DeleteNormalPool Parameters [");
      builder.append(getActionItem());
      builder.append("]");
      return builder.toString();
   }

   /**
    * Method to wait until pool is removed from the cache.
    * @throws WBEMException
    */
   private void verifyPoolDeleted() throws WBEMException {
      RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
      ChassisArrayGroup cached = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(fb4),
            Integer.valueOf(pg), false);
      int retryCount = -1;
      // Starting from -1 the loop can run 21 times with 30-second sleeps, about 630 seconds, while
      // the group is still in the cache.
      while (cached != null && retryCount < 20) {
         retryCount++;
         try {
            getHitachiJobServiceObject().updateElapsedTime();
            mLogger.fine("Pool(" + cached.getChassisArrayID() + ") still in cache, will retry in "
                  + 30 + " seconds.");
            Thread.sleep(30000L);
         }
         catch (InterruptedException ie) {
            mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
         }
         cached = ChassisArrayGroup.find(device.getRMIObject(), Integer.valueOf(fb4), Integer.valueOf(pg), false);
      }
      // A group still cached after every retry makes the delete a failed job.
      if (cached != null) {
         throw new WBEMException("Pool (" + fb4 + "." + pg + ") was not removed from cache");
      }
   }

}
