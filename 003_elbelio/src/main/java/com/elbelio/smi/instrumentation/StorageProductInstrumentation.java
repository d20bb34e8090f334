/*
 * Exposes each managed storage array as a CIM storage product whose four keys are the serial
 * number, model, vendor and a fixed version string. enumerate picks the arrays either from the
 * object path or, for an association call, from the expected IdentifyingNumber. It passes each
 * array as a model, serial, vendor triple to generateObjectPath or generateInstance. getInstance
 * accepts a path only when every key matches the device found by its serial number. getProperties
 * derives the SKU number and display text from model and serial.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProductInstrumentation extends BaseInstrumentation {
	
	/**
	 * Constant Version key; getInstance rejects any path whose Version differs from it.
	 */
	public static final String PRODUCT_VERSION = "0"; //$NON-NLS-1$

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		// An association call must supply IdentifyingNumber. Without expectedValues, the devices
		// are taken from the SystemName key on op.
		String expSerialNumber = null != expectedValues ? (String)expectedValues.get("IdentifyingNumber") : null;

		Collection<RMIObjectMapping> devices;

		if( null == expectedValues ) {
			devices = ProviderLibs.getManagedDevicesFromObjectPath(op, "SystemName", ".", 1); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		} else if( null != expSerialNumber ) {
			// The device list is built before the try, so lookup failures here are thrown without
			// being recorded on the iterator.
			RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(expSerialNumber);
			devices = new ArrayList<RMIObjectMapping>(1);
			((ArrayList<RMIObjectMapping>)devices).add(mapObj);
		} else {
			throw new WBEMException("StorageProduct called with association parmaters, but IdentifyingNumber was not provided"); //$NON-NLS-1$
		}


		try {

			for( RMIObjectMapping device : devices ) {
				if( null != refInfo ) {
					// Arguments always go in the order model, serial number, vendor, and
					// generateObjectPath and generateInstance read them by that position.
					refInfo.addReference(iter, generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getModel(), device.getSerialNumber(), device.getVendor()));
				} else {
					iter.add(generateInstance(op, propertyList, device.getModel(), device.getSerialNumber(), device.getVendor()));
				}
			}

		} catch (WBEMException we) {
			// Errors are stored on the iterator and it is closed before rethrowing; done is called
			// only after every device was emitted.
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} catch (Throwable th) {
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
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws WBEMException {
		// Exactly three arguments are required. Any other count fails as IllegalArgumentException
		// before the try, so it is not wrapped as CIM_ERR_FAILED.
		if( null == args || args.length != 3 ) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_StorageProduct"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		try {
			CIMObjectPath retOp = generateObjectPath(op, args);
			String model = (String)args[0];
			String sn = (String)args[1];
			CIMProperty<?>[] keys = retOp.getKeys();
			CIMProperty<?>[] retProps = getProperties(propertyList, keys, model, sn);
			CIMInstance ci = new CIMInstance(retOp, retProps);
			// All properties are built first and then cut down to propertyList.
			return ci.filterProperties(propertyList);

		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		// Args are checked against three String types before the casts below.
		ProviderLibs.validateVARArgs(new Class<?>[]{ String.class, String.class, String.class }, args, this.getClass().getSimpleName());

		try {
			String model = (String)args[0];
			String sn = (String)args[1];
			String vendor = (String)args[2];
			
			CIMProperty<?>[] keys = getKeys(model, sn, vendor);

			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProduct", keys, op.getXmlSchemaName());  //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,  th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		// A missing IdentifyingNumber key fails at once, before any device lookup.
		String idNum = (String)op.getKeyValue("IdentifyingNumber"); //$NON-NLS-1$
		if (null == idNum) {
			throw new WBEMException("No device managed with serial " + idNum); //$NON-NLS-1$
		}
		
	
		// The serial number alone selects the device; the other keys are only checked against it.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(idNum);
		
		
		try {

			String name = (null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null); //$NON-NLS-1$ //$NON-NLS-2$
			String vend = (null != op.getKey("Vendor") ? (String)op.getKey("Vendor").getValue() : null); //$NON-NLS-1$ //$NON-NLS-2$
			String ver = (null != op.getKey("Version") ? (String)op.getKey("Version").getValue() : null); //$NON-NLS-1$ //$NON-NLS-2$
			
			String model = device.getModel();
			String sn = device.getSerialNumber();
			String vendor = device.getVendor();

			// Every key must match the device: IdentifyingNumber the serial, Name the model,
			// Vendor the vendor, and Version the constant. Any mismatch or missing key gives
			// CIM_ERR_NOT_FOUND.
			if ( null == idNum || !idNum.equals(sn)
					|| null == name || !name.equals(model)
					|| null == vend || !vend.equals(vendor)
					|| null == ver || ! ver.equals(PRODUCT_VERSION) ) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, ((op != null) ? op.toString() : null));
			}


			return generateInstance(op, propertyList, model, sn, vendor);

		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	
	/**
	 * Version is always PRODUCT_VERSION, so every product path carries the same Version key.
	 */
	private CIMProperty<?>[] getKeys(String model, String sn, String vendor) {
		CIMProperty<?>[] keys = { (CIMProperty<?>)new CIMProperty<String>("IdentifyingNumber", CIMDataType.STRING_T, sn, true) //$NON-NLS-1$
					, new CIMProperty<String>("Name", CIMDataType.STRING_T, model, true) //$NON-NLS-1$
					, new CIMProperty<String>("Vendor", CIMDataType.STRING_T, vendor, true) //$NON-NLS-1$
					, new CIMProperty<String>("Version", CIMDataType.STRING_T, PRODUCT_VERSION, true) //$NON-NLS-1$
		};
		
		return keys;
	}

	/**
	 * Filtering by propertyList is left to generateInstance, so this builds the full set.
	 */
	private CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, String model, String sn) throws Exception {
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

		ProviderLibs.addKeysToProperties(keys, props);

		// SKUNumber, Caption, Description and ElementName all hold the model, a dot and the
		// serial: model "M100" with serial "12345" gives "M100.12345".
		String val = model + "." + sn; //$NON-NLS-1$

		props.add(new CIMProperty<String>("SKUNumber", CIMDataType.STRING_T, val,false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, val,false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, val,false)); //$NON-NLS-1$
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, val,false)); //$NON-NLS-1$


		return props.toArray(new CIMProperty<?>[props.size()]);
	}

}
