/*
 * Serves storage-capabilities objects for managed storage devices: it enumerates and fetches
 * instances built from chassis array groups, and answers the class's extrinsic methods.
 * Enumeration looks up the managed devices, then hands each device's array groups to a
 * CallbackHandler. The handler turns each group into a StorageCapabilitiesIMPL and pushes a
 * reference, object path or filtered instance into the caller's iterator. generateObjectPath and
 * generateInstance are shared by enumeration and getInstance, and the dotted InstanceID they
 * produce is what getInstance later parses back. invokeMethod dispatches extrinsic calls by
 * case-insensitive name to handlers that fill outArgs and return a uint32 status.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;

import java.util.Hashtable;
import java.util.List;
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

public class StorageCapabilitiesInstrumentation extends BaseInstrumentation {

	/**
	 * Names of the output arguments written into outArgs; the two that follow are CreateSetting's
	 * input and output argument names.
	 */
	protected static final String ARG_PARITY_LAYOUT = "ParityLayout";
	protected static final String ARG_STRIPE_DEPTHS = "StripeDepths";
	protected static final String ARG_STRIPE_LENGTHS = "StripeLengths";
	private static final String ARG_SETTING_TYPE = "SettingType";
	private static final String ARG_NEW_SETTING = "NewSetting";

	/**
	 * Extrinsic method names, compared case-insensitively in invokeMethod.
	 */
	private static final String MTH_CREATESETTING = "CreateSetting";
	private static final String MTH_GETSUPPORTEDSTRIPELENGTHS = "GetSupportedStripeLengths";
	private static final String MTH_GETSUPPORTEDSTRIPEDEPTHS = "GetSupportedStripeDepths";
	private static final String MTH_GETSUPPORTEDSTRIPEDEPTHRANGE = "GetSupportedStripeDepthRange";
	private static final String MTH_GETSUPPORTEDSTRIPELENGTHRANGE = "GetSupportedStripeLengthRange";
	private static final String MTH_GETSUPPORTEDPARITYLAYOUTS = "GetSupportedParityLayouts";

	/**
	 * Enumerates capabilities for every managed device, or for the single device and array group
	 * an association asks for. Any failure is stored on iter and iter is closed before the
	 * exception is rethrown, with non-WBEM throwables wrapped as CIM_ERR_FAILED. If iter is still
	 * open at the end, done() marks it complete.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName", "InstanceID"});
			// -1 means no chassis or array-group filter; both are set only when the caller
			// supplies an expected InstanceID.
			int chassis = -1;
			int ag = -1;

			if (null != expectedValues) {
				// Non-null expectedValues signals an association call, which must resolve to
				// exactly one device; zero or several devices raise an error.
				if (1 != devices.size()) {
					throw new WBEMException("CIM_StorageCapabilities appears to have been called by an association but it could not determine which managed device to use: " + expectedValues);
				}
				String expVal = (String) expectedValues.get("InstanceID");
				if (null != expVal) {
					// The first parsed number becomes the chassis filter and the second the
					// array-group filter, so ints {1, 5} restrict output to chassis 1, array group
					// 5.
					Integer[] ints = ProviderLibs.getInstanceIDInts(expVal);
					chassis = ints[0];
					ag = ints[1];
				}
			}

			// One wrapper around iter is shared by every device's callback, so results from all
			// devices land in the same iterator.
			PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for (RMIObjectMapping device : devices) {
				CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler(deviceIter, isObjectPath, refInfo, op, propertyList, ag, device.getStorageSystemName());
				// The chassis and array-group filters are passed on, and the callback also checks
				// the array group itself before writing anything.
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, false, chassis, -1, -1, ag);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * Callback that turns each delivered array group into a capabilities object and writes it to
	 * the shared iterator. Its returnItem result tells the caller whether to keep delivering:
	 * false once the wanted group has been written or once the iterator is closed.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {

		/**
		 * -1 accepts every array group; any other value limits output to that one group.
		 */
		private int mArrayGroup = -1;
		private final String mSystemName;

		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, int ag,
				String systemName) {
			super(iter, isObjectPath, refInfo, op, propertyList);
			mArrayGroup = ag;
			mSystemName = systemName;
		}

		@Override
		public boolean returnItem(E item) {
			boolean ret = true;

			// A closed iterator, such as after an earlier failure, ends delivery by returning
			// false without writing.
			if (!mIter.isClosed()) {
				try {
					ChassisArrayGroup cag = item;

					// when filtering on one array group, stop once it has been found
					if (-1 != mArrayGroup) {
						if (cag.getArrayGroup() != mArrayGroup) {
							ret = true;
						} else {
							ret = false;
						}
					}
					// Output happens for every item when unfiltered, and only for the matching
					// item when filtered. For example, with mArrayGroup 5, groups 3 and 4 are
					// skipped with true, and group 5 is written and returns false.
					if ((-1 == mArrayGroup) || ((mArrayGroup != -1) && (false == ret))) {
						StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(cag, mSystemName);
						// A reference request takes precedence; otherwise mIsObjectPath chooses
						// between a bare path and a property-filtered instance.
						if (null != mRefInfo) {
							mRefInfo.addReference(mIter, generateObjectPath(mOP, storageCapabilitiesIMPL));
						} else if (mIsObjectPath) {
							mIter.add(generateObjectPath(mOP, storageCapabilitiesIMPL));
						} else {
							mIter.add(generateInstance(mOP, mPropertyList, storageCapabilitiesIMPL));
						}
					}
				} catch (Throwable thrown) {
					// A failure is recorded on the iterator and closes it, so later items take the
					// closed branch; the return value stays whatever the filter step set.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	// Extrinsics
	///////////////////////////////////////////////////////////////////////////

	protected Object extrinsic_CreateSetting(CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs, CIMObjectPath op) throws WBEMException {
		// Status starts at 0 and is replaced only on failure: 5 for a missing argument or a
		// setting type other than 2 or 3, and 2 when creating the setting throws a WBEMException.
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

		try {
			// Exactly one input argument, named SettingType in any letter case, is accepted; extra
			// arguments make the call count as missing the parameter.
			if ((inArgs != null) && (inArgs.length == 1) && inArgs[0].getName().equalsIgnoreCase(ARG_SETTING_TYPE)) {
				UnsignedInteger16 goal = (UnsignedInteger16) inArgs[0].getValue();

				if ((goal.intValue() != 2) && (goal.intValue() != 3)) {
					// only setting types 2 and 3 are accepted
					mLogger.log(Level.WARNING, "SettingType value not allowed: " + goal.toString());
					ret = ProviderConstants.UINT32_FIVE;
				} else {
					GeneratedStorageSettingsIMPL setting = GeneratedStorageSettingsIMPL.createSetting(op, goal.intValue());
					CIMObjectPath newSetting = getStorageSettingOP(op, setting);

					// The output is a reference typed by the new path's class name, which
					// getStorageSettingOP picks from the target's object name.
					outArgs[0] = new CIMArgument(ARG_NEW_SETTING, new CIMDataType(newSetting.getObjectName()), newSetting);
				}
			} else {
				mLogger.log(Level.WARNING, "Paramater missing: " + ARG_SETTING_TYPE);
				ret = ProviderConstants.UINT32_FIVE;
			}
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Exception while invoking " + MTH_CREATESETTING + ": " + we.toString(), we);
			ret = ProviderConstants.UINT32_TWO;
		}

		return ret;
	}

	/**
	 * Parity layouts and stripe lengths share one helper, selected by the flag.
	 */
	protected Object extrinsic_GetSupportedParityLayouts(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException {
		final boolean doParity = true;
		return GetSupportedParityLengthsHelper(op, outArgs, doParity);
	}

	/**
	 * Depth and length ranges share one helper; the flag only changes the returned status.
	 */
	protected Object extrinsic_GetSupportedStripeDepthRange(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException {
		final boolean doDepth = true;
		return GetSupportedStripeXXXRange(op, outArgs, doDepth);
	}

	protected Object extrinsic_GetSupportedStripeDepths(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException {
		// no stripe depths are reported, so return an empty list
		outArgs[0] = new CIMArgument(ARG_STRIPE_DEPTHS, CIMDataType.UINT64_ARRAY_T, new UnsignedInteger64[] {});
		// This method always returns status 0.
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		return ret;
	}

	protected UnsignedInteger32 extrinsic_GetSupportedStripeLengthRange(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException {
		final boolean doDepth = false;
		return GetSupportedStripeXXXRange(op, outArgs, doDepth);
	}

	protected Object extrinsic_GetSupportedStripeLengths(CIMObjectPath op, CIMArgument<?>[] outArgs) throws WBEMException {
		final boolean doParity = false;
		return GetSupportedParityLengthsHelper(op, outArgs, doParity);
	}

	/**
	 * Builds the full instance on the path from generateObjectPath, so the InstanceID key comes
	 * first. The capability values are read from the StorageCapabilitiesIMPL in o[0], and fixed
	 * one-element arrays fill the supported organizations, extent types and compression rates.
	 * Only the properties named in propList are kept.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];

		CIMProperty<?>[] keys = retOP.getKeys();
		UnsignedInteger16[] supportedDataOrg = new UnsignedInteger16[] { ProviderConstants.UINT16_TWO };

		// The same text fills ElementName, Caption and Description; for example, chassis 1 and
		// array group 5 give StorageCapabilities.1.5.
		String caption = "StorageCapabilities." + storageCapabilitiesIMPL.getChassis() + "." + storageCapabilitiesIMPL.getArrayGroup();

		// NoSinglePointOfFailure and NoSinglePointOfFailureDefault both read the same getter.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getElementType(), false),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, storageCapabilitiesIMPL.isNoSinglePointOfFailure(), false),
				new CIMProperty<Boolean>("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, storageCapabilitiesIMPL.isNoSinglePointOfFailure(), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMax(), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMin(), false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedun(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMax(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMin(), false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedun(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservationMax(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservationMin(), false),
				new CIMProperty<UnsignedInteger16>("DeltaReservationDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDeltaReservation(), false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getExtentStripLength(), false),
				new CIMProperty<UnsignedInteger16>("ParityLayoutDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getParityLayout(), false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, caption, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T, supportedDataOrg, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
				new CIMProperty<UnsignedInteger16[]>("SupportedCompressionRates", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_FIVE }, false),
		};

		CIMInstance retInst = new CIMInstance(retOP, props);

		return retInst.filterProperties(propList);
	}

	/**
	 * Builds the key-only path for the StorageCapabilitiesIMPL in o[0], after validateVARArgs
	 * checks the arguments against that one expected class. The system name comes from the device
	 * found by the object's serial number, not from the IMPL. The InstanceID is
	 * systemName.chassis.arrayGroup, so system SYS1 with chassis 1 and array group 5 gives
	 * SYS1.1.5. Scheme, host, port, namespace and schema name are copied from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
		ProviderLibs.validateVARArgs(new Class[] { StorageCapabilitiesIMPL.class }, o, "HITACHI_StorageCapabilities");
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(storageCapabilitiesIMPL.getSerialNumber());
		StringBuffer instID = new StringBuffer(device.getStorageSystemName());
		instID.append(".");
		instID.append(String.valueOf(storageCapabilitiesIMPL.getChassis()));
		instID.append(".");
		instID.append(String.valueOf(storageCapabilitiesIMPL.getArrayGroup()));

		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID.toString(), true)
		};

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageCapabilities", keys, op.getXmlSchemaName());
	}

	/**
	 * Reverses generateObjectPath: it splits the InstanceID into a system name and a
	 * chassis/array-group part, and requires the system name to equal that of the device resolved
	 * from op. It then finds the array group and builds the instance. A missing key, a mismatched
	 * system name, a null part or an unknown array group all end in CIM_ERR_NOT_FOUND.
	 * WBEMExceptions inside the try pass through unchanged, and other throwables become
	 * CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			String instID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;

			if (null != instID) {
				String[] instanceIDParts = ProviderLibs.parseStorageCapabilitiesInstanceID(instID);
				String systemName = instanceIDParts[0];
				String chassisArrayID = instanceIDParts[1];

				if ((null != systemName) && (null != chassisArrayID) && systemName.equals(device.getStorageSystemName())) {

					ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, chassisArrayID);
					if (null != cag) {

						StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(cag, systemName);
						if (null != storageCapabilitiesIMPL) {
							return (CIMInstance) generateInstance(op, propertyList, storageCapabilitiesIMPL);
						}
					}
				}
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Reached whenever a lookup step above finds nothing.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Keys the new setting path by the setting's InstanceID and copies the connection parts of op,
	 * so the reference points at the same server and namespace as the target.
	 */
	protected CIMObjectPath getStorageSettingOP(CIMObjectPath op, GeneratedStorageSettingsIMPL setting) {
		String clzName = "HITACHI_GeneratedStorageSetting";
		String objName = op.getObjectName();
		// pick a more specific setting class from the object name
		if (objName.contains("ImportedPrimordial")) {
			clzName = "HITACHI_GeneratedStorageSettingOfImportedPrimordialPool";
		} else if (objName.contains("Primordial")) {
			clzName = "HITACHI_GeneratedStorageSettingOfPrimordialPool";
		} else if (objName.contains("ThinProvisioningPool")) {
			clzName = "HITACHI_GeneratedThinProvisioningPoolSetting";
		}
		CIMProperty<?>[] key = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, setting.getInstanceID(), true)
		};

		CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), clzName, key, op.getXmlSchemaName());

		return retOP;
	}

	protected Object GetSupportedParityLengthsHelper(CIMObjectPath op, CIMArgument<?>[] outArgs, boolean doParity) throws WBEMException {
		// Returns the parity layout or stripe length derived from the array group's RAID level
		UnsignedInteger16 value = null;
		UnsignedInteger32 ret = null;
		// With no array group for op, the fallback at the end reports parity [3] or empty stripe
		// lengths, both with status 0.
		ChassisArrayGroup cag = ProviderLibs.getCAGFromOp(op);

		if (null != cag) {
			// A group that fails the open-volume check returns 2 and leaves outArgs untouched,
			// because cag is cleared and ret is no longer null.
			if (cag.isContainedDNsOpenVolume() == false) {
				ret = ProviderConstants.UINT32_TWO; // failed
				cag = null;
			}
		}

		if (null != cag) {
			if (doParity) {
				// Groups for which isExternalVol or isFICONDMVol is true return 1 with an empty
				// array, since value stays null.
				if (cag.isExternalVol() || cag.isFICONDMVol()) {
					ret = ProviderConstants.UINT32_ONE;
				} else if (cag.isContainedDNsOpenVolume()) {
					// Groups for which isAouVol is true return 2 with an empty array.
					if (cag.isAouVol()) {
						ret = ProviderConstants.UINT32_TWO; // failed
					} else {
						String rl = cag.getRaidLevel();
						value = ProviderLibs.getParityLayout(rl);
						// A layout of 2 from the RAID level is reported as 3; any other non-null
						// value passes through, and null gives an empty array.
						if ((null != value) && (value.intValue() == 2)) {
							value = ProviderConstants.UINT16_THREE;
						}
						ret = ProviderConstants.UINT32_ZED;
					}
				} else {
					ret = ProviderConstants.UINT32_TWO;
				}

			} else {
				String rl = cag.getRaidLevel();
				// Stripe lengths are always reported as one value with status 0.
				int length = ProviderLibs.getExtentStripeLen(rl);
				value = new UnsignedInteger16(length);

				ret = ProviderConstants.UINT32_ZED;
			}

			outArgs[0] = new CIMArgument(doParity ? ARG_PARITY_LAYOUT : ARG_STRIPE_LENGTHS, CIMDataType.UINT16_ARRAY_T, (null == value) ? new UnsignedInteger16[] {}
			: new UnsignedInteger16[] { value });
		} else if (null == ret) {
			if (doParity) {
				outArgs[0] = new CIMArgument(ARG_PARITY_LAYOUT, CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE });
				ret = ProviderConstants.UINT32_ZED;
			} else {
				outArgs[0] = new CIMArgument(ARG_STRIPE_LENGTHS, CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {});
				ret = ProviderConstants.UINT32_ZED;
			}
		}

		return ret;
	}

	/**
	 * Reports zeros for all three outputs on both depth and length calls, returning status 2 for
	 * depth and 3 for length. outArgs must have at least three slots.
	 */
	protected UnsignedInteger32 GetSupportedStripeXXXRange(CIMObjectPath op, CIMArgument<?>[] outArgs, boolean doDepth) throws WBEMException {
		outArgs[0] = new CIMArgument("MinimumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		outArgs[1] = new CIMArgument("MaximumStripeDepth", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);
		outArgs[2] = new CIMArgument("StripeDepthDivisor", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED);

		UnsignedInteger32 ret;
		if (doDepth) {
			ret = ProviderConstants.UINT32_TWO;
		} else {
			ret = ProviderConstants.UINT32_THREE;
		}

		return ret;
	}

	/**
	 * Dispatches an extrinsic by case-insensitive name and returns the handler's status; an
	 * unknown name raises CIM_ERR_METHOD_NOT_FOUND. Each handler writes into outArgs by index, so
	 * the caller must supply an array large enough for that method.
	 */
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
		Object ret = null;

		if (methodName.equalsIgnoreCase(MTH_CREATESETTING)) {
			ret = extrinsic_CreateSetting(inArgs, outArgs, op);
		} else if (methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPELENGTHRANGE)) {
			ret = extrinsic_GetSupportedStripeLengthRange(op, outArgs);
		} else if (methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPEDEPTHS)) {
			ret = extrinsic_GetSupportedStripeDepths(op, outArgs);
		} else if (methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPEDEPTHRANGE)) {
			ret = extrinsic_GetSupportedStripeDepthRange(op, outArgs);
		} else if (methodName.equalsIgnoreCase(MTH_GETSUPPORTEDSTRIPELENGTHS)) {
			ret = extrinsic_GetSupportedStripeLengths(op, outArgs);
		} else if (methodName.equalsIgnoreCase(MTH_GETSUPPORTEDPARITYLAYOUTS)) {
			ret = extrinsic_GetSupportedParityLayouts(op, outArgs);
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName + " is not known");
		}

		return ret;
	}
}
