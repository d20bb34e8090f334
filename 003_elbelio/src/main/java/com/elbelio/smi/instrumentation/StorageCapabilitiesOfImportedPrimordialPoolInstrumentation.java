/*
 * Publishes one fixed storage-capabilities instance for each managed device, keyed by that
 * device's storage system name plus ".ImportedPrimordial". enumerate looks the devices up and, for
 * each one, hands the shared iterator a reference through refInfo, an object path, or a full
 * instance. generateInstance builds its path through generateObjectPath, so the key in the
 * instance and the key in the path always agree. getInstance rebuilds the instance from the device
 * named in the requested path and returns it only when the two paths match. The extrinsic helpers
 * do not query the device: they report empty stripe and parity lists, zero ranges and fixed return
 * codes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfImportedPrimordialPoolInstrumentation extends
    StorageCapabilitiesInstrumentation {

  /**
   * Shared text for ElementName, Caption and Description.
   */
  private final static String CV_GENERAL = "StorageCapabilitiesOfImportedPrimordialPool";

  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath,
      Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

    // Only devices whose InstanceID fits expectedValues come back. The extra array passes
    // SystemName and InstanceID to the lookup.
    List<RMIObjectMapping> devices =
        ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{
            "SystemName", "InstanceID"});

    try {
      for (RMIObjectMapping device : devices) {
        // A reference context wins over isObjectPath. When refInfo is given, only paths are built
        // and no instance is created.
        if (null != refInfo) {
          refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
          continue;
        }

        if (isObjectPath) {
          iter.add(generateObjectPath(op, device.getRMIObject()));
          continue;
        }

        CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
        iter.add(ci);

      }

    } catch (WBEMException we) {
      // On failure the iterator records the exception and is closed before the rethrow, so a
      // consumer sees the error instead of a normal end. The null check guards only this cleanup.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      // Any non-WBEM failure, such as a runtime exception during generation, becomes
      // CIM_ERR_FAILED with the original kept as the cause.
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }

    // done() is reached only when every device was added without error, which marks a normal end
    // for the consumer.
    if (null != iter) {
      iter.done();
    }

  }

  @Override
  protected Object extrinsic_GetSupportedStripeDepths(CIMObjectPath op,
      CIMArgument<?>[] outArgs) throws WBEMException {

    // This returns an empty array
    outArgs[0] = new CIMArgument<UnsignedInteger64[]>("StripeDepths", CIMDataType.UINT64_ARRAY_T,
        new UnsignedInteger64[0]);

    // Return code zero goes with the empty StripeDepths output.
    return ProviderConstants.UINT32_ZED;

  }

  @Override
  public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws Exception {
    // The instance's key property is taken from this path, so its InstanceID equals the path key.
    CIMObjectPath retOP = generateObjectPath(op, args);

    UnsignedInteger16 cvDelta = new UnsignedInteger16(100); // 10% (0.10 * 1000)
    // Package redundancy is 0 and data redundancy is 1, and each is used for max, min and default
    // alike.
    UnsignedInteger16 cvPackage = ProviderConstants.UINT16_ZED;
    UnsignedInteger16 cvData = ProviderConstants.UINT16_ONE;

    CIMProperty<?>[] props =
        new CIMProperty<?>[]{retOP.getKey("InstanceID"), //
            new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T,
                ProviderConstants.UINT16_FIVE, false), //
            new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.FALSE,
                false), //
            new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T,
                Boolean.FALSE, false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, cvData,
                false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, cvData,
                false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T,
                cvData, false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T,
                cvPackage, false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T,
                cvPackage, false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T,
                cvPackage, false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T,
                cvDelta, false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T,
                cvDelta, false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T,
                cvDelta, false), //
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, CV_GENERAL, false), //
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, CV_GENERAL, false), //
            new CIMProperty<String>("Description", CIMDataType.STRING_T, CV_GENERAL, false), //
            new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations",
                CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                false), //
            new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes",
                CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                false)};

    // All 18 properties are built first, and filterProperties then trims them to propList.
    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {

    // args must hold an RMIObjectCache as its single element, because the cast below relies on it.
    ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, args,
        "HITACHI_StorageCapabilitiesOfImportedPrimordialPool");

    RMIObjectCache rmiObj = (RMIObjectCache) args[0];

    // For example, a storage system named "S1" gives the InstanceID "S1.ImportedPrimordial".
    String id = rmiObj.getSMISMappingContainer().getStorageSystemName() + ".ImportedPrimordial";

    CIMProperty<?>[] keys =
        new CIMProperty<?>[]{new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, id, true)};

    // Scheme, host, port and namespace are copied from the request, so the returned path stays in
    // the caller's namespace.
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
        "HITACHI_StorageCapabilitiesOfImportedPrimordialPool", keys);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

    // The device is resolved from the InstanceID key of the requested path.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

    try {
      CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());
      // The rebuilt path must match the requested one. A mismatch, such as a different suffix
      // after the system name, falls through to CIM_ERR_NOT_FOUND below.
      if (op.equalsModelPath(ci.getObjectPath())) {
        return ci;
      }
    } catch (WBEMException we) {
      // The exception is rethrown as is, so its original error code is not replaced by
      // CIM_ERR_FAILED.
      throw we;
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }

    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

  }

  /**
   * Parity and stripe-length requests both answer with an empty array. Only the output argument
   * name changes with doParity.
   */
  @Override
  protected Object GetSupportedParityLengthsHelper(CIMObjectPath op, CIMArgument<?>[] outArgs,
      boolean doParity) throws WBEMException {

    // No parity layouts or stripe lengths are reported: make a blank set.
    outArgs[0] =
        new CIMArgument<UnsignedInteger16[]>(doParity ? "ParityLayout" : "StripeLengths",
            CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0]);

    // Always return 2
    return ProviderConstants.UINT32_TWO;
  }

  @Override
  protected UnsignedInteger32 GetSupportedStripeXXXRange(CIMObjectPath op, CIMArgument<?>[] outArgs,
      boolean doDepth) throws WBEMException {

    // Minimum, maximum and divisor are all zero whichever range is asked for, and doDepth only
    // picks the return code. outArgs must have at least three slots.
    outArgs[0] =
        new CIMArgument<UnsignedInteger64>("MinimumStripeDepth", CIMDataType.UINT64_T,
            ProviderConstants.UINT64_ZED);
    outArgs[1] =
        new CIMArgument<UnsignedInteger64>("MaximumStripeDepth", CIMDataType.UINT64_T,
            ProviderConstants.UINT64_ZED);

    // Return zero for Stripe Depth divisor.
    outArgs[2] =
        new CIMArgument<UnsignedInteger64>("StripeDepthDivisor", CIMDataType.UINT64_T,
            ProviderConstants.UINT64_ZED);

    UnsignedInteger32 ret;

    // 2 for depth, 3 otherwise
    if (doDepth) {
      ret = ProviderConstants.UINT32_TWO;
    } else {
      ret = ProviderConstants.UINT32_THREE;
    }

    return ret;
  }

}
