/*
 * Turns the physical drives of the managed arrays into drive product instances, one per distinct
 * combination of serial, kind and version under a fixed vendor. enumerate reads each array's drive
 * entries through a collecting callback and drops repeats by comparing generated paths.
 * getInstance rebuilds paths for the drives of every mapped array until one equals the requested
 * path.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_DiskProduct: the product of each physical drive of the managed arrays,
 * keyed by its serial number (IdentifyingNumber), model (Name), vendor and version.
 */
public class DiskProductInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_DiskProduct";

	/**
	 * Adds the products of the drives, each once; with expected values, those of the array whose
	 * storage system name is Name.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Name", expectedValues, new String[] { "Name" })) {
				// getPDEVInfoEntry fills the callback, and getReturnValue then gives the collected
				// entries.
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
				// Drives of one product give it once.
				Set<CIMObjectPath> products = new HashSet<CIMObjectPath>();
				for (PDEVInfoEntry entry : callback.getReturnValue()) {
					// add returns false for a path already seen, so only the first drive of each
					// product is added.
					if (products.add(generateObjectPath(op, entry))) {
						Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, entry);
					}
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		return Instances.instance(generateObjectPath(op, o), propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { PDEVInfoEntry.class }, o, CLASS_NAME);
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		// Vendor is the same literal for every drive, so products differ only by serial, kind and
		// version.
		return Instances.path(op, CLASS_NAME, "IdentifyingNumber", entry.getHddSerial(), "Name", entry.getHddKind(), "Vendor",
				"HITACHI", "Version", entry.getHddVer());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		return Instances.get(op, () -> {
			// The path carries no storage system name, so every mapped array is searched rather
			// than one resolved from the path.
			for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings()) {
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
				for (PDEVInfoEntry entry : callback.getReturnValue()) {
					CIMObjectPath path = generateObjectPath(op, entry);
					// equalsModelPath compares the class name and keys but not the host or
					// namespace, so a path from another host still matches.
					if (path.equalsModelPath(op)) {
						return generateInstance(op, propertyList, entry);
					}
				}
			}
			return null;
		});
	}
}
