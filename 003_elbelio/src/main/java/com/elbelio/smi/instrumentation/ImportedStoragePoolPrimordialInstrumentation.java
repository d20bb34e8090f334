/*
 * Publishes one primordial storage pool instance per managed storage system, covering the space of
 * its external chassis array groups. enumerate and getInstance resolve devices through
 * ProviderLibs and hand each device's cached RMI object to generateObjectPath and
 * generateInstance, which build the InstanceID key and the pool properties. TotalManagedSpace is
 * recomputed on every instance build from the array groups. Subscribing to the
 * TotalManagedSpace-change indication filter starts a polling thread held in a static field, and
 * removing that filter stops it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.PrimordialPoolIndicationThread;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

public class ImportedStoragePoolPrimordialInstrumentation extends StoragePoolInstrumentation {
  /**
   * Static, so the indication thread is shared by every instance of this class; startModifyCheck
   * creates it only while it is null and stopModifyCheck resets it to null.
   */
  private static PrimordialPoolIndicationThread mIndThread = null;

  public ImportedStoragePoolPrimordialInstrumentation() {
    super();
  }

  public void enumerate(CustomCloseableIterator<?> iter,
                        CIMObjectPath pOp,
                        String[] pPropList,
                        String pFilterQueryLang,
                        String pFilterQuery,
                        boolean pContinueOnError,
                        boolean pIsObjectPath,
                        Hashtable<String, Object> pExpectedValues,
                        ReferenceInfo pRefInfo)
    throws WBEMException {
    // Looks up devices by the InstanceID key and the caller's expected values, asking for
    // SystemName and InstanceID; each device yields exactly one pool.
    List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(pOp, "InstanceID", pExpectedValues, new String[]{"SystemName", "InstanceID"});
    try {
      for (RMIObjectMapping device : devices) {
        // Three output modes: register a reference when pRefInfo is given, otherwise add a bare
        // path or a full instance depending on pIsObjectPath.
        if (null != pRefInfo) {
          pRefInfo.addReference(iter, generateObjectPath(pOp, device.getRMIObject()));
        } else if (pIsObjectPath) {
          iter.add(generateObjectPath(pOp, device.getRMIObject()));
        } else {
          CIMInstance ci = generateInstance(pOp, pPropList, device.getRMIObject());
          iter.add(ci);
        }
      }

    } catch (WBEMException we) {
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;

    } catch (Throwable th) {
      // Any non-CIM failure is wrapped as CIM_ERR_FAILED so callers see a single exception type;
      // the iterator is marked failed and closed before rethrowing.
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                           th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close(); // release any resources held by the CloseableIterator
      }
      throw we;
    }
    // Only reached when every device was added without error, so done is never called on an
    // iterator that was already closed.
    if (null != iter) {
      iter.done(); // indicates query completion
    }
  }

  protected Object extrinsic_getSupportedSizes(CIMObjectPath pOp,
                                               CIMArgument<?>[] pOutArgs)
    throws WBEMException {
    // Reports no supported sizes: the first out argument, which must exist, gets an empty Sizes
    // array and the method returns UINT32_ZED.
    UnsignedInteger64[] emptyArray = new UnsignedInteger64[0];
    pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>("Sizes", CIMDataType.UINT64_ARRAY_T, emptyArray);
    return ProviderConstants.UINT32_ZED;
  }

  public CIMInstance generateInstance(CIMObjectPath pCop,
                                      String[] pPropertyList,
                                      Object... o)
    throws WBEMException {
    CIMObjectPath retOP = generateObjectPath(pCop, o);
    // o[0] must be an RMIObjectCache; generateObjectPath above has already validated the varargs
    // before this cast.
    RMIObjectCache rmiObj = (RMIObjectCache) o[0];

    try {
      final String SPCAG = "ImportedStoragePoolPrimordial";
      // Recomputed on every call by querying the array groups, so building instances costs a
      // remote call per device.
      UnsignedInteger64 totalManagedSpace = getTotalManagedSpace(rmiObj.getSMISMappingContainer());

      CIMProperty<?>[] keys = retOP.getKeys();
      // keys[0] is the single InstanceID key from generateObjectPath; all space is reported as
      // used, with RemainingManagedSpace and ReservedSpace fixed at zero.
      CIMProperty<?>[] props = {
        (CIMProperty<?>) keys[0],
        new CIMProperty<String>("Name", CIMDataType.STRING_T, SPCAG, false),
        new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
        new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, true, false),
        new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, totalManagedSpace, false),
        new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
        new CIMProperty<String>("PoolID", CIMDataType.STRING_T, SPCAG + "." + "0", false),
        new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false),
        new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
        new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
        new CIMProperty<String>("Caption", CIMDataType.STRING_T, SPCAG, false),
        new CIMProperty<String>("Description", CIMDataType.STRING_T, SPCAG, false),
        new CIMProperty<String>("ElementName", CIMDataType.STRING_T, SPCAG, false),
        new CIMProperty<Boolean>("ElementsShareSpace", CIMDataType.BOOLEAN_T, false, false),
        new CIMProperty<UnsignedInteger64>("ReservedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false)
      };

      CIMInstance ci = new CIMInstance(retOP, props);
      // Builds the full property set first, then keeps only the requested properties.
      return ci.filterProperties(pPropertyList);

    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                              th.toString(), null, th);
    }
  }

  public CIMObjectPath generateObjectPath(CIMObjectPath pCop,
                                          Object... o)
    throws WBEMException {
    ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o, "HITACHI_ImportedStoragePoolPrimordial");
    RMIObjectCache rmiObj = (RMIObjectCache) o[0];

    // InstanceID is the storage system name plus ".ImportedPrimordial", e.g. a system named ABC
    // gives "ABC.ImportedPrimordial".
    StringBuffer keyValue = new StringBuffer(rmiObj.getSMISMappingContainer().getStorageSystemName());
    keyValue.append(".");
    keyValue.append("ImportedPrimordial");

    CIMProperty<?>[] keys = {
      new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue.toString(), true)
    };

    return new CIMObjectPath(pCop.getScheme(),
                             pCop.getHost(),
                             pCop.getPort(),
                             pCop.getNamespace(),
                             "HITACHI_ImportedStoragePoolPrimordial",
                             keys,
                             pCop.getXmlSchemaName());
  }

  public CIMInstance getInstance(CIMObjectPath pOp,
                                 String[] pPropList)
    throws WBEMException {
    // The device lookup sits outside the try, so its exceptions propagate unwrapped.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "InstanceID");

    try {
      CIMProperty<?> cpInstID = pOp.getKey("InstanceID");
      if (null != cpInstID) {
        // Splits InstanceID at ID_SEPERATOR_AS_CHAR; both the system-name part must equal the
        // device's storage system name and the trailing part must be "ImportedPrimordial" before
        // an instance is built.
        String ssName = ProviderLibs.getAllButEndString((String) cpInstID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
        String primordial = ProviderLibs.getEndString((String) cpInstID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
        if ((null != ssName) && ssName.equals(device.getStorageSystemName()) && "ImportedPrimordial".equals(primordial)) {
          CIMInstance inst = generateInstance(pOp, pPropList, device.getRMIObject());
          return inst;
        }
      }

    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }
    // Reached when the key is absent or either part does not match.
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, pOp.toString());
  }

  public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device)
    throws RemoteException, SANRmiException, WBEMException {
    long result = 0L;
    long blockSize = -1L;
    CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
    // Fills callback with the device's external chassis array groups.
    ExternalChassisArrayGroup.getExternalChassisArrayGroup(device.getRMIObject(), callback, false);
    LinkedList<ExternalChassisArrayGroup> ecags = callback.getReturnValue();
    callback = null;
    // poll drains the list while summing block counts; blockSize is taken from the first group
    // only.
    for (ExternalChassisArrayGroup ecag = ecags.poll(); ecag != null; ecag = ecags.poll()) {
      result += ecag.getNumberOfBlocks().longValue();
      if (-1L == blockSize) {
        blockSize = ecag.getBlockSize().longValue();
      }
    }

    // With no groups blockSize stays -1 and 512 is used, giving zero; e.g. groups of 1000 and 2000
    // blocks with first block size 512 give 3000 * 512 = 1536000 bytes.
    return new UnsignedInteger64(BigInteger.valueOf(result * (blockSize == -1L ? 512L : blockSize)));
  }

  public void processIndicationFilter(String pQuery,
                                      boolean pAdded) {
    // Queries are matched case-insensitively as whole strings; the first three are accepted with
    // no action and any unlisted query is ignored.
    if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(pQuery)) {
      ; // nothing to do for this filter
    } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(pQuery)) {
      ; // nothing to do for this filter
    } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(pQuery)) {
      ; // nothing to do for this filter
    } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(pQuery)) {
      // Adding this filter starts the polling thread and removing it stops it.
      if (pAdded) {
        startModifyCheck();
      } else {
        stopModifyCheck();
      }
    }
  }

  private synchronized void startModifyCheck() {
    if (mIndThread == null) {
      try {
        // The thread receives this instrumentation and mHandle plus the class name; if
        // construction or start throws, the error is only logged and no exception reaches the
        // caller.
        mIndThread = new PrimordialPoolIndicationThread(this, mHandle, "HITACHI_ImportedStoragePoolPrimordial");
        mIndThread.start();
        setListen4InstMod(true);

      } catch (Throwable we) {
        mLogger.log(Level.SEVERE, "Encountered exception(" + we + ") trying to setup modify instance for " + "HITACHI_ImportedStoragePoolPrimordial", we);
      }
    }
  }

  private synchronized void stopModifyCheck() {
    if (mIndThread != null) {
      // Stops the thread and clears the field so a later startModifyCheck creates a new one.
      mIndThread.stopThread();
      mIndThread = null;
    }
  }
}
