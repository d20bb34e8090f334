/*
 * Exposes each controller of a managed storage array as a CIM storage processor system, keyed by
 * CreationClassName and a Name built from the array's storage system name and the controller ID.
 * enumerate resolves the managed devices and lists their controllers as CHAInfo records. For each
 * controller it emits a reference, an object path or a full instance. getInstance parses the
 * controller ID back out of the Name key and looks the controller up. generateInstance joins a
 * controller with the array's FC ports, whose WWNs become its identifying info.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageProcessorSystemInstrumentation extends BaseInstrumentation {
	
	/**
	 * Label paired with every WWN put into OtherIdentifyingInfo, so that array and
	 * IdentifyingDescriptions keep the same length and index.
	 */
	private static final String PORTWWN = "PortWWN"; //$NON-NLS-1$
	
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		try {
			// Devices are matched on the Name key; a non-null expectedValues marks an association
			// call, which must narrow the result to exactly one device.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues, new String[] { "ElementName", "SystemName", "Name" } ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$

			// Stays -1 unless an expected Name is given, and is passed unchanged to the controller
			// lookup below.
			int expCtrID = -1;
			if (null != expectedValues) {
				// An association call that resolves to zero devices or to several logs the problem
				// and finishes the iterator empty instead of raising an error.
				if (1 != devices.size()) {
					mLogger.log(Level.SEVERE,"{0} called with parameters for an association call, device info" +  //$NON-NLS-1$
							"invalid. expValues: {1}, devices found: {2}", new Object[]{ //$NON-NLS-1$
								"HITACHI_StorageProcessorSystem", expectedValues, //$NON-NLS-1$
								devices.size()
					});
					if (null != iter) {
						iter.done();
					}
					return;
				}


				String expName = null != expectedValues ? (String)expectedValues.get("Name") : null; //$NON-NLS-1$
				if (null != expName) {
					try {
						// The controller ID is parsed from the end of the expected Name, after
						// ProviderConstants.ID_SEPERATOR_AS_CHAR. A tail that is not an integer
						// becomes CIM_ERR_FAILED, which the outer catch also records on the
						// iterator.
						expCtrID = Integer.parseInt(ProviderLibs.getEndString(expName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					} catch (Exception e) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "StorageProcessorSystem: invalid name value: " + expName, null, e); //$NON-NLS-1$
					}
				}
			}


			for (RMIObjectMapping device : devices) {

				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, expCtrID);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;


				// poll empties the list as it goes, so each controller is emitted once.
				for (CHAInfo chaInfo = chaInfoList.poll(); chaInfo != null; chaInfo = chaInfoList.poll()) {

					CIMObjectPath retOP = generateObjectPath(op, chaInfo);

					// refInfo takes precedence over isObjectPath. Association calls hand the path
					// to refInfo; otherwise the caller chooses between bare paths and full
					// instances.
					if( null != refInfo ) {
						refInfo.addReference(iter, retOP);
					} else if (isObjectPath) {
						iter.add(retOP);
					} else {
						iter.add(generateInstance(op, propertyList, chaInfo));
					}
				}
			}


		} catch (WBEMException we) {
			// On failure the error is stored on the iterator and the iterator is closed before
			// rethrowing, so consumers see it; done is reached only when every controller was
			// emitted.
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (Throwable th) {
			// Anything other than a WBEMException is wrapped as CIM_ERR_FAILED and keeps the
			// original cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}


		if( null != iter ) {
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws Exception {

		// Building the path first rejects empty args before the cast below. Here args[0] must be a
		// CHAInfo, even though generateObjectPath also accepts ports.
		CIMObjectPath retOP = generateObjectPath(op, args);
		CHAInfo chaInfo = (CHAInfo)args[0];

		try {

			// The array is found from the controller's serial number rather than from op, so the
			// ports come from the array that owns the controller.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());
			
			CommonClassAsList<FCPort> fcpArray = new CommonClassAsList<FCPort>();
			// All FC ports of the array are fetched; getProperties keeps only those whose control
			// ID matches this controller.
			FCPort.getFCPorts(device.getRMIObject(), fcpArray, false, true, null, null);
			
			LinkedList<FCPort> portList = fcpArray.getReturnValue();
			fcpArray = null;

			CIMProperty<?>[] props = getProperties(propertyList, retOP.getKeys(), device, chaInfo, portList);
			CIMInstance ci = new CIMInstance(retOP, props);
			// Every property is built first and only then cut down to propertyList.
			return ci.filterProperties(propertyList);


		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)  throws Exception {
		
		if (null == args || args.length < 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_StorageProcessorSystem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String ctrID, serialNum;

		// CHAInfo, FCPort and FCoE each carry a controller ID and a serial number, so a path to
		// the owning processor system can be built from any of them. Any other type, or null, is
		// rejected.
		if (args[0] instanceof CHAInfo) {
			CHAInfo inf = (CHAInfo)args[0];
			ctrID = Integer.toString(inf.getCtrID());
			serialNum = inf.getSerialNumber();
			
		} else if (args[0] instanceof FCPort) {

			FCPort fcPort = (FCPort)args[0];
			ctrID = String.valueOf(fcPort.getControlID());
			serialNum = fcPort.getSerialNumber();
			
		} else if (args[0] instanceof FCoE) {
			
			FCoE fcoe = (FCoE)args[0];
			ctrID = String.valueOf(fcoe.getCtrlIDAsShort());
			serialNum = fcoe.getSerialNumber();
			
		} else {
			
			throw new WBEMException("Invalid args passed to generateObjectPath, arg is " + ((null == args[0]) ? "null" : args[0].getClass().getSimpleName())); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Name is the storage system name, a dot, then the decimal controller ID: system "SYS01"
		// with controller 2 gives "SYS01.2". enumerate and getInstance read the ID back from the
		// end of this string.
		String name = RMIObjectMapping.getRMIObjectMapping(serialNum).getStorageSystemName() + "." + ctrID; //$NON-NLS-1$
		CIMProperty<?>[] keys = {
				(CIMProperty<?>) new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true) //$NON-NLS-1$ //$NON-NLS-2$
				, new CIMProperty<>("Name", CIMDataType.STRING_T, name, true) }; //$NON-NLS-1$
		
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProcessorSystem", keys, op.getXmlSchemaName());  //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

		// Resolved outside the try, so a failure here propagates without the CIM_ERR_FAILED
		// wrapping below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");
		try
		{

            // A key absent from op leaves its value null, which falls through to CIM_ERR_NOT_FOUND
            // at the end.
            String ccName = null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
			String nameKeyVal = null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$

			// both must be non-null, then compare to the actual values on the array...
			if( null != nameKeyVal && null != ccName && ccName.equals("HITACHI_StorageProcessorSystem")) { //$NON-NLS-1$
				int ctrID = -1;
				try {
					// A tail that is not an integer is swallowed, which leaves ctrID at -1 and
					// ends in CIM_ERR_NOT_FOUND.
					ctrID = Integer.parseInt(ProviderLibs.getEndString(nameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				} catch (Exception e) {

				}

				// Only a successfully parsed ID reaches the lookup. A lookup that returns null
				// ends in CIM_ERR_NOT_FOUND, just as one that throws does.
				if (-1 != ctrID) {
					CHAInfo chaInfo = null;
					try {
						chaInfo = CHAInfo.find(ctrID, device.getRMIObject());
					} catch (Exception e) {
						// so ctrID must be invalid
					}
					// A failure to build the instance is passed on, not taken for an unknown ID.
					if (null != chaInfo) {
						return generateInstance(op, propertyList, chaInfo);
					}
				}
			}


		} catch (Throwable th) {
            // This also catches any WBEMException from generateInstance and rewraps it as
            // CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,  th);

        }
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	}


	/**
	 * portList is consumed: it is drained by poll, so the caller's list is empty afterwards.
	 */
	private CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, RMIObjectMapping device, CHAInfo chaInfo, LinkedList<FCPort> portList) throws WBEMException {

		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

		String ctrName = chaInfo.getDisplayName();
		int ctrID = chaInfo.getCtrID();
		
		ArrayList<String> otherIdentifyingInfo = new ArrayList<String>();
		ArrayList<String> otherIdentifyingInfoDesc = new ArrayList<String>();
		
		// Each matching port adds its WWN and the PortWWN label at the same index. With ports on
		// controllers 1, 2, 1 and ctrID 1, both arrays get two entries.
		FCPort port = portList.poll();
		while ( null != port ) {
			if ( port.getControlID() == ctrID ) {
				otherIdentifyingInfo.add(port.getPortWWN());
				otherIdentifyingInfoDesc.add(PORTWWN);
			}
			
			port = portList.poll();
		}
		

		// Keys go in first, so the instance always carries CreationClassName and Name.
		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<String>("NameFormat",CIMDataType.STRING_T, "Other", false)); //$NON-NLS-1$
		
		props.add(new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfo.toArray(new String[otherIdentifyingInfo.size()]), false)); //$NON-NLS-1$
		props.add(new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfoDesc.toArray(new String[otherIdentifyingInfoDesc.size()]), false)); //$NON-NLS-1$
		// These state and status values are fixed constants and are not read from the device.
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false)); //$NON-NLS-1$
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false)); //$NON-NLS-1$
		// Caption, Description and ElementName all take the controller's display name.
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, ctrName,false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, ctrName,false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("ElementName",CIMDataType.STRING_T, ctrName,false)); //$NON-NLS-1$
		props.add(new CIMProperty<UnsignedInteger16[]>("Dedicated",CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FIVE},false)); //$NON-NLS-1$

		return (CIMProperty<?>[])props.toArray(new CIMProperty<?>[props.size()]);

	}
	


}
