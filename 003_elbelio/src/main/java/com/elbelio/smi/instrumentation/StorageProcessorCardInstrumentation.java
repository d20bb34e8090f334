/*
 * Builds CIM storage processor card instances from the channel adapter records (CHAInfo) of each
 * managed array. enumerate collects every adapter of each selected device and hands it to
 * Instances.add. getInstance takes the controller ID from the end of the Tag key and looks up that
 * single adapter. Both go through generateObjectPath and generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_StorageProcessorCard: the channel adapters (CHAs) of the managed
 * arrays, keyed by Tag "storage system name.controller ID".
 */
public class StorageProcessorCardInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_StorageProcessorCard";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Devices are narrowed by the Tag key and the expected values.
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Tag", expectedValues)) {
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				// Collects the device's adapters into callback. An empty list adds nothing for
				// this device.
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
				for (CHAInfo cha : callback.getReturnValue()) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, cha);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		CHAInfo cha = (CHAInfo) o[0];
		// ElementName and Name both carry the adapter's display name.
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, cha.getDisplayName(), false), new CIMProperty<String>("Name", CIMDataType.STRING_T, cha
				.getDisplayName(), false));
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { CHAInfo.class }, o, CLASS_NAME);
		CHAInfo cha = (CHAInfo) o[0];
		// Tag is the storage system name, a dot, then the controller ID. Example: system "SYS" and
		// controller 3 give "SYS.3".
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "Tag", RMIObjectMapping.getRMIObjectMapping(
				cha.getSerialNumber()).getStorageSystemName() + "." + cha.getCtrID());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		return Instances.get(op, () -> {
			// A null result means the Tag has nothing to look up, and the supplier returns null.
			String ctrID = Instances.keyEnd(device, op, "Tag");
			if (null != ctrID) {
				// A non-numeric controller ID makes parseInt throw NumberFormatException.
				CHAInfo cha = CHAInfo.find(Integer.parseInt(ctrID), device.getRMIObject());
				if (null != cha) {
					return generateInstance(op, propertyList, cha);
				}
			}
			return null;
		});
	}
}
