/*
 * Exposes one CIM storage protection service per managed storage system and runs its Protect
 * method. enumerate, getInstance and generateInstance all build the object path through
 * generateObjectPath from a device's RMIObjectCache, and instances add fixed status properties to
 * that path's four keys. invokeMethod sends "Protect" to extrinsic_Protect, which parses and
 * validates the arguments, turns Access and DenyAsCopyTarget into a guard byte, and turns
 * TimePeriod or the expiration type into a retention day count. It then submits a Protect job for
 * the Element volume and returns codes 1, 4, 5 or 4096.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.jobs.Protect;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * The storage protection service associated with a single storage system.
 * 
 */
public class StorageProtectionServiceInstrumentation extends BaseInstrumentation {
	/**
	 * Access argument values handled specially: 3 is refused during parsing, and 4 sets
	 * GUARD_PROTECT_BIT.
	 */
	private final static int ACCESS_WRITEONCE = 3;
	private final static int ACCESS_READWRITE_DISABLED = 4;
	/**
	 * Guard byte bits, combined with OR in extrinsic_Protect: bit 0 blocks all access, bit 1 makes
	 * the volume read only, and bit 6 denies use as a copy target.
	 */
	private final static int GUARD_PROTECT_BIT = 1; // to disable all access
	private final static int GUARD_ACCESS_MASK_READONLY = 2;
	private final static int GUARD_DENYASCOPYTARGET_MASK_TRUE = 1 << 6;

	/**
	 * ProtectExpirationType values: only 3 gives unlimited retention, and a TimePeriod given with
	 * any value other than 2 is refused.
	 */
	private final static int PROTECTION_TYPE_LIMITED = 2;
	private final static int PROTECTION_TYPE_PERMANENT = 3;

	/**
	 * InquiryProtection must be absent or a one-element array holding this value.
	 */
	private final static int VALID_INQUIRY_PROTECTION = 1; // only valid value is 1

	/**
	 * Retention is counted in days for the Protect job: 0 by default, -1 for permanent, and counts
	 * above 21900 are refused with code 5.
	 */
	private final static int RETENTION_TIME_NONE = 0;
	private final static int RETENTION_TIME_UNLIMITED = -1;
	private final static int RETENTION_TIME_MAX = 21900;

	/**
	 * Evaluates to "StorageProtectionService", which serves as the Name key and as the Caption,
	 * Description and ElementName values.
	 */
	private final static String mClassName = "HITACHI_StorageProtectionService".substring("HITACHI_".length());

	/**
	 * Adds one entry per device matched on SystemName: a reference when refInfo is set, otherwise
	 * an object path or a full instance. On failure the error is set on the iterator, which is
	 * closed and the error rethrown, with non-WBEM errors wrapped as code 1.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
					throws WBEMException {
		// Called before the try, so an exception here propagates without closing the iterator.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
		try {
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(1, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() runs only after every device was added without error.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Returns 1 for unsupported values, 5 for invalid or unknown arguments, 4 on a failed submit
	 * or any thrown error, and 4096 once a job is submitted.
	 */
	private UnsignedInteger32 extrinsic_Protect(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException {
		final String METH_NAME = "Protect";
		int retVal = 0;
		// Resolved outside the try, so its exception leaves the method instead of becoming code 4.
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		try {
			CIMObjectPath opLDevExtent = null;
			UnsignedInteger16 elementType = null;
			UnsignedInteger16 access = null;
			UnsignedInteger16 protectExpirationType = null;
			Boolean denyAsCopyTarget = null;
			CIMDateTimeInterval timePeriod = null;

			Boolean lunMappingConfigure = null;
			UnsignedInteger16[] inquiryProtection = null;
			// get the in parameters; stop at the first invalid one.
			for (final CIMArgument<?> arg : pInArgs) {
				if (null == arg) {
					continue;
				}
				final String argName = arg.getName();
				// Names match case-insensitively, and a repeated argument overwrites the earlier
				// value.
				if ("Element".equalsIgnoreCase(argName)) {
					opLDevExtent = (CIMObjectPath) arg.getValue();
					continue;
				}

				if ("ElementType".equalsIgnoreCase(argName)) {
					elementType = (UnsignedInteger16) arg.getValue();
					continue;
				}

				if ("Access".equalsIgnoreCase(argName)) {
					access = (UnsignedInteger16) arg.getValue();
					if (ACCESS_WRITEONCE == access.intValue()) {
						mLogger.severe(METH_NAME + ": Access value of " + ACCESS_WRITEONCE + " (Write Once) is not supported");
						retVal = 1;
						break;
					}
					continue;
				}

				if ("ProtectExpirationType".equalsIgnoreCase(argName)) {
					protectExpirationType = (UnsignedInteger16) arg.getValue();
					continue;
				}

				if ("DenyAsCopyTarget".equalsIgnoreCase(argName)) {
					denyAsCopyTarget = (Boolean) arg.getValue();
					continue;
				}

				if ("LUNMappingConfigure".equalsIgnoreCase(argName)) {
					lunMappingConfigure = (Boolean) arg.getValue();
					continue;
				}

				if ("InquiryProtection".equalsIgnoreCase(argName)) {
					inquiryProtection = (UnsignedInteger16[]) arg.getValue();
					continue;
				}

				if ("TimePeriod".equalsIgnoreCase(argName)) {
					CIMDateTime tPeriod = (CIMDateTime) arg.getValue();
					// A null TimePeriod counts as absent; a point-in-time CIMDateTime ends parsing
					// with code 5.
					if (null == tPeriod || tPeriod instanceof CIMDateTimeInterval) {
						timePeriod = (CIMDateTimeInterval) tPeriod;
						continue;
					} else {
						mLogger.severe(METH_NAME + ": TimePeriod must be a CIMDateTimeinterval but it is " + ((tPeriod == null) ? "null" : tPeriod.getClass().getSimpleName()));
						retVal = 5;
						break;
					}
				} else {
					// Any unrecognised argument name stops parsing with code 5.
					mLogger.severe(METH_NAME + ": Unknown parameter: " + argName);
					retVal = 5;
					break;
				}
			}
			int retentionTime = 0;
			if (0 == retVal) {
				// validate the parameters.
				if (null == opLDevExtent || null == elementType || null == access) {
					retVal = 5;
					mLogger.severe(METH_NAME + ": validate parameters not invalid lunMappingConfigure must be null and inquiryProtection must be null or equal to " + VALID_INQUIRY_PROTECTION
							+ " and timePeriod must be null if protectExpirationType != " + PROTECTION_TYPE_LIMITED);
				} else if (null != lunMappingConfigure
						|| null != inquiryProtection && (inquiryProtection.length != 1 || inquiryProtection[0].intValue() != VALID_INQUIRY_PROTECTION)
						|| null != protectExpirationType && protectExpirationType.intValue() != PROTECTION_TYPE_LIMITED && timePeriod != null) {
					// Reached when LUNMappingConfigure is given at all, InquiryProtection is
					// present but is not exactly {1}, or a TimePeriod comes with an expiration
					// type other than 2, since && binds before ||.
					mLogger.severe(new StringBuilder().append(METH_NAME).append(": inquiryProtection must be ").append(VALID_INQUIRY_PROTECTION).append(" and its value is ")
							.append(Arrays.toString(inquiryProtection)).append(" protectionExpirationType must be ").append(PROTECTION_TYPE_LIMITED).append(" and its value is ")
							.append(protectExpirationType).append(" timePeriod can not be null and it's value is").append(timePeriod).toString());
					retVal = 1;
				} else if (access.intValue() == ACCESS_READWRITE_DISABLED && null != denyAsCopyTarget) {
					// With Access 4, any DenyAsCopyTarget value, even false, gives code 1.
					mLogger.log(Level.SEVERE, "{0}: {1} must be null if {2} is {3}", new Object[] { METH_NAME, "DenyAsCopyTarget", "Access", ACCESS_READWRITE_DISABLED });
					retVal = 1;
				}
			}
			if (0 == retVal) {
				// retention time in days, rounded to the nearest day
				if (null != timePeriod) {
					// Minutes are ignored and 12 or more hours round up: 10 days 12 hours gives
					// 11, and 10 days 11 hours gives 10. Rounding happens before the limit check,
					// so 21899 days 12 hours passes as 21900, but 21900 days 12 hours becomes
					// 21901 and fails.
					retentionTime = timePeriod.getDays();
					if (timePeriod.getHours() >= 12) {
						retentionTime++;
					}
					if (retentionTime > RETENTION_TIME_MAX) {
						mLogger.severe(new StringBuilder().append(METH_NAME).append(": invalid retention time,").append(retentionTime).append(", it must be less then ").append(RETENTION_TIME_MAX)
								.toString());
						retVal = 5;
					}
				} else if (null != protectExpirationType && PROTECTION_TYPE_PERMANENT == protectExpirationType.intValue()) {
					// A TimePeriod only reaches this point when the type is 2 or absent, so
					// permanent protection always takes the unlimited -1 here.
					retentionTime = RETENTION_TIME_UNLIMITED;
				}
			}

			// Access 1 leaves the byte at 0, so read/write with no copy restriction sends an
			// all-clear guard.
			byte newGuardVal = 0;
			if (0 == retVal) {
				int iAccess = access.intValue();
				switch (iAccess) {
				case 1: // read/write
					break;
				case 4:
					newGuardVal |= GUARD_PROTECT_BIT;
					break;
				case 2: // read only
					newGuardVal |= GUARD_ACCESS_MASK_READONLY;
					break;
				case 3:
					mLogger.severe(METH_NAME + ": Guard Value '3' is not supported");
					retVal = 1;
					break;
				default:
					// Access values outside 1 to 4 give code 5.
					mLogger.severe(METH_NAME + ": Guard Value '" + iAccess + "' is unknown");
					retVal = 5;
				}
				if (0 == retVal) {
					if (null != denyAsCopyTarget && denyAsCopyTarget) {
						// Adds 64 to the access bits: read only with DenyAsCopyTarget true gives 2
						// | 64 = 66.
						newGuardVal |= GUARD_DENYASCOPYTARGET_MASK_TRUE;
					}
				}
			}

			if (0 == retVal) {
				// The Element path's DeviceID is looked up on this system's cache object; volumes
				// in restricted pools or not open give code 5.
				final CIMProperty<?> cpDeviceID = opLDevExtent.getKey("DeviceID");
				if (null != cpDeviceID && null != cpDeviceID.getValue()) {
					final String dnString = (String) cpDeviceID.getValue();
					final DeviceNumber deviceNumber = DeviceNumber.find(dnString, device.getRMIObject());
					if (null != deviceNumber) {
						if (!ResourceRestriction.isVolumeUsageUsable(deviceNumber)) {
							mLogger.log(Level.SEVERE, "{0}:Volume {1} belongs to a restricted pool", new Object[] { METH_NAME, deviceNumber.getDn() });
							retVal = 5;
						} else if (!deviceNumber.isOpenVolume()) {
							retVal = 5;
							mLogger.severe("ProtectVolume is not OPEN: " + opLDevExtent);
						} else {
							// The job carries the caller's principal, the host, the guard byte,
							// the retention days and the Element path. pOutArgs needs at least one
							// slot, because the job path is written to index 0.
							final Protect protectJob = new Protect(mHandle.getProperty("javax.wbem.provider.Principal"), pOp.getHost(), pOp, deviceNumber, newGuardVal, retentionTime, opLDevExtent);
							final CIM_ConcreteJob job = protectJob.submitJob();
							if (job != null) {
								mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[] { job.getInstanceID(), protectJob.toString() });
								pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath(pOp));
								retVal = 4096;
							} else {
								retVal = 4;
							}
						}

					} else {
						retVal = 5;
						mLogger.severe("LDEV(" + deviceNumber + ") does not exist");
					}
				} else {
					retVal = 5;
					mLogger.severe("ObjectPath:" + opLDevExtent + ", does not contain a valid DeviceID");
				}
			}
		} catch (Throwable th) {
			// Failures such as a ClassCastException from a wrongly typed argument end up here as
			// code 4.
			mLogger.log(Level.SEVERE, METH_NAME + th.toString(), th);
			retVal = 4;
		}
		return new UnsignedInteger32(retVal);
	}

	/**
	 * Copies the four keys from generateObjectPath and adds fixed service and status values.
	 * filterProperties then trims the result to propertyList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws WBEMException {
		CIMObjectPath opRet = generateObjectPath(op, o);
		try {
			CIMProperty<?>[] keys = opRet.getKeys();
			// keys[0..3] rely on generateObjectPath's order: CreationClassName, Name,
			// SystemCreationClassName, SystemName.
			CIMProperty<?>[] props = { keys[0], keys[1], keys[2], keys[3], new CIMProperty("StartMode", CIMDataType.STRING_T, "Automatic", false),
					new CIMProperty("Started", CIMDataType.BOOLEAN_T, Boolean.TRUE, false), new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
					new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
					new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
					new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
					new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false), new CIMProperty("Caption", CIMDataType.STRING_T, mClassName, false),
					new CIMProperty("Description", CIMDataType.STRING_T, mClassName, false), new CIMProperty("ElementName", CIMDataType.STRING_T, mClassName, false) };
			return new CIMInstance(opRet, props).filterProperties(propertyList);
		} catch (Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
	}

	/**
	 * Expects exactly one RMIObjectCache in o and takes SystemName from its mapping container.
	 * Scheme, host, port, namespace and schema come from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, "HITACHI_StorageProtectionService");
		try {
			RMIObjectCache rmiObj = (RMIObjectCache) o[0];
			String systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();
			CIMProperty<?>[] keys = { new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProtectionService", true),
					new CIMProperty("Name", CIMDataType.STRING_T, mClassName, true),
					new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
					new CIMProperty("SystemName", CIMDataType.STRING_T, systemName, true) };
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProtectionService", keys, op.getXmlSchemaName());
		} catch (Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
	}

	/**
	 * Each key must equal, case-sensitively, the value generateObjectPath writes, and SystemName
	 * must match the resolved device, otherwise code 6 is thrown. WBEM errors pass through
	 * unchanged and others are wrapped as 1.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Resolved before the try, so lookup errors propagate unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
			String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
			if (null == ccName || !ccName.equals("HITACHI_StorageProtectionService")) {
				throw new WBEMException(6, op.toString());
			}
			String sccName = null != op.getKey("SystemCreationClassName") ? (String) op.getKey("SystemCreationClassName").getValue() : null;
			if (null == sccName || !sccName.equals("HITACHI_StorageSystem")) {
				throw new WBEMException(6, op.toString());
			}

			String name = null != op.getKey("Name") ? (String) op.getKey("Name").getValue() : null;
			if (null == name || !name.equals(mClassName)) {
				throw new WBEMException(6, op.toString());
			}
			String ssName = device.getStorageSystemName();
			String sysNameVal = (null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue()) ? (String) op.getKey(
					"SystemName").getValue() : null;
			if (null == sysNameVal || !sysNameVal.equals(ssName)) {
				throw new WBEMException(6, null != op ? op.toString() : null);
			}
			return generateInstance(op, propertyList, device.getRMIObject());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
	}

	/**
	 * Only "Protect", matched case-insensitively, is handled and returns its UnsignedInteger32
	 * code; any other name throws code 17.
	 */
	public Object invokeMethod(final CIMObjectPath pOp, final String pMethodName, final CIMArgument<?>[] pInArgs, final CIMArgument<?>[] pOutArgs) throws WBEMException {
		Object oRet = null;

		if ("Protect".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_Protect(pOp, pInArgs, pOutArgs);
		} else {
			throw new WBEMException(17, pOp.getObjectName() + " does not support the method: " + pMethodName);
		}
		return oRet;
	}
}
