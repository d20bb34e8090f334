/*
 * Exposes each managed storage system's thin-provisioning pools as CIM storage-capabilities
 * instances, and answers enumerate, getInstance and several extrinsic capability queries.
 * enumerate finds the managed devices and derives an optional pool ID from the InstanceID filter.
 * It then feeds each device's pools through a CallbackHandler, which wraps each matching pool in a
 * StorageCapabilitiesIMPL and adds an object path or an instance to one shared iterator.
 * generateInstance builds on generateObjectPath, so both take the same single
 * StorageCapabilitiesIMPL argument. The DedupSupported property comes from a static, time-bounded
 * license-check cache whose interval the first constructor reads from provider properties.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.serverux.data.SANRmiException;

public class StorageCapabilitiesOfThinProvisioningPoolInstrumentation extends StorageCapabilitiesInstrumentation {
  /**
   * Takes pools one at a time from ThinPool.getThinPools and turns each one it keeps into a result
   * on the iterator it was given.
   */
  private class CallbackHandler <E extends ThinPool> extends IteratorCallbackIMPL<E> {
    /**
     * -1 means no pool filter. Any other value keeps only the pool with that ID.
     */
    private int mPoolID = -1;
    private final String mSystemName;
    protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
                              CIMObjectPath op, String[] propertyList, short pPoolID, String systemName) {
      super(iter, isObjectPath, refInfo, op, propertyList);
      mPoolID = pPoolID;
      mSystemName = systemName;
    }

    @Override
    public boolean returnItem(E item) {
      // Trace with mPoolID 3: a pool with ID 3 sets ret false and is emitted, while a pool with ID
      // 4 sets ret true and is skipped. Without a filter ret stays true for every pool, and a
      // closed iterator always gives false.
      boolean ret = true;
      if (!mIter.isClosed()) {
        try {
          ThinPool tp = item;
          if(mPoolID != -1) // if passed specific poolId
          {
            // ret is false exactly when this pool is the requested one.
            ret = tp.getPoolID() == mPoolID ? false : true;
          }
          // Holds when there is no filter, or when the filter is set and this pool matched.
          if(-1 == mPoolID || (mPoolID != -1 && false == ret)) // all pools, or the requested pool
          {
            StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(tp, mSystemName);
            // Reference requests only register an object path through refInfo. Otherwise
            // isObjectPath chooses between a bare path and a full instance trimmed to the property
            // list.
            if (null != mRefInfo)
              mRefInfo.addReference(mIter, StorageCapabilitiesOfThinProvisioningPoolInstrumentation.this
                      .generateObjectPath(mOP, storageCapabilitiesIMPL));
            else if (mIsObjectPath)
              mIter.add(StorageCapabilitiesOfThinProvisioningPoolInstrumentation.this
                      .generateObjectPath(mOP, storageCapabilitiesIMPL));
            else
              mIter.add(StorageCapabilitiesOfThinProvisioningPoolInstrumentation.this
                      .generateInstance(mOP, mPropertyList, storageCapabilitiesIMPL));
          }
        } catch (Throwable thrown) {
          // A failure while converting one pool is stored on the iterator as CIM_ERR_FAILED and
          // the iterator is closed, so later calls take the isClosed branch and add nothing.
          WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
          mIter.setException(we);
          mIter.close();
        }
      } else ret = false;
      return ret;
    }
  }

  /**
   * Sets the shared license-check interval on first construction. Double-checked locking on the
   * class means concurrent constructors read the properties only once, and the volatile field lets
   * the outer unsynchronized read see the value stored inside the lock.
   */
  public StorageCapabilitiesOfThinProvisioningPoolInstrumentation() {
    long t = chkInterval;
    if(-1 == t) {
      synchronized (StorageCapabilitiesOfThinProvisioningPoolInstrumentation.class) {
        t = chkInterval;
        if (-1 == t) {
          try {
            // Seconds become milliseconds, e.g. 60 becomes 60000, to match the
            // System.currentTimeMillis differences in isDedupSupported.
            t = ProviderProperties.getLicenseCheckIntervalSeconds() * 1000;
          } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Failed to get license check interval, default to 30 seconds", e);
            // The fallback of 30 seconds is stored as 30000 ms.
            t = 30L * 1000;
          }
        }
        chkInterval = t;
      }
    }
  }
  /**
   * Devices are chosen from the SystemName and InstanceID filter parts. Each device gets its own
   * CallbackHandler, but all of them write through one PassthruIterator over the caller's
   * iterator. A WBEMException is set on the iterator, which is then closed and the exception
   * rethrown. Any other Throwable is wrapped as CIM_ERR_FAILED first.
   */
  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                        String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
                        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws
          WBEMException {
    // get devices, optionally filtered by instanceid parts
    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
                                                                    new String[]{"SystemName", "InstanceID"});
    try {
      // build up the storage capabilities
      short poolID = -1;
      // The pool ID is the end part of the requested InstanceID, split at ID_SEPERATOR_AS_CHAR. A
      // tail that does not parse as a short throws NumberFormatException, which the Throwable
      // handler reports as CIM_ERR_FAILED.
      if (null != expectedValues) {
        String val;
        String expVal = (String) expectedValues.get("InstanceID");
        if (null != expVal) {
          val = ProviderLibs.getEndString(expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
          poolID = Short.parseShort(val);
        }
      }
      // A single wrapper is shared by every device's callback, so pools from all devices land in
      // the caller's iterator.
      PassthruIterator <?> deviceIter = new PassthruIterator<>(iter);
      for (RMIObjectMapping device : devices) {
        CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op,
                                                                           propertyList, poolID,
                                                                           device.getStorageSystemName());
        // The pool ID goes to the lookup as well as to the callback, and the callback still
        // compares IDs itself before emitting.
        ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);
      }
    } catch (WBEMException we) {
      if(null != iter){
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if(null != iter){
        iter.setException(we);
        iter.close();
      }
      throw we;
    } finally {
      // done is called only when nothing closed the iterator; after an error it stays closed with
      // its exception set.
      if(null != iter && !iter.isClosed())
        iter.done();
    }
  }

  /**
   * Fills the single ParityLayout output with an empty array and returns the constant two. outArgs
   * must have at least one slot.
   */
  @Override
  protected Object extrinsic_GetSupportedParityLayouts(CIMObjectPath op,CIMArgument<?>[] outArgs) throws
          WBEMException {
    // returning empty array
    outArgs[0] = new CIMArgument<UnsignedInteger16[]>("ParityLayout", CIMDataType.UINT16_ARRAY_T, new
            UnsignedInteger16[0]);
    return ProviderConstants.UINT32_TWO;
  }

  /**
   * All three stripe-depth outputs are zero and the constant one is returned. outArgs needs three
   * slots.
   */
  @Override
  protected Object extrinsic_GetSupportedStripeDepthRange(CIMObjectPath op,CIMArgument<?>[] outArgs) {
    // 0 for all values
    outArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    outArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    outArgs[2] = new CIMArgument<UnsignedInteger64>("StripeDepthDivisor", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    return ProviderConstants.UINT32_ONE;
  }

  /**
   * Reports an empty StripeDepths array and returns the constant one.
   */
  @Override
  protected Object extrinsic_GetSupportedStripeDepths(CIMObjectPath op,CIMArgument<?>[] outArgs) {
    outArgs[0] = new CIMArgument<UnsignedInteger64[]>("StripeDepths",
                                                      CIMDataType.UINT64_ARRAY_T, new UnsignedInteger64[0]);
    return ProviderConstants.UINT32_ONE;
  }

  /**
   * Fills three zero outputs under the same names as the depth-range query, but returns the
   * constant two.
   */
  @Override
  protected UnsignedInteger32 extrinsic_GetSupportedStripeLengthRange(CIMObjectPath op,CIMArgument<?>[] outArgs) {
    // 0 for all values
    outArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    outArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    outArgs[2] = new CIMArgument<UnsignedInteger64>("StripeDepthDivisor", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
    return ProviderConstants.UINT32_TWO;
  }

  /**
   * Reports an empty StripeLengths array and returns the constant two.
   */
  @Override
  protected Object extrinsic_GetSupportedStripeLengths(CIMObjectPath op,CIMArgument<?>[] outArgs) throws
          WBEMException {
    // returning empty array
    outArgs[0] = new CIMArgument<UnsignedInteger16[]>("StripeLengths", CIMDataType.UINT16_ARRAY_T,
                                                      new UnsignedInteger16[]{});
    return ProviderConstants.UINT32_TWO;
  }

  /**
   * Builds the path first, which also checks that o[0] is a StorageCapabilitiesIMPL, then fills
   * the properties from that object. Each Default property repeats its current value, the delta
   * reservation trio is fixed at 100, and the supported lists are one-element arrays of constants.
   * ElementName, Caption and Description share one text: array group 5 gives
   * "StorageCapabilitiesOfThinProvisioningPool.5". The instance is trimmed to propList before it
   * is returned.
   */
  @Override
  public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws
          Exception {
    CIMObjectPath retOP = generateObjectPath(op, o);
    StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];
    CIMProperty<?> keys[] = retOP.getKeys();

    String poolID = "StorageCapabilitiesOfThinProvisioningPool." + Integer.toString(storageCapabilitiesIMPL.getArrayGroup());
    
    // The device cache is looked up again by the capability's serial number, so DedupSupported
    // reads the license state of the array that owns this pool.
    RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(storageCapabilitiesIMPL.getSerialNumber()).getRMIObject();

    CIMProperty<?> props[] = {
            keys[0],
            new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getElementType(),
                                     false),
            new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
                                     storageCapabilitiesIMPL.isNoSinglePointOfFailure(), false),
            new CIMProperty<Boolean>(CPN_NOSINGLEPOINTOFFAILURE_DEFAULT, CIMDataType.BOOLEAN_T,
                                     storageCapabilitiesIMPL.isNoSinglePointOfFailure(), false),
            new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getDataRedunMax(), false),
            new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getDataRedunMin(), false),
            new CIMProperty<UnsignedInteger16>(CPN_DATAREDUNDANCY_DEFAULT, CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getDataRedun(), false),
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getPkgRedunMax(), false),
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getPkgRedunMin(), false),
            new CIMProperty<UnsignedInteger16>(CPN_PACKAGEREDUNDANCY_DEFAULT, CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getPkgRedun(), false),
            new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T, UINT16_100, false),
            new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T, UINT16_100, false),
            new CIMProperty<UnsignedInteger16>(CPN_DELTARESERVATION_DEFAULT, CIMDataType.UINT16_T, UINT16_100, false),
            new CIMProperty<UnsignedInteger16>(CPN_EXTENTSTRIPELENGTH_DEFAULT, CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getExtentStripLength(), false),
            new CIMProperty<UnsignedInteger16>(CPN_PARITYLAYOUT_DEFAULT, CIMDataType.UINT16_T,
                                     storageCapabilitiesIMPL.getParityLayout(), false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, poolID, false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, poolID, false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, poolID, false),
            new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T,
                                                 new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
            new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T,
                                                 new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
            new CIMProperty<UnsignedInteger16[]>("SupportedCompressionRates", CIMDataType.UINT16_ARRAY_T,
                                                 new UnsignedInteger16[]{ProviderConstants.UINT16_FIVE}, false),
            new CIMProperty<Boolean>("DedupSupported", CIMDataType.BOOLEAN_T,
                                     isDedupSupported(rmiObj), false)
    };

    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  /**
   * The only key is InstanceID from the StorageCapabilitiesIMPL. Scheme, host, port, namespace and
   * schema are copied from op, so the path resolves in the caller's namespace.
   */
  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws
          WBEMException {
    ProviderLibs.validateVARArgs(new Class[]{StorageCapabilitiesIMPL.class}, o,
                                 "HITACHI_StorageCapabilitiesOfThinProvisioningPool");
		final StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];
    CIMProperty<?> keys[] = {
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                                    storageCapabilitiesIMPL.getInstanceID(), true)
    };
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                             "HITACHI_StorageCapabilitiesOfThinProvisioningPool", keys, op.getXmlSchemaName());
  }

  /**
   * Splits InstanceID into a system name and an array ID. The system name must equal that of the
   * device resolved from op, and the array ID selects an AOU-type pool. A missing key, a different
   * system or no pool ends in CIM_ERR_NOT_FOUND. WBEMExceptions pass through unchanged and other
   * failures become CIM_ERR_FAILED.
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)  throws WBEMException {
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
    try {
      // get the instance id
      String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
      if(null == instID)
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      
      String[] instanceIDParts = ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
      
      // validate against system
      String systemName = instanceIDParts[0];
      String chassisArrayID = instanceIDParts[1];

      if(null != systemName && null != chassisArrayID) {
        if (systemName.equals(device.getStorageSystemName())) {
          // chassisArrayID must parse as a short; otherwise the Throwable handler reports
          // CIM_ERR_FAILED.
          ThinPool tp = ThinPool.find(device.getRMIObject(), Short.parseShort(chassisArrayID), ThinPool.ThinPoolType.AOU);
          if(null != tp) {
            StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(tp, systemName);
            if(null != storageCapabilitiesIMPL)
              return generateInstance(op, propertyList, storageCapabilitiesIMPL);
          }
        }
      }
    } catch(WBEMException we){
      throw we;
    } catch(Throwable th){
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
  }

  /**
   * Used as the maximum, minimum and default delta reservation.
   */
  private static UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);

  /**
   * Returns the cached isDedupActive while less than chkInterval has passed since the last
   * attempt. Otherwise it stamps the time first, then scans the license statuses for the entry
   * with the product ID checked below. Example: with an interval of 30000, a check 10000 ms ago
   * returns the cache. When no entry matches, the earlier value is kept.
   */
  private synchronized Boolean isDedupSupported(RMIObjectCache rmiObj) {
    long currentTime = System.currentTimeMillis();
    long elapsed = currentTime - lastLicenseChkTime;
    // -1 means no check has happened yet, so the first call always queries.
    if(-1 != lastLicenseChkTime && elapsed < chkInterval) {

      mLogger.log(Level.FINE, "Checked license {0} seconds ago, using current value", TimeUnit.MILLISECONDS.toSeconds(elapsed));
      return isDedupActive;
    } else {
      // The time is recorded before querying, so a call that fails still counts as an attempt.
      // Until the interval passes, later calls return the earlier cached value.
      lastLicenseChkTime = currentTime;
      mLogger.log(Level.FINE, "Checked license {0} seconds ago, getting new value", TimeUnit.MILLISECONDS.toSeconds(elapsed));
      try {
        for (Robj_interface_PPKgetKeyLicenseStatus license : rmiObj.getKeyLicenseStatus()) {
          String ppID = license.getStrPPID();
          // Only the first entry with this ID is used; the loop breaks after it.
          if (8582 == Integer.parseInt(ppID)) {
            mLogger.log(Level.FINE, "Found 'DeDup' license, checking status");
            // 1 = valid
            if (1 == license.getNDetailStatus())
              isDedupActive = true;
            else isDedupActive = false;
            mLogger.log(Level.FINE, "'DeDup' license: {0}", isDedupActive);
            break; // found it!
          }
        }
      } catch (RemoteException | SANRmiException e) {
        mLogger.log(Level.SEVERE, "Error getting license status!", e);
        // null goes directly into the DedupSupported property value.
        return null;
      }
    }
    return isDedupActive;
  }

  /**
   * Shared by all instances: the last license result, false until a check succeeds.
   */
  private volatile static Boolean isDedupActive = Boolean.FALSE;
  /**
   * Milliseconds of the last check attempt, or -1 before the first.
   */
  private static long lastLicenseChkTime = -1;
  /**
   * -1 until the first constructor stores the interval in milliseconds.
   */
  private volatile static long chkInterval = -1;

  private static final String DEFAULT = "Default";
  /**
   * Names of the Default properties, each of which reports the same value as its current
   * counterpart.
   */
  private static final String CPN_NOSINGLEPOINTOFFAILURE_DEFAULT =
          "NoSinglePointOfFailureDefault";
  private static final String CPN_DATAREDUNDANCY_DEFAULT = "DataRedundancyDefault";

  private static final String CPN_PACKAGEREDUNDANCY_DEFAULT = "PackageRedundancyDefault";
  private static final String CPN_DELTARESERVATION_DEFAULT = "DeltaReservationDefault";
  private static final String CPN_EXTENTSTRIPELENGTH_DEFAULT = "ExtentStripeLengthDefault";
  private static final String CPN_PARITYLAYOUT_DEFAULT = "ParityLayoutDefault";
}
