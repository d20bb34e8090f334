/*
 * Publishes one primordial-pool capabilities instance for each managed device, with values taken
 * from StorageCapabilitiesIMPL.getPrimordialCaps for that device's storage system name. enumerate
 * feeds the shared iterator with references, paths or instances. generateObjectPath takes the
 * InstanceID from the caps object, and generateInstance reuses that key and fills redundancy,
 * delta-reservation and single-point-of-failure values from the same caps. getInstance accepts a
 * path only when its InstanceID equals the caps InstanceID for the device.
 * GetSupportedParityLengthsHelper scans the device's array groups and returns a sorted set,
 * without duplicates, of parity layouts or stripe lengths derived from each group's RAID level.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class StorageCapabilitiesOfPrimordialPoolInstrumentation extends
    StorageCapabilitiesInstrumentation {

  private final static String CV_STORAGECAPABILITIESOFPRIMORDIALPOOL =
      "StorageCapabilitiesOfPrimordialPool";

  @Override
  public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
      String[] propertyList, String filterQueryLanguage, String filterQuery,
      boolean continueOnError, boolean isObjectPath,
      Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

    // Only devices whose InstanceID fits expectedValues come back.
    List<RMIObjectMapping> devices =
        ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

    try {
      for (RMIObjectMapping device : devices) {
        // A reference context wins over isObjectPath. When refInfo is given, only paths are passed
        // to refInfo and no instance is built.
        if (null != refInfo) {
          refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
          continue;
        }

        if (isObjectPath) {
          iter.add(generateObjectPath(op, device.getRMIObject()));
          continue;
        }

        iter.add(generateInstance(op, propertyList, device.getRMIObject()));

      }

    } catch (WBEMException we) {
      // The error is recorded on the iterator and the iterator is closed before the rethrow, so
      // consumers see the failure and not a normal end.
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    } catch (Throwable th) {
      // Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the cause kept.
      WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      if (null != iter) {
        iter.setException(we);
        iter.close();
      }
      throw we;
    }

    // The normal end of the stream is signalled only after every device succeeded.
    if (null != iter) {
      iter.done();
    }

  }

  @Override
  public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws WBEMException {
    CIMObjectPath retOP = generateObjectPath(op, args);
    // keys[0] is the InstanceID built by generateObjectPath from the caps object.
    CIMProperty<?>[] keys = retOP.getKeys();

    // This repeats the argument check done in generateObjectPath, because the cast below uses
    // args[0] directly.
    ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, args,
        "HITACHI_StorageCapabilitiesOfPrimordialPool");

    RMIObjectCache rmiObj = (RMIObjectCache) args[0];
    String name = null;

    // A WBEMException from the name lookup passes through unchanged. Any other exception becomes
    // CIM_ERR_FAILED with a message naming the failed lookup.
    try {
      name = rmiObj.getSMISMappingContainer().getStorageSystemName();
    } catch (Exception e) {
      if (WBEMException.class.isInstance(e)) {
        throw (WBEMException) e;
      }
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name: "
          + e, null, e);
    }

    // Caps are looked up by the same system name that generateObjectPath uses, so the key and the
    // property values come from one caps object.
    StorageCapabilitiesIMPL cap = StorageCapabilitiesIMPL.getPrimordialCaps(name);

    // NoSinglePointOfFailureDefault mirrors the current NoSinglePointOfFailure value. Supported
    // data organizations and extent types are fixed at a single value of 2.
    CIMProperty<?>[] props =
        new CIMProperty<?>[]{keys[0], //
            new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T,
                cap.getElementType(), false), //
            new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
                cap.isNoSinglePointOfFailure(), false), //
            new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T,
                cap.isNoSinglePointOfFailure(), false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T,
                cap.getDataRedunMax(), false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T,
                cap.getDataRedunMin(), false), //
            new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T,
                cap.getDataRedun(), false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T,
                cap.getPkgRedunMax(), false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T,
                cap.getPkgRedunMin(), false), //
            new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T,
                cap.getPkgRedun(), false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T,
                cap.getDeltaReservationMax(), false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T,
                cap.getDeltaReservationMin(), false), //
            new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T,
                cap.getDeltaReservation(), false), //
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                CV_STORAGECAPABILITIESOFPRIMORDIALPOOL, false), //
            new CIMProperty<String>("Caption", CIMDataType.STRING_T,
                CV_STORAGECAPABILITIESOFPRIMORDIALPOOL, false), //
            new CIMProperty<String>("Description", CIMDataType.STRING_T,
                CV_STORAGECAPABILITIESOFPRIMORDIALPOOL, false), //
            new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations",
                CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                false), //
            new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes",
                CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                false)};

    return new CIMInstance(retOP, props).filterProperties(propList);
  }

  @Override
  public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {

    ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, args,
        "HITACHI_StorageCapabilitiesOfPrimordialPool");

    RMIObjectCache rmiObj = (RMIObjectCache) args[0];
    String name = null;
    try {
      name = rmiObj.getSMISMappingContainer().getStorageSystemName();
    } catch (Exception e) {}
    StorageCapabilitiesIMPL cap = StorageCapabilitiesIMPL.getPrimordialCaps(name);

    CIMProperty<?>[] keys =
        new CIMProperty<?>[]{new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
            cap.getInstanceID(), true)};

    // Unlike a bare path, this also carries the request's XML schema name.
    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
        "HITACHI_StorageCapabilitiesOfPrimordialPool", keys, op.getXmlSchemaName());
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

    try {
      // A path without an InstanceID key is rejected as CIM_ERR_NOT_FOUND before any caps lookup.
      String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
      if (null == instID) {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      }

      // Here the caps come from the device mapping's own system name, and the InstanceID they hold
      // is the one the request must match.
      StorageCapabilitiesIMPL cap =
          StorageCapabilitiesIMPL.getPrimordialCaps(device.getStorageSystemName());

      // A matching InstanceID builds the full instance, and a mismatch falls through to
      // CIM_ERR_NOT_FOUND below.
      if (instID.equals(cap.getInstanceID())) {
        return generateInstance(op, propertyList, device.getRMIObject());
      }

    } catch (WBEMException we) {
      throw we;
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
    }

    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

  }

  @Override
  protected Object GetSupportedParityLengthsHelper(CIMObjectPath op, CIMArgument<?>[] outArgs,
      boolean doParity) throws WBEMException {

    // The device comes from the InstanceID key of the path. ret is never changed, so every return
    // from this method is zero.
    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
    UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

    // Get the groups (to determine the RAID Type)
    CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
    // The callback collects the device's array groups into a list that is read back just below.
    ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, false);
    LinkedList<ChassisArrayGroup> cags = callback.getReturnValue();
    callback = null;

    // The TreeSet sorts values ascending and drops duplicates. For example, groups with layouts 2,
    // 4 and 3 become 3, 4 and 3 after the remapping below, which yields [3, 4].
    TreeSet<UnsignedInteger16> retLengths = new TreeSet<UnsignedInteger16>();

    // poll() removes each group as it goes, so the list is empty once the loop ends.
    for (ChassisArrayGroup cag = cags.poll(); cag != null; cag = cags.poll()) {

      String rl = cag.getRaidLevel();

      if (doParity) { // Are we supposed to search for Parity?

        // No parities are reported for AOU, external or FICON DM volumes
        if (cag.isAouVol() || cag.isExternalVol() || cag.isFICONDMVol()) {
          continue;
        }
        // A null result means the RAID level has no parity layout, so that group adds nothing.
        UnsignedInteger16 value = ProviderLibs.getParityLayout(rl);
        if (null != value) {
          if (value.intValue() == 2) { // parity layout 2 is reported as 3
            value = ProviderConstants.UINT16_THREE;
          }
          retLengths.add(value);
        }
      } else {
        // Stripe lengths are taken from every group, including the volume types skipped for
        // parity.
        int length = ProviderLibs.getExtentStripeLen(rl);
        retLengths.add(new UnsignedInteger16(length));
      }
    }

    // If there are no groups, or none qualifies, the output is an empty array under the chosen
    // argument name.
    outArgs[0] =
        new CIMArgument<UnsignedInteger16[]>(doParity ? "ParityLayout" : "StripeLengths",
            CIMDataType.UINT16_ARRAY_T, retLengths
                .toArray(new UnsignedInteger16[retLengths.size()]));

    // The code reached here is still zero.
    return ret;
  }
}
