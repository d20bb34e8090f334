/*
 * Builds CIM storage pool instances, one per array group of a managed array, and answers two size
 * queries on them. enumerate chooses which array groups to gather: every group, the groups
 * matching an InstanceID, or the group holding a given volume. It hands each group to
 * Instances.add, with this object as the builder. getInstance resolves one InstanceID back to its
 * array group. Byte sizes are block counts times block size, computed in BigInteger and then
 * wrapped in UnsignedInteger64. invokeMethod routes GetSupportedSizes and GetSupportedSizeRange to
 * handlers that fill the caller's output argument array.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.math.BigInteger;
import java.rmi.RemoteException;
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

import lanvivan.serverux.data.SANRmiException;

/**
 * The instances of HITACHI_StoragePool: one pool for each array group (ChassisArrayGroup) of a
 * managed array, keyed by InstanceID "system name.chassis.array group". The primordial, imported,
 * thin provisioning and tier pool classes extend it.
 */
public class StoragePoolInstrumentation extends BaseInstrumentation {

	/**
	 * Serves both as the class of every object path built here and as the name passed to
	 * validateVARArgs.
	 */
	private static final String CLASS_NAME = "HITACHI_StoragePool";

	/**
	 * @param cag
	 *            an array group
	 * @return the PoolID of its pool: "chassis.array group"
	 */
	public static String getPoolID(ChassisArrayGroup cag) {
		// The same string becomes PoolID, Name and ElementName in generateInstance, so the three
		// always agree.
		return cag.getChassisArrayID();
	}

	/**
	 * Adds the pools of the managed arrays; with expected values, those of the InstanceID given,
	 * or the pool of the volume given by SystemName and DeviceID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Devices are narrowed here using the InstanceID key and the expected InstanceID and
			// SystemName values. The loop below then narrows the array groups within each device.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues,
					new String[] { "InstanceID", "SystemName" });
			// With no expected values, both filters stay null and the last branch gathers every
			// array group.
			String instID = null == expectedValues ? null : (String) expectedValues.get("InstanceID");
			String deviceID = null == expectedValues ? null : (String) expectedValues.get("DeviceID");
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
				// DeviceID is checked first, so when both DeviceID and InstanceID are expected,
				// only the volume's pool is looked up.
				if (null != deviceID) {
					// When the volume is not on this device, dn is null and this device adds
					// nothing.
					DeviceNumber dn = DeviceNumber.find(deviceID, device.getRMIObject());
					if (null != dn) {
						// The search is limited to the volume's chassis (fb4) and to the array
						// group that makeArrayGroup builds from the volume's fb4, pg and vdev.
						ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, dn.getFb4(), -1,
								-1, ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true));
					}
				} else if (null != instID) {
					// ids[0] is the chassis and ids[1] the array group, both parsed from the
					// InstanceID.
					Integer[] ids = ProviderLibs.getStoragePoolChassisAndArrayGroup(instID);
					ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, ids[0], -1, -1, ids[1]);
				} else {
					// Unfiltered branch: every array group of the device is collected into
					// callback.
					ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath);
				}
				// An empty result list adds nothing for this device and moves on to the next one.
				for (ChassisArrayGroup cag : callback.getReturnValue()) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, cag);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// generateObjectPath, called below, validates that the arguments hold one
		// ChassisArrayGroup.
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		String poolID = getPoolID(cag);
		// Converted once and reused for both space totals below.
		BigInteger blockSize = cag.getBlockSize().bigIntegerValue();
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("PoolID", CIMDataType.STRING_T, poolID, false),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, poolID, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, poolID, false),
				new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),
				new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T,
						cag.isExternalVol() ? ProviderConstants.UINT16_TWO : ProviderConstants.UINT16_ONE, false),
				new CIMProperty<String>("RAIDLevel", CIMDataType.STRING_T, cag.getRaidLevel(), false),
				new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T,
						new UnsignedInteger64(cag.getNumberOfBlocks().bigIntegerValue().multiply(blockSize)), false),
				new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T,
						new UnsignedInteger64(cag.getLargestFreeSpace().bigIntegerValue().multiply(blockSize)), false));
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Validation runs before the cast, so a wrong argument type fails with the class name in
		// the message.
		ProviderLibs.validateVARArgs(new Class[] { ChassisArrayGroup.class }, o, CLASS_NAME);
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		// The array's serial number selects its device mapping, which supplies the storage system
		// name for the InstanceID.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
		// The InstanceID is made from the system name, the chassis (fb4) and the array group. The
		// null first and last arguments leave those components out.
		return Instances.path(op, CLASS_NAME, "InstanceID", ProviderLibs.createInstanceID(null, device.getStorageSystemName(), cag
				.getFb4(), cag.getArrayGroup(), null));
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// The device is resolved from the InstanceID key before the lookup runs.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		return Instances.get(op, () -> {
			// No matching array group gives null, and the supplier returns null rather than an
			// instance.
			ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, (String) op.getKeyValue("InstanceID"));
			if (null != cag) {
				return generateInstance(op, propertyList, cag);
			}
			return null;
		});
	}

	/**
	 * @param device
	 *            a managed array
	 * @return the bytes of all its array groups
	 * @throws RemoteException
	 *             when the array can not be reached
	 * @throws SANRmiException
	 *             when the array refuses the read
	 * @throws WBEMException
	 *             when the array can not be read
	 */
	public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device) throws RemoteException, SANRmiException,
			WBEMException {
		// Starting at zero means an array with no array groups reports 0.
		BigInteger result = BigInteger.ZERO;
		CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
		// Same call as the unfiltered enumerate branch, with false for the isObjectPath argument.
		ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, false);
		for (ChassisArrayGroup cag : callback.getReturnValue()) {
			// Example: two groups of 100 blocks of 512 bytes add up to 102,400.
			result = result.add(cag.getNumberOfBlocks().bigIntegerValue().multiply(cag.getBlockSize().bigIntegerValue()));
		}
		return new UnsignedInteger64(result);
	}

	/**
	 * GetSupportedSizes: a pool of an array group offers a range, not sizes (empty Sizes, 2).
	 */
	protected Object extrinsic_getSupportedSizes(CIMObjectPath pOp, CIMArgument<?>[] pOutArgs) throws WBEMException {
		// pOutArgs must have at least one slot. Sizes is always an empty array here.
		pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>("Sizes", CIMDataType.UINT64_ARRAY_T, new UnsignedInteger64[0]);
		// The return value 2 goes with the empty Sizes.
		return ProviderConstants.UINT32_TWO;
	}

	/**
	 * GetSupportedSizeRange for volumes (ElementType 2): from one block to the group's free space,
	 * in blocks; another ElementType gives 3 and a zero range.
	 */
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "InstanceID");
		// The InstanceID key must be present, since getKey(...).getValue() is dereferenced
		// directly.
		ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, (String) pOp.getKey("InstanceID").getValue());
		if (null == cag) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, pOp.toString());
		}
		UnsignedInteger16 elementType = null;
		// A missing ElementType leaves elementType null. If the name repeats, the last value wins.
		for (CIMArgument<?> arg : pInArgs) {
			if ("ElementType".equalsIgnoreCase(arg.getName())) {
				elementType = (UnsignedInteger16) arg.getValue();
			}
		}
		UnsignedInteger64 blockSize = cag.getBlockSize();
		// The minimum is the block size itself, and the maximum is the largest free space times
		// the block size. Example: with block size 512 and 2,000 free blocks, the minimum is 512,
		// the maximum 1,024,000 and the divisor 512.
		UnsignedInteger64 minVolSize = blockSize;
		UnsignedInteger64 maxVolSize = new UnsignedInteger64(cag.getLargestFreeSpace().bigIntegerValue().multiply(
				blockSize.bigIntegerValue()));
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		// A missing ElementType, or any value but 2, zeroes both bounds and returns 3. The divisor
		// still stays the block size.
		if (null == elementType || 2 != elementType.intValue()) {
			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
			ret = ProviderConstants.UINT32_THREE;
		}
		// pOutArgs must have at least three slots, filled in the fixed order minimum, maximum,
		// divisor.
		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", CIMDataType.UINT64_T, blockSize);
		return ret;
	}

	@Override
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException {
		// Method names are compared ignoring case.
		if ("GetSupportedSizes".equalsIgnoreCase(pMethodName)) {
			return extrinsic_getSupportedSizes(pOp, pOutArgs);
		} else if ("GetSupportedSizeRange".equalsIgnoreCase(pMethodName)) {
			return extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);
		}
		// Any other method name is refused with CIM_ERR_METHOD_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "StoragePool does not know about the method: "
				+ pMethodName);
	}
}
