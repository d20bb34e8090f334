/*
 * Serves the association between a storage pool (Antecedent) and a volume view (Dependent) and
 * attaches the space the volume consumes. generateInstance builds the association path from the
 * two reference paths and adds AFSPSpaceConsumed, looked up through the device number named by the
 * volume view's SVDeviceID. The two search-property methods translate between the pool key
 * InstanceID and the volume view key SPInstanceID.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * <p>
 * The instances of the Scaleable provider's HITACHI_AllocatedFromStoragePoolView class.  This
 * class represents the association between a luns and a pool view.
 * </p>
 */

public class AllocatedFromStoragePoolViewInstrumentation extends BaseAssocInstrumentation {

	protected AllocatedFromStoragePoolViewInstrumentation() {
		super("HITACHI_AllocatedFromStoragePoolView", "HITACHI_StoragePool", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
			"HITACHI_VolumeView", "Dependent", 
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
	}
	
	
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectName, String[] propertyList, Object...o) throws Exception {

		// At least two references are required, and o[1] must be the volume view path; fewer
		// references fail with an IllegalArgumentException naming this class.
		if ( null == o || o.length < 2 ) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_AllocatedFromStoragePoolView");
		}

		CIMObjectPath opAssoc = generateObjectPath(objectName, o[0], o[1]);

		CIMProperty<?> key1 = (CIMProperty<?>) opAssoc.getKey(getReference1PropertyName());
		CIMProperty<?> key2 = (CIMProperty<?>) opAssoc.getKey(getReference2PropertyName());

		// The space consumed depends only on the volume view, so only o[1] is used for it.
		CIMProperty<UnsignedInteger64> scProp = getSpaceConsumedProperty((CIMObjectPath) o[1]);
		
		CIMProperty<?> props[] = new CIMProperty[] { key1, key2, scProp };

		return new CIMInstance(opAssoc, props).filterProperties(propertyList);
	}
	
	
	/**
	 * Finds the device from the volume view's SPInstanceID and the device number from its
	 * SVDeviceID. A device number that cannot be found is logged as SEVERE with a stack trace and
	 * reported as UINT64_ZED rather than failing the instance.
	 */
	private CIMProperty<UnsignedInteger64> getSpaceConsumedProperty(CIMObjectPath opVolView) throws WBEMException {

		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opVolView, "SPInstanceID");
		
		CIMProperty<?> devID = opVolView.getKey("SVDeviceID");
		String devIDVal = (String)devID.getValue();
		DeviceNumber dn = DeviceNumber.find(devIDVal, true, device.getRMIObject());
		
		UnsignedInteger64 scVal;
		if (dn != null) {
			scVal = new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed())); 
		} else {
			String msg = "Unable to find DevNum: " + devIDVal;
			mLogger.log(Level.SEVERE, msg, new Exception(msg));
			scVal = ProviderConstants.UINT64_ZED;
		}
		
		return new CIMProperty<UnsignedInteger64>("AFSPSpaceConsumed", CIMDataType.UINT64_T, scVal, false);
	}

	/**
	 * Takes the SPInstanceID key of the given path and returns it under the key InstanceID, the
	 * key a pool is searched by.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {

		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("SPInstanceID");
		String instID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		hTable.put("InstanceID", instID);
		
		return hTable;
	}
	
	
	/**
	 * The reverse mapping: the given path's InstanceID is returned under the key SPInstanceID, the
	 * key that volume views are searched by.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
			
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
		String deviceID = (null != objectName && null != cpSearchKey) ? (String)cpSearchKey.getValue() : null;
		hTable.put("SPInstanceID", deviceID);
		
		return hTable;
	}
}
