/*
 * Builds CIM storage-volume instances, object paths and volume names from cached LDEV data, and
 * sends instance-creation, deletion and modification events when the cache changes. enumerate,
 * getInstance and modifyInstance resolve the managed device from the request and look up
 * DeviceNumber objects. Each match goes through generateInstance, which combines
 * generateObjectPath's four keys with the property set from getProperties. processIndicationFilter
 * turns the listen flags on or off and registers this object and the one shared nickname listener
 * with CacheUpdater whenever overall listening starts or stops. Those callbacks then rebuild
 * instances the same way before delivering events through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VirtualLDEV;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class StorageVolumeInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
	/**
	 * Created lazily by getNicknameListener and shared by every instance, so registration and
	 * unregistration pass the same listener object to CacheUpdater.
	 */
	private static NicknameChanged nickNameListener = null;

	protected static final UnsignedInteger8 deltaReservation = ProviderConstants.UINT8_100; // Percent
	private static final UnsignedInteger16 enabledDefault = ProviderConstants.UINT16_TWO; // Enabled
	private static final UnsignedInteger16 enabledState = ProviderConstants.UINT16_FIVE; // Not Applicable
	/**
	 * Shared single-element arrays placed directly into every generated instance's ExtentStatus
	 * and OperationalStatus properties.
	 */
	protected static final UnsignedInteger16[] extentStatus = { ProviderConstants.UINT16_SIX };
	protected static final UnsignedInteger16[] opStatus = { ProviderConstants.UINT16_TWO }; // OK
	private static final Boolean primordial = new Boolean(false);
	private static final UnsignedInteger16 requestedState = new UnsignedInteger16(12);
	private static final Boolean sequentialAccess = new Boolean(false);
	private static final String[] statusDescs = { ProviderConstants
			.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) };

	/**
	 * Usage 2 or 32768 gives only "SNIA:Allocated"; every other usage value, including 1 and
	 * 32769, gives "SNIA:Reserved" followed by "SNIA:Allocated".
	 */
	protected static String[] getExtentDiscriminator(UnsignedInteger16 usageVal)
	{
		String[] extentDiscriminator;
		if (usageVal.compareTo(ProviderConstants.UINT16_TWO) == 0
				|| usageVal.compareTo(ProviderConstants.UINT16_32768) == 0) {
			extentDiscriminator = new String[] { "SNIA:Allocated" };
		}
		else if (usageVal.compareTo(ProviderConstants.UINT16_32769) == 0) {
			extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated" };
		}
		else if (usageVal.compareTo(ProviderConstants.UINT16_ONE) == 0) {
			extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated" };
		}
		else {
			extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated" };
		}
		return extentDiscriminator;
	}

	/**
	 * Returns null when isHitachi is true, since that layout does not use the suffix. Otherwise
	 * the encoded CU/LDEV value is zero-padded to five digits and cut to its last five, so 7
	 * becomes "00007" and 123456 becomes "23456".
	 */
	private static String getCuLdevSuffix(boolean isHitachi, short cu, short ldev)
	{
		String t = null;
		if (!isHitachi) {
			int encoded = ProviderLibs.encodeCULDEVNumber(cu, ldev);
			t = String.format("%05d", encoded);
			t = trimFromLeft(t, 5);
		}
		return t;
	}

	/**
	 * Appends the name used outside the two host modes handled by getVMSTru64Name. The switch
	 * picks a model-specific middle part and, when isHitachi is false, a serial suffix. An unknown
	 * model throws before anything is appended to ret.
	 */
	private static void getR50Name(StringBuilder ret, RMIObjectMapping device, int serial, short dkc, short cu,
			short ldev, String model) throws WBEMException
	{
		boolean isHitachi = device.isHitachiSystem();
		String cuLdevSuffix = getCuLdevSuffix(isHitachi, cu, ldev);
		String r50;
		String serialSuffix;
		switch (model) {
		case "HM800 (S Model)":
		case "HM800 (M Model)":
		case "HM800 (H Model)":
		case "HM800":
			if (isHitachi) {
				r50 = " 504";
				serialSuffix = null;
			}
			else {
				mLogger.severe("HM800 marked as non-Hitachi system.");
				r50 = "003";
				String t = String.format("%05d", serial);
				serialSuffix = trimFromLeft(t, 5);
			}
			break;
		case "Raid800":
			if (isHitachi) {
				r50 = " 503";
				serialSuffix = null;
			}
			else {
				r50 = "003";
				String t = String.format("%05d", serial);
				serialSuffix = trimFromLeft(t, 5);
			}
			break;
		case "HM700":
			if (isHitachi) {
				r50 = " 502";
				serialSuffix = null;
			}
			else {
				r50 = "003";
				String t = String.format("%05d", serial);
				serialSuffix = trimFromLeft(t, 5);
			}
			break;
		case "Raid700":
		case "Raid600":
			if (isHitachi) {
				// The DKC only chooses the lead character: dkc 0 gives " R50" and any other value
				// gives "1R50".
				r50 = String.format("%sR%s", (0 == dkc) ? " " : "1", "50");
				serialSuffix = null;
			}
			else {
				// When the flag is false, the DKC is written as three decimal digits after a
				// space, so dkc 2 gives " 002".
				r50 = String.format(" %03d", dkc);
				String t = String.format("%05d", serial);
				serialSuffix = trimFromLeft(t, 5);
			}
			break;
		case "Raid500":
			if (isHitachi) {
				r50 = " R50";
				serialSuffix = null;
			}
			else {
				r50 = " ";
				String t = String.format("%08d", serial);
				serialSuffix = trimFromLeft(t, 8);
			}
			break;
		case "UNKNOWN":
		default:
			throw new WBEMException("Unable to generate volume name for model " + model);
		}
		// When isHitachi is true, the name is the fixed text, the model part, the serial as five
		// hex digits, and then CU and LDEV as two hex digits each. For example, serial 10, cu 1
		// and ldev 42 add "0000A", "01" and "2A".
		if (isHitachi) {
			ret.append("HITACHI").append(r50);
			try {
				// trimFromLeft keeps only the last five hex digits, so a serial of 0x123456 adds
				// "23456".
				String t = String.format("%05X", serial);
				ret.append(trimFromLeft(t, 5));
			}
			catch (NumberFormatException e) {
				mLogger.log(Level.SEVERE, "Unable to get serial number, using 0's", e);
				ret.append(String.format("%05X", 0));
			}
			// The two-character trim matters for negative shorts: Formatter writes a negative
			// Short as four unsigned hex digits, so cu -1 becomes "FFFF" and then "FF".
			String t = String.format("%02X", cu);
			ret.append(trimFromLeft(t, 2));
			t = String.format("%02X", ldev);
			ret.append(trimFromLeft(t, 2));
		}
		else {
			// When the flag is false: "R500", a space, the model part, the serial suffix, '0', the
			// CU/LDEV suffix and a closing space. Raid600 with dkc 2 and serial 123456 gives "R500
			// 00223456" + "0" + suffix + " ".
			ret.append("R500").append(' ').append(r50).append(serialSuffix).append('0').append(cuLdevSuffix).append(' ');
		}
	}

	/**
	 * Uses the virtual LDEV's serial, model and DKC/CU/LDEV when vDN exists, and the physical
	 * DeviceNumber otherwise. The host mode of the volume's first LUN port then chooses between
	 * the two naming layouts. Without a matching device mapping it throws CIM_ERR_FAILED.
	 */
	protected static String getStorageVolumeName(DeviceNumber dn, VirtualLDEV vDN) throws WBEMException
	{
		int serial;
		String model;
		short dkc;
		short cu;
		short ldev;
		// There may not be a vDN
		if (null == vDN) {
			// No vDN, use DN info
			serial = Integer.parseInt(dn.getSerialNumber());
			// Without virtual info the model is fixed to "HM800", so the HM800 branches of both
			// naming methods apply.
			model = "HM800";
			dkc = (short) dn.getLdkc();
			cu = (short) dn.getCu();
			ldev = dn.getLdev();
		}
		else {
			// vDN exists, use the vDN info
			Long serNum = vDN.getvSerialNum();
			serial = serNum.intValue();
			BaseDeviceNumber bdn = vDN.getVirtLDEVInfo();
			short[] vals = BaseDeviceNumber.getDevIdStringValues(bdn.getDNAsString());
			dkc = (short) vals[0];
			ldev = bdn.getLdev();
			cu = bdn.getCu();
			model = vDN.getVModelName();
		}
		// Volumes with flag 1 return early as "<cu>+<device id>", for example "3+00:03:1A". No
		// device mapping or host-mode lookup is needed in that case.
		if (1 == dn.getVolumeFlag()) {
			String dnAsString = (null == vDN) ? dn.getDNAsString() : vDN.getVirtLDEVInfo().getDNAsString();
			return String.valueOf(cu) + "+" + dnAsString;
		}
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		if (null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Could not get RMIMapping for device with serial number: " + dn.getSerialNumber());
		}
		// -1 stands for "no host mode", which always leads to getR50Name; it is kept when there is
		// no LUN port or the lookup fails.
		short hostMode = -1;
		// Only the first returned port/host-group record is used, and any error during the lookup
		// is logged rather than failing the name.
		if (-1 != dn.getFirstLUNPort()) {
			try {
				CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
				PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null,
						Short.toString(dn.getFirstLUNPort()), null, null, false, null, true);
				List<PortandHostGroupInfo> phgis = callback.getReturnValue();
				callback = null;
				if ((null != phgis) && (1 <= phgis.size())) {
					PortandHostGroupInfo phgi = phgis.get(0);
					hostMode = phgi.getHostMode().shortValue();
				}
			}
			catch (Throwable we) {
				mLogger.log(Level.SEVERE, "Exception occurred getting hostMode for DeviceNumber: " + dn
						+ " using default for Host Mode", we);
				hostMode = -1;
			}
		}
		StringBuilder ret = new StringBuilder();
		// Host modes 5 and 7 get the getVMSTru64Name layout; every other value, including -1, uses
		// getR50Name.
		if ((5 == hostMode) || (7 == hostMode)) {
			getVMSTru64Name(ret, device, serial, dkc, cu, ldev, hostMode, model);
		}
		else {
			getR50Name(ret, device, serial, dkc, cu, ldev, model);
		}
		return ret.toString();
	}

	/**
	 * Builds a hex identifier in a fixed order: prefix with digit u, model digit, four-hex serial,
	 * model tail, five-hex serial, "0000" only for host mode 5, then two hex digits each for CU
	 * and LDEV. An unknown model throws before ret is touched.
	 */
	private static void getVMSTru64Name(StringBuilder ret, RMIObjectMapping device, int serial, short dkc, short cu,
			short ldev, short hostMode, String model) throws WBEMException
	{
		// Formatting to width five and trimming returns the serial unchanged, so sn5 equals
		// serial.
		String sn5Str = String.format("%5d", serial);
		int sn5 = Integer.parseInt(sn5Str.trim());
		// u starts at 0 for serials from 1 to 65534 and at 1 otherwise; the HM800 and HM700 cases
		// add one more, so u ranges from 0 to 2.
		int u = ((1 <= sn5) && (sn5 < 65535)) ? 0 : 1;
		char betweenUandV;
		String volumeTail;
		// The three newest-model cases pick a fixed tail by host mode, while Raid700, Raid600 and
		// Raid500 ignore the mode and format the DKC as hex instead.
		switch (model) {
		case "HM800 (S Model)":
		case "HM800 (M Model)":
		case "HM800 (H Model)":
		case "HM800":
			betweenUandV = '2';
			u++;
			if (5 == hostMode) {
				volumeTail = "00504";
			}
			else {
				volumeTail = "00000900";
			}
			break;
		case "Raid800":
			betweenUandV = '7';
			if (5 == hostMode) {
				volumeTail = "00003";
			}
			else {
				volumeTail = "00000900";
			}
			break;
		case "HM700":
			betweenUandV = '3';
			u++;
			if (5 == hostMode) {
				volumeTail = "00502";
			}
			else {
				volumeTail = "00000900";
			}
			break;
		case "Raid700":
			betweenUandV = '6';
			volumeTail = String.format("%02X", dkc);
			break;
		case "Raid600":
			betweenUandV = '5';
			volumeTail = String.format("%02X", dkc);
			break;
		case "Raid500":
			betweenUandV = '4';
			volumeTail = String.format("00%02X", dkc);
			break;
		case "UNKNOWN":
		default:
			throw new WBEMException("Unable to generate VMS volume name for model " + model);
		}
		// Example with Raid700, serial 4660, dkc 0, host mode 7, cu 1 and ldev 2: u is 0, so the
		// result is "60060E80" "0" "6" "1234" "00" "01234" "01" "02".
		String VMS_TRU64 = String.format("60060E80%1d", u);
		ret.append(VMS_TRU64);
		ret.append(betweenUandV);
		// Unlike the later fields, this one is not trimmed, so serials of 65536 or more write more
		// than four hex digits here.
		String t = String.format("%04X", serial);
		ret.append(t);
		ret.append(volumeTail);
		t = String.format("%05X", serial);
		ret.append(trimFromLeft(t, 5));
		// The extra zeros appear only for host mode 5, so mode 5 and mode 7 names differ in length
		// for the same volume.
		if (5 == hostMode) {
			ret.append("0000");
		}
		t = String.format("%02X", cu);
		ret.append(trimFromLeft(t, 2));
		t = String.format("%02X", ldev);
		ret.append(trimFromLeft(t, 2));
	}

	/**
	 * Keeps the last maxChars characters and never pads, so "123456" with 5 gives "23456" and "12"
	 * with 5 stays "12".
	 */
	private static String trimFromLeft(String origStr, int maxChars)
	{
		String ret = origStr;
		if (ret.length() > maxChars) {
			ret = ret.substring(ret.length() - maxChars);
		}
		return ret;
	}

	/**
	 * Runs as the LDEV cache callback once registered. It builds the full new instance from the
	 * added object and delivers a creation event; any failure is only logged, so the cache updater
	 * never sees an exception.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		if (isListening()) {
			try {
				// A path with only namespace, host and class name is enough, because
				// generateObjectPath copies these parts and adds the keys itself.
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_StorageVolume", null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_StorageVolume added indication instance", t);
			}
		}
	}

	/**
	 * Same flow as the add callback, but wraps the instance in a deletion event. The instance is
	 * built from the cached object itself, so a device mapping must still exist for its serial.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_StorageVolume", null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, null, pObj);
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_StorageVolume deleted indication instance", t);
			}
		}
	}

	/**
	 * The cached object gives the previous instance and a fresh DeviceNumber.find gives the
	 * current one, and both go into one modification event. pObj must be a DeviceNumber; anything
	 * else fails the cast and is logged like any other error.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		if (isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_StorageVolume", null,
						"http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance prevInstance = generateInstance(op, null, pObj);
				// Re-generate the DN from the device as things could have changed
				DeviceNumber dn = (DeviceNumber) pObj;
				String serialNumber = dn.getSerialNumber();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
				if (null == device) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Could not get RMIMapping for device with serial number: " + serialNumber);
				}
				// If the volume can no longer be found, nothing is delivered and only a log entry
				// remains.
				DeviceNumber newInst = DeviceNumber.find(dn.getDNAsString(), device.getRMIObject());
				if (newInst != null) {
					CIMInstance sourceInstance = generateInstance(op, null, newInst);
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				}
				else {
					mLogger.severe("Unable to find a volume that with Device ID: " + dn.getDNAsString());
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
			}
		}
	}

	/**
	 * Streams matching volumes into iter through a StorageVolumeCallbackHandler per managed
	 * device. expectedValues carries association constraints (SystemName, InstanceID, DeviceID,
	 * PoolID, Usage, fb4, pg) that narrow the lookup. On error the iterator gets the exception and
	 * is closed before rethrowing; otherwise it is marked done in the finally block.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues,
				new String[] { "SystemName", "InstanceID" });
		try {
			String expSysName = null;
			String expInstID = null;
			String refInstID = null;
			String expDeviceID = null;
			String expPoolID = null;
			UnsignedInteger16 expUsage = null;
			Integer fb4Value = null;
			Integer pgValue = null;
			// Association calls must resolve to exactly one device. With zero or several, the
			// iterator is finished empty instead of failing, and this also means the loop below
			// runs once in that case.
			if (null != expectedValues) {
				if (1 != devices.size()) {
					mLogger.log(Level.SEVERE,
							"{0} called with parameters for an association call, no device info"
									+ "available. expValues: {1}, devices found: {2}",
							new Object[] { "HITACHI_StorageVolume", expectedValues, devices.size() });
					if (null != iter) {
						iter.done();
					}
					return;
				}
				expSysName = (String) expectedValues.get("SystemName");
				expInstID = (String) expectedValues.get("InstanceID");
				refInstID = (String) expectedValues.get("HITACHI_StorageVolume");
				expDeviceID = (String) expectedValues.get("DeviceID");
				expPoolID = (String) expectedValues.get("PoolID");
				expUsage = (UnsignedInteger16) expectedValues.get("Usage");
				fb4Value = (Integer) expectedValues.get("fb4");
				pgValue = (Integer) expectedValues.get("pg");
			}
			// One pass-through wrapper is shared by all devices so their results arrive in the
			// same client iterator.
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
			for (RMIObjectMapping device : devices) {
				RMIObjectCache rmiObj = device.getRMIObject();
				String systemName = device.getStorageSystemName();
				// System names match case-insensitively; devices that differ are skipped silently.
				if (null != expSysName && !expSysName.equalsIgnoreCase(systemName)) {
					continue;
				}
				ChassisArrayGroup cag = null;
				// An InstanceID is parsed into chassis and array-group numbers, and a missing
				// group aborts the enumeration with CIM_ERR_FAILED instead of returning nothing.
				if (null != expInstID) {
					Integer[] ret = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
					cag = ChassisArrayGroup.find(rmiObj, null, ret[0], ret[1], isObjectPath);
					if (null == cag) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED,
								"unable to locate required array group: " + expInstID);
					}
				}
				else if (null != refInstID) {
					// Keeps only the text after the last dot, so "StorageVolume:sys.00:01:02"
					// becomes "00:01:02"; with no dot the whole string is kept. This is
					// reassigned, which works because this branch only runs with expectedValues
					// set, where the loop runs once.
					int dnIdx = refInstID.lastIndexOf(".");
					refInstID = refInstID.substring(dnIdx + 1);
				}
				// The handler receives the DeviceID, InstanceID and Usage filters and the array
				// group, so filtering by those happens per volume inside it.
				StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler<DeviceNumber>(
						deviceIter, isObjectPath, refInfo, op, propertyList, expDeviceID, expInstID, expUsage, cag,
						VolumeTypeEnum.ALL, this);
				// Three lookups: by thin pool when PoolID is given, by fb4 (and pg, or -1 when
				// absent) when fb4 is given, and otherwise all devices, optionally restricted to
				// refInstID.
				if (null == expPoolID) {
					if (fb4Value != null) {
						DeviceNumber.getDNs(rmiObj, callback, isObjectPath, true, null, fb4Value.intValue(),
								(pgValue == null) ? -1 : pgValue.intValue(), -1);
					}
					else {
						// Passes true when properties are needed, that is when propertyList is
						// null or non-empty; an empty list asks only for names.
						DeviceNumber.getDNs(rmiObj, callback, isObjectPath,
								(null == propertyList) || (propertyList.length > 0), refInstID, true);
					}
				}
				else {
					// PoolID must parse as a short, otherwise the NumberFormatException is wrapped
					// as CIM_ERR_FAILED below. Only AOU or QS volumes of that pool are returned.
					short thinPoolID = Short.parseShort(expPoolID);
					DeviceNumber.getDNs(rmiObj, callback, thinPoolID, true, VolumeTypeEnum.AOUVOL_OR_QSVVOL);
				}
			}
		}
		catch (WBEMException we) {
			// The exception is recorded on the iterator before it closes so a consumer reading
			// from it also sees the failure.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// Only an iterator still open is marked done, so the error paths, which already closed
			// it, are not finished twice.
			if ((null != iter) && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	/**
	 * args[0] must be a DeviceNumber. The key properties come from generateObjectPath and the rest
	 * from getProperties, and any non-key failure is reported as CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws WBEMException
	{
		CIMObjectPath dnOP = generateObjectPath(op, args);
		DeviceNumber devNum = (DeviceNumber) args[0];
		String serialNumber = devNum.getSerialNumber();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		if (null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Could not get RMIMapping for device with serial number: " + serialNumber);
		}
		try {
			CIMProperty<?>[] retProps = getProperties(propertyList, dnOP.getKeys(),devNum);
			CIMInstance ret = new CIMInstance(dnOP, retProps);
			// getProperties always builds the full set; filtering here trims it to propertyList.
			return ret.filterProperties(propertyList);
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Keys are CreationClassName, SystemCreationClassName, SystemName from the device mapping, and
	 * DeviceID from the device number string; scheme, host, port and namespace are copied from op.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException
	{
		// Checks that args holds a BaseDeviceNumber before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { BaseDeviceNumber.class }, args, "HITACHI_StorageVolume");
		BaseDeviceNumber deviceNum = (BaseDeviceNumber) args[0];

		CIMObjectPath ret = null;
		String systemName = RMIObjectMapping.getRMIObjectMapping(deviceNum.getSerialNumber()).getStorageSystemName();

		CIMProperty<?>[] keys = new CIMProperty[4];
		int cntr = 0;
		keys[cntr++] = new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageVolume",
				true);
		keys[cntr++] = new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
				"HITACHI_StorageSystem", true);
		keys[cntr++] = new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true);
		keys[cntr++] = new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceNum.getDNAsString(), true);

		ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StorageVolume", (CIMProperty[]) keys, "http://schemas.vendor.example/wbem/wsman/1/vsp");
		return ret;
	}

	/**
	 * Returns the instance only when DeviceID is present, both class-name keys match
	 * case-insensitively and the device number exists. Every other case falls through to
	 * CIM_ERR_NOT_FOUND; WBEMExceptions pass through unchanged and other errors become
	 * CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
			String ccName = null;
			if (null != op.getKey("CreationClassName")) {
				ccName = (String) op.getKey("CreationClassName").getValue();
			}
			String sccName = null;
			if (null != op.getKey("SystemCreationClassName")) {
				sccName = (String) op.getKey("SystemCreationClassName").getValue();
			}
			String deviceIDKeyVal = null;
			if (null != op.getKey("DeviceID")) {
				deviceIDKeyVal = (String) op.getKey("DeviceID").getValue();
			}
			if ((null != deviceIDKeyVal) && "HITACHI_StorageVolume".equalsIgnoreCase(ccName)
					&& "HITACHI_StorageSystem".equalsIgnoreCase(sccName)) {
				RMIObjectCache rmiObj = device.getRMIObject();
				DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, true, rmiObj);
				if (dn != null) {
					return generateInstance(op, propertyList, dn);
				}
			}
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Synchronized so concurrent filter changes create at most one listener. As an inner class it
	 * is bound to the instance that first created it.
	 */
	private synchronized NicknameChanged getNicknameListener()
	{
		if (nickNameListener == null) {
			nickNameListener = new NicknameChanged();
		}
		return nickNameListener;
	}
	
	/**
	 * Builds properties in a fixed order: the given keys first, then storage-extent,
	 * storage-volume and logical-device values, labels and names, the virtual-volume data and the
	 * compression fields. It throws CIM_ERR_FAILED when the serial has no device mapping.
	 */
	CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, DeviceNumber dn) throws WBEMException
	{
		String serialNumber = dn.getSerialNumber();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
		if (null == device) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Could not get RMIMapping for device with serial number: " + serialNumber);
		}

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		UnsignedInteger16 usage = dn.getUsageValue();

		// Keys go in first so the instance always carries them, even after filterProperties
		// removes other properties.
		ProviderLibs.addKeysToProperties(keys, props);

		// CIM_StorageExtent Properties
		props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, usage, false));
		props.add(new CIMProperty<Boolean>("IsComposite", CIMDataType.BOOLEAN_T, false, false));
		// A failure computing ConsistsOf is only logged as a warning, and the property is then
		// added with a null value.
		UnsignedInteger16 valConsistsOf = null;
		try {
			valConsistsOf = dn.getConsistsOf(null);
		}
		catch (Exception e) {
			mLogger.log(Level.WARNING, "Error getting data", e);
		}
		props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, valConsistsOf, false));
		props.add(new CIMProperty<UnsignedInteger64>("Consumed", CIMDataType.UINT64_T, new UnsignedInteger64(
				BigInteger.valueOf(dn.getSpaceConsumed())), false));
		props.add(new CIMProperty<UnsignedInteger16>("LDKCNumber", CIMDataType.UINT16_T, new UnsignedInteger16(dn
				.getLdkc()), false));
		// Both name-format properties depend on the volume flag, which also selects the short name
		// form in getStorageVolumeName.
		props.add(new CIMProperty<UnsignedInteger16>("NameFormat", CIMDataType.UINT16_T, ProviderLibs
				.getNameFormat(dn.getVolumeFlag()), false));
		props.add(new CIMProperty<UnsignedInteger16>("NameNamespace", CIMDataType.UINT16_T, ProviderLibs
				.getNameNameSpace(device, dn.getVolumeFlag()), false));
		props.add(new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, dn
				.getDataOrganization(), false));
		props.add(new CIMProperty<String>("OtherNameFormat", CIMDataType.STRING_T, ProviderLibs
				.getOtherNameFormat(dn), false));
		props.add(new CIMProperty<String>("OtherNameNamespace", CIMDataType.STRING_T, "VPD83Type3", false));
		// Purpose is "CommandDevice" only for command devices and null for all other volumes.
		String purpose = null;
		if (dn.isBLUPathCmdDev()) {
			purpose = "CommandDevice";
		}
		props.add(new CIMProperty<String>("Purpose", CIMDataType.STRING_T, purpose, false));

		// CIM_StorageVolume Properties
		props.add(new CIMProperty<String>("ErrorMethodology", CIMDataType.STRING_T, dn.getRaidLevel(), false));
		props.add(new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, dn.getBlockSize(), false));
		// NumberOfBlocks and ConsumableBlocks always carry the same value.
		props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(),
				false));
		props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(),
				false));

		// CIM_LogicalDevice properties
		ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());
		// Both redundancy flags are true for every RAID level except RAID0 and UNKNOWN.
		props.add(new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T,
				((raidLevel != ProviderConstants.RAID_Level.RAID0) && (raidLevel != ProviderConstants.RAID_Level.UNKNOWN)),
				false));
		props.add(new CIMProperty<Boolean>("SequentialAccess", CIMDataType.BOOLEAN_T, sequentialAccess, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("ExtentStatus", CIMDataType.UINT16_ARRAY_T, extentStatus, false));
		props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
				((raidLevel != ProviderConstants.RAID_Level.RAID0) && (raidLevel != ProviderConstants.RAID_Level.UNKNOWN)),
				false));
		UnsignedInteger16 valDataRedendancy = new UnsignedInteger16(ProviderLibs.getDataRedudancy(dn.getRaidLevel()));
		props.add(new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T, valDataRedendancy, false));
		UnsignedInteger16 valPackageRedundancy = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(dn
				.getRaidLevel()));
		props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T, valPackageRedundancy,
				false));
		props.add(new CIMProperty<UnsignedInteger8>("DeltaReservation", CIMDataType.UINT8_T, deltaReservation, false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, primordial, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, enabledState, false));
		props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, requestedState, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, enabledDefault, false));
		props
				.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, opStatus,
						false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, statusDescs, false));

		UnsignedInteger16 healthState = dn.getHealthState();
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, healthState, false));

		// Caption and Description become "StorageVolume:<system name>.<LDEV id>"; a system-name
		// failure that is not a WBEMException is wrapped as CIM_ERR_FAILED.
		StringBuilder poolID = new StringBuilder("StorageVolume:");
		try {
			poolID = poolID.append(device.getStorageSystemName());
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
		}
		poolID = poolID.append(".");
		poolID = poolID.append(dn.getLDEVIDString());
		String value = poolID.toString();
		String label = getVolumeLabel(dn);
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, value, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, value, false));
		// ElementName shows the nickname when one is set and non-empty, and the Caption text
		// otherwise.
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
				(null != label) && (0 != label.length()) ? label : value, false));
		props.add(new CIMProperty<String>("CUImage", CIMDataType.STRING_T, ProviderLibs.getCUImage(dn), false));
		props.add(new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, ProviderLibs.getSubSystemIDString(dn),
				false));
		props.add(new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, ProviderLibs.getEmulatedDevice(dn),
				false));
		props.add(new CIMProperty<Boolean>("CanDelete", CIMDataType.BOOLEAN_T, true, false));
		props.add(new CIMProperty<Boolean>("ThinlyProvisioned", CIMDataType.BOOLEAN_T, dn.isAOUVol(), false));
		props.add(new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, ProviderLibs
				.getExtentType(dn), false));
		// Label is never null: a missing nickname gives "".
		props.add(new CIMProperty<String>("Label", CIMDataType.STRING_T, (null == label) ? "" : label, false));

		// The discriminator follows the Usage value read from the device number at the start.
		String[] extentDiscriminator = getExtentDiscriminator(usage);
		props.add(new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, extentDiscriminator,
				false));

		props.add(new CIMProperty<UnsignedInteger16>("StorageTieringSelection", CIMDataType.UINT16_T,
				getStorageTieringSelection(dn), false));

		// Adds the virtual model, serial and address fields plus Name and the identifying info;
		// errors here propagate and fail the whole instance.
		getVirtualVolumeData(device, dn, props);

		RMIObjectCache rmiObj = device.getRMIObject();
		props.add(new CIMProperty<Boolean>("IsCompressed", CIMDataType.BOOLEAN_T, dn.isCompressed(rmiObj), false));

		// Both compression properties are always present with null values.
		props.add(new CIMProperty<UnsignedInteger16>("CompressionState", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty<UnsignedInteger16>("CompressionRate", CIMDataType.UINT16_T, null, false));

		return (CIMProperty<?>[]) props.toArray(new CIMProperty[props.size()]);
	}

	/**
	 * Returns 2 by default. Only for AOU volumes whose thin pool has bit 0x80 set in its
	 * tier-control info does it return 3. A missing pool or a lookup error is logged and the
	 * result stays 2.
	 */
	private UnsignedInteger16 getStorageTieringSelection(DeviceNumber dn)
	{
		UnsignedInteger16 ret = ProviderConstants.UINT16_TWO;
		// Non-AOU volumes skip the pool lookup entirely.
		if (dn.isAOUVol()) {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
			try {
				ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);
				if (null != tp) {
					if (0 != (tp.getTierControlInfo() & 0x80)) {
						ret = ProviderConstants.UINT16_THREE;
					}
				}
				else {
					mLogger.log(Level.WARNING,
							"Could not find ThinPool {0} (which should conatin DN {1}) , defaulting tiering relocation to '3'",
							new Object[] { dn.getThinPoolID(), dn.getDn() });
				}
			}
			catch (WBEMException e) {
				mLogger.log(Level.SEVERE,
						"Error finding ThinPool {0} (which should conatin DN {1}) , defaulting tiering relocation to '3'",
						new Object[] { dn.getThinPoolID(), dn.getDn() });
			}
		}
		return ret;
	}

	// ONLY called from getProperties() !!
	private void getVirtualVolumeData(RMIObjectMapping device, DeviceNumber dn, ArrayList<CIMProperty<?>> props)
			throws WBEMException
	{
		// A missing virtual LDEV is normal and leads to physical values below; lookup failures
		// propagate, with anything other than a WBEMException wrapped as CIM_ERR_FAILED.
		VirtualLDEV vDN;
		try {
			vDN = VirtualLDEV.find(device.getRMIObject(), dn.getDNAsString());
		}
		catch (Throwable e) {
			if (e instanceof WBEMException) {
				throw ((WBEMException) e);
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unexpected exception getting volume data for " + dn, null, e);
		}
		// Get the virtual info or not, there are different properties that we need anyway
		props.add(new CIMProperty<String>("VirtualModel", CIMDataType.STRING_T, (null == vDN) ? "HM800"
				: vDN.getVModelName(), false));
		props.add(new CIMProperty<String>("VirtualSN", CIMDataType.STRING_T,
				(null == vDN) ? dn.getSerialNumber() : Long.toString(vDN.getvSerialNum()), false));
		short[] vals = (null == vDN) ? (new short[] { (short) dn.getLdkc(), (short) dn.getCu(), dn.getLdev() })
				: BaseDeviceNumber.getDevIdStringValues(vDN.getVirtLDEVInfo().getDNAsString());
		props.add(new CIMProperty<UnsignedInteger16>("VirtualLDKC", CIMDataType.UINT16_T,
				new UnsignedInteger16(vals[0]), false));
		props.add(new CIMProperty<UnsignedInteger16>("VirtualCU", CIMDataType.UINT16_T, new UnsignedInteger16(vals[1]),
				false));
		props.add(new CIMProperty<UnsignedInteger16>("VirtualLDEV", CIMDataType.UINT16_T, new UnsignedInteger16(vals[2]),
				false));
		String volName = getStorageVolumeName(dn, vDN);
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, volName, false));
		props.add(new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, ProviderLibs
				.getOtherIdentifyingInfo(dn, vDN, volName), false));
		props.add(new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, ProviderLibs
				.getIdentifyingDescriptions(dn), false));
	}

	// Get Label which is the nickname. Return null if not set
	private String getVolumeLabel(DeviceNumber dn)
	{
		// Lookup errors are logged and give null, so a volume without a readable nickname still
		// produces an instance.
		String ret = null;
		try {
			LDevNickname nickName = LDevNickname.find(dn);
			if (null != nickName) {
				ret = nickName.getNickname();
			}
		}
		catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Error trying to get LDEV Label: " + e, e);
		}
		return ret;
	}
	
	/**
	 * Only ElementName can change. propertyList must hold exactly that name, and a null list is
	 * rejected too because propName is then null. An unresolvable device or a missing DeviceID key
	 * gives instance-not-found, while an unknown device number changes nothing.
	 */
	@Override
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException
	{
		RMIObjectMapping device;
		String strDevID = null;
		if (null != propertyList) {
			if (1 != propertyList.length) { // Modifying more than 1 property, not supported
				throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(),
						"Can only modify ElementName", WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
			}
		}
		// With the length check above, a non-null list here has exactly one element.
		String propName = (null == propertyList) ? null : propertyList[0];
		if (!"ElementName".equalsIgnoreCase(propName)) {
			throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(), "can not modify "
					+ propName, WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
		}
		// A device-lookup failure is logged and turned into a null device, so the caller gets
		// instance-not-found instead of the lookup error.
		try {
			CIMObjectPath curOp = modifiedInst.getObjectPath();
			// The managed device is resolved through the "SystemName" key. A lookup error is
			// logged and then reported as instance-not-found.
			device = ProviderLibs.getManagedDeviceFromObjectPath(curOp, "SystemName");
			strDevID = (String) curOp.getKeyValue("DeviceID");
		}
		catch (WBEMException we) {
			mLogger.log(Level.SEVERE, we.getMessage(), we);
			device = null;
		}

		if ((null == device) || (null == strDevID)) {
			throw WBEMOperationErrors.getInstanceNotFoundException(modifiedInst.getObjectPath(),
					WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
		}

		DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
		if (null != dn) {
			CIMInstance currentInst;
			try {
				// The current instance is built with the same propertyList, so it holds only
				// ElementName besides the keys.
				currentInst = generateInstance(modifiedInst.getObjectPath(), propertyList, dn);
			}
			catch (Throwable t) {
				if (t instanceof WBEMException) {
					throw (WBEMException) t;
				}
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating instance for modification",
						null, t);
			}
			// The caller's principal and host go along with the two job-association class names so
			// the rename can be tied to a job.
			ProviderLibs.modifyElementName(currentInst, modifiedInst, dn, mHandle
					.getProperty("javax.wbem.provider.Principal"), modifiedInst.getObjectPath().getHost(),
					"HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement");
		}
	}

	/**
	 * Maps each supported query string, compared case-insensitively, to one of the add, delete or
	 * modify listen flags; any other query changes nothing. Comparing overall listening before and
	 * after decides whether to register or unregister both cache callbacks, so each happens only
	 * on a real transition.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// Check to see if we were already listening, to see if registration is needed
		boolean oldListenState = isListening();
		// Setup and determine which indication method (add, delete, modify) we're listening for, set the apropos flag
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			}
			else {
				setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume".equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			}
			else {
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}
		else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}
		else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.CIM_StorageVolume::OperationalStatus <> PreviousInstance.CIM_StorageVolume::OperationalStatus"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}
		// Custom Queries Not in the CIM doc
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageVolume"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstMod(true);
			}
			else {
				setListen4InstMod(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageVolume"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstDel(true);
			}
			else {
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageVolume"
				.equalsIgnoreCase(query)) {
			if (startListening) {
				setListen4InstAdd(true);
			}
			else {
				setListen4InstAdd(false);
			}
		}
		// See if we moved from not-listen state to listen state. If so, time to register
		if (!oldListenState && isListening()) {
			// Two registrations: this object for LDEV changes and the shared nickname listener for
			// LDEV nickname changes.
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME, getNicknameListener(), null);

		}
		// See if we moved from listening to non-listening. If so, it is time to unregister
		else if (oldListenState && !isListening()) {
			// The same listener instance from getNicknameListener is passed so it matches the one
			// registered earlier.
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME, getNicknameListener(), null);
		}
	}

	/**
	 * Turns nickname-cache changes into volume modification events. Additions and deletions are
	 * ignored, so only a changed nickname produces an event.
	 */
	private class NicknameChanged implements CacheUpdateNotifier
	{
		@Override
		public <T extends Serializable> void cacheItemAdded(T pObj)
		{
			// Do Nothing
		}

		@Override
		public <T extends Serializable> void cacheItemDeleted(T pObj)
		{
			// Do Nothing
		}

		@Override
		public <T extends Serializable> void cacheItemModified(T pObj)
		{
			// Uses the enclosing instance's listen flags, so nickname events follow the same
			// filters as volume events.
			if (isListening()) {
				LDevNickname nick = (LDevNickname) pObj;
				try {
					DeviceNumber dn = getDNFromNickname(nick);
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
							ProviderLibs.getImplementationNamespace(), "HITACHI_StorageVolume", null,
							"http://schemas.vendor.example/wbem/wsman/1/vsp");
					// The new instance reflects the volume as it is now; the previous one copies
					// it with Label replaced by the nickname carried in the cache object.
					CIMInstance newInst = generateInstance(op, null, dn);
					CIMProperty<?>[] oldLabel = new CIMProperty[] { new CIMProperty<String>("Label",
							CIMDataType.STRING_T, nick.getNickname(), false) };
					CIMInstance prevInst = newInst.deriveInstance(oldLabel);
					if (newInst != null) {
						IndicationHelper helper = new IndicationHelper(mHandle);
						CIMInstance indication = helper.createInstModificationInstance(newInst, prevInst);
						mHandle.deliverEvent(indication, null);
					}
				}
				catch (Throwable t) {
					mLogger.log(Level.SEVERE,
							"Caught exception trying to generate a HITACHI_StorageVolume modified indication instance",
							t);
				}
			}
		}

		/**
		 * Returns null when no volume matches or the lookup throws, since both cases are only
		 * logged. A missing device mapping throws; that error, or a failure from a null result, is
		 * logged by the caller's catch and no event is sent.
		 */
		private DeviceNumber getDNFromNickname(LDevNickname nick) throws WBEMException
		{
			DeviceNumber dn = null;
			String serialNumber = nick.getSerialNumber();
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
			if (null == device) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Could not get RMIMapping for device with serial number: " + serialNumber);
			}
			try {
				dn = DeviceNumber.find(nick.getDeviceNumber(), device.getRMIObject());
				if (dn == null) {
					mLogger
							.severe("Unable to find a volume that with Device ID: " + nick.getDeviceNumber());
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
			}
			return dn;
		}
	}
}
