/*
 * Runs a create-or-expand thin pool job and reports the pool as the affected element only once the
 * cache holds it. The action item is a CreateThinPoolData holding the device numbers, the pool to
 * expand, the requested name and a pool ID that starts at -1. After step 1, processStep1 reads
 * this job's back-end error code and fails the job on a non-zero value. After the transaction,
 * processJobComplete runs verifyPoolCreated to poll the cache and set the affected element, then
 * applies the element name, and only then is jobDone set so getAffectedElements starts returning
 * the path.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_OUT;

public class CreateModifyThinPool extends AbstractJobImpl implements HitachiJobCallbackIF2 {
   /**
    * Set only in jobStateCallback after processJobComplete; until then getAffectedElements returns
    * null.
    */
   private boolean jobDone;

   /**
    * Parameter holder stored as the job's action item; as an inner class each instance is bound to
    * its enclosing job.
    */
   class CreateThinPoolData {
      List<DeviceNumber> dns;
      final ThinPool pool2Expand;
      short poolID;
      final String elementName;

      public CreateThinPoolData(List<DeviceNumber> dns, ThinPool pool2Expand, String elementName) {
         this.dns = dns;
         this.pool2Expand = pool2Expand;
         this.elementName = elementName;
         // -1 marks an unassigned pool ID; verifyPoolCreated and processJobComplete use whatever
         // value is stored here.
         poolID = -1;
      }

      /**
       * @return the dns
       */
      protected List<DeviceNumber> getDns() {
         return dns;
      }

      /**
       * @return the elementName
       */
      protected String getElementName() {
         return elementName;
      }

      /**
       * @return the pool2Expand
       */
      protected ThinPool getPool2Expand() {
         return pool2Expand;
      }

      /**
       * @return the poolID
       */
      protected short getPoolID() {
         return poolID;
      }

      /**
       * @param poolID
       *           the pool ID to set
       */
      protected void setPoolID(short poolID) {
         this.poolID = poolID;
      }

      /*
       * (non-Javadoc)
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("CreateThinPoolData [dns=");
         builder.append(dns);
         builder.append(", pool2Expand=");
         builder.append(pool2Expand);
         builder.append(", poolID=");
         builder.append(poolID);
         builder.append(", elementName=");
         builder.append(elementName);
         builder.append("]");
         return builder.toString();
      }
   }

   public CreateModifyThinPool(String serialNumber, String pUserName, String pIPAddress, CIMObjectPath owningService,
         List<DeviceNumber> dns, ThinPool pool2Expand, String elementName) throws WBEMException {
      super(serialNumber, "CreateOrModifyStoragePool", pUserName, pIPAddress, owningService,
            "HITACHI_AffectedJobElementThinProvisioningPool", "HITACHI_StorageCSOwningJobElement", null);
      CreateThinPoolData tpData = new CreateThinPoolData(dns, pool2Expand, elementName);
      setActionItem(tpData);
      setCallback(this);
      jobDone = false;
   }

   /*
    * (non-Javadoc)
    * @see com.elbelio.smi.jobs.AbstractJobImpl#getAffectedElements()
    */
   @Override
   public CIMObjectPath[] getAffectedElements() {
      // verifyPoolCreated sets the affected elements before jobDone becomes true, so callers get
      // null rather than a path the job has not finished with.
      CIMObjectPath[] ret = null;
      if (jobDone) {
         ret = super.getAffectedElements();
      }
      return ret;
   }

   @Override
   protected Coalescable getCoalescableObject() {
      return new CoalescedCreateModifyThinPoolJob();
   }

   /**
    * This method creates the object path for the given ThinPool.
    * 
    * @param tp
    *           the thin pool
    * @return the object path of the thin pool
    * @throws Exception
    */
   private CIMObjectPath getThinPoolCOP(ThinPool tp) throws Exception {
      // The instrumentation is looked up by class name and builds the pool's path under the owning
      // element.
      BaseInstrumentation instrumentation = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
      CIMObjectPath affectedElement = instrumentation.generateObjectPath(getOwningElement(), tp);
      return affectedElement;
   }

   @Override
   public void jobStateCallback(HitachiJobCallbackIF.CallBackType type) throws WBEMException {
      switch (type) {
      case BEFORE_TRANSACTION:
         getHitachiJobServiceObject().markServerJobStarted();
         break;
      // BEFORE_JOB_COMPLETE only refreshes the elapsed time; AFTER_TRANSACTION also verifies and
      // names the pool.
      case BEFORE_JOB_COMPLETE:
         getHitachiJobServiceObject().updateElapsedTime();
         break;
      case AFTER_TRANSACTION:
         getHitachiJobServiceObject().updateElapsedTime();
         processJobComplete();
         // Set after processJobComplete so getAffectedElements reports only the path that
         // verification stored.
         jobDone = true;
         break;
      default:
         break;
      }
      // Every state except AFTER_JOB_COMPLETE pushes the refreshed job instance to the service.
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

   /**
    * Process job completion.
    */
   private void processJobComplete() {
      WBEMException we = null;
      boolean poolCreated = false;
      CreateThinPoolData data = (CreateThinPoolData) getActionItem();
      short poolID = data.getPoolID();
      try {
         // Throws if the pool never appears; poolCreated then stays false and the error fails the
         // job.
         verifyPoolCreated();
         poolCreated = true;
         ElementNameData element = new ElementNameData(Short.toString(poolID), getDeviceSerial(),
               SetResourceNameHelper.ResourceType.POOL, data.getElementName());
         element.processResult(this, getResultIndex());
      }
      catch (WBEMException e) {
         we = e;
      }
      catch (Throwable e) {
         // Walks to the root cause before wrapping it.
         Throwable t = e;
         while (null != t.getCause()) {
            t = t.getCause();
         }
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error checking element name", null, t);
      }
      if (null != we) {
         // Only errors raised after the pool was found are downgraded: a naming failure is logged
         // with its root cause and cleared, so the job still succeeds.
         if (poolCreated) {
            Throwable t = we;
            while (null != t.getCause()) {
               t = t.getCause();
            }
            mLogger.log(Level.WARNING, "Unable to name pool " + poolID, t);
            we = null; // ignore since a failure here really can be ignored.
         }
      }
      getHitachiJobServiceObject().markServerJobDone(we);
   }

   /**
    * Checks the back end result of the pool step.
    * @return true if the job may continue
    */
   private boolean processStep1() {
      WBEMException we = null;
      try {
         final Robj_interface_POOLsetAddPoolSx_OUT jobRet = (Robj_interface_POOLsetAddPoolSx_OUT) getRMIResult();
         Robj_interface_AddPoolDataSx[] results = jobRet.getObjPoolData();
         // Each job reads its own entry through getResultIndex; an index past the array end is
         // caught by the Throwable handler.
         final long result = results[getResultIndex()].getLErrorCode();
         // Any non-zero error code fails the job.
         if (0 != result) {
            String msg = "Job, " + getJobID() + ", received error from back end 3005 - " + result;
            mLogger.log(Level.SEVERE, msg);
            we = new WBEMException(msg);
         }
      }
      catch (WBEMException e) {
         we = e;
      }
      catch (ClassCastException cce) {
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
      }
      catch (Throwable e) {
         we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting transaction result: " + e, null, e);
      }
      boolean ret;
      // On failure the job is marked done with the error and complete, and false is returned to
      // jobStepCompleted's caller.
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
      builder.append("CreateModifyThinPool ");
      builder.append(getActionItem());
      return builder.toString();
   }

   /**
    * Method that verifies that pool was created.
    * @throws WBEMException
    */
   private void verifyPoolCreated() throws WBEMException {
      CreateThinPoolData tpData = (CreateThinPoolData) getActionItem();
      short poolID = tpData.getPoolID();
      RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
      ThinPool tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);

      CIMObjectPath[] paths = null;
      int retryCount = -1;
      // retryCount starts at -1, so the loop can run 21 times; with 30-second sleeps the cache is
      // searched for up to about 630 seconds after the first lookup.
      while (tp == null && retryCount < 20) {
         retryCount++;
         try {
            // Refreshing the elapsed time on every pass keeps the job's progress current during
            // the long wait.
            getHitachiJobServiceObject().updateElapsedTime();
            mLogger.fine("Thin Pool(" + poolID + ") not in cache, will retry in"
                  + 30 + " seconds.");
            Thread.sleep(30000L);
         }
         catch (InterruptedException ie) {
            // An interrupted sleep only shortens that pass; the lookup still repeats.
            mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
         }
         tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
      }
      if (tp != null) {
         paths = new CIMObjectPath[1];
         try {
            // A failure building the path becomes a WBEMException, which processJobComplete
            // reports as a failed job because poolCreated is still false.
            paths[0] = getThinPoolCOP(tp);
         }
         catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting ThinPool(" + poolID + ") ObjectPath: " + e, null,
                  e);
         }
         // Stored before jobDone is set, so getAffectedElements returns it once the job completes.
         setAffectedElements(paths);
      }
      else {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find the thin pool with ID: " + poolID);
      }
   }

}
