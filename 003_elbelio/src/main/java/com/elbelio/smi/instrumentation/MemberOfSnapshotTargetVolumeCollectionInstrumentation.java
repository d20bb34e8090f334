/*
 * Serves a CIM association that links a snapshot target collection to the storage volumes that are
 * secondary volumes of that device's snapshot pairs. The per-device pair list comes from
 * SnapshotInfo, read through a CommonClassAsList callback queue. Each method tells which end it
 * was given by comparing the object's class name with the two reference classes. It then builds
 * paths or instances through the two reference instrumentations set in the constructor.
 * Enumeration results are streamed into a CustomCloseableIterator, which is finished with done()
 * on success or given the exception and closed on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Queue;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MemberOfSnapshotTargetVolumeCollectionInstrumentation extends BaseAssocInstrumentation {
	protected MemberOfSnapshotTargetVolumeCollectionInstrumentation() {
		// Reference 1 is the collection class in role "Collection" and reference 2 is the volume
		// class in role "Member"; the getReference1/2 accessors used below return these.
		super("HITACHI_MemberOfSnapshotTargetVolumeCollection", "HITACHI_AllocatedSnapshotTargetResources", "Collection", BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotTargetResourcesInstrumentation"), "HITACHI_StorageVolume",
				"Member", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	/**
	 * Returns the far end of the association: from a collection, its member volumes; from a
	 * volume, its collection.
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			// Any other association name falls through, so the iterator is finished with no
			// results.
			if ((null != assocName) && ("HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName()))) {
				// A null role or resultRole acts as a wildcard; a non-null value must match this
				// end's role name, ignoring case.
				if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) && ((null == role) || (role.equalsIgnoreCase("Collection"))) && ((null == resultRole) || (resultRole.equalsIgnoreCase("Member")))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The collection's device is located through its "InstanceID" key, while
						// the volume side below uses "SystemName".
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
						// The callback collects every snapshot pair on the device, and the loop
						// drains the queue with poll() until it is empty.
						SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
						Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
						SnapshotInfo pairData = null;
						DeviceNumber sVolDN;
						while((pairData = pairDataList.poll()) != null) {
							// Only the secondary volume of each pair is reported, so a collection
							// with three pairs yields three volume results.
							sVolDN = pairData.getSVol();
							if (isObjectPath) {
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, sVolDN));
							} else {
								iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, sVolDN));
							}
						}
					}
				} else if ((objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) && ((null == role) || (role.equalsIgnoreCase("Member"))) && ((null == resultRole) || (resultRole.equalsIgnoreCase("Collection")))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// For a volume, its DeviceID key is used to look up its snapshot pairs,
						// and a volume without that key yields nothing.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();
							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
							// The volume belongs to the collection only if this lookup returns at
							// least one pair, and the collection is built from the device rather
							// than from the pair.
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, deviceNum, true);
							Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
							if (!pairDataList.isEmpty()) {
								pairDataList = null;
								if (isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
								} else {
									iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
								}
							}
						}
					}
				}
			}
			// Only the success path reaches done(); the catch blocks close the iterator instead.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original as its cause, so
			// callers see one exception type.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association instance across all managed devices. Each device gives one
	 * collection path, paired with one volume path per snapshot pair.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {
				// The collection path depends only on the device, so it is built once and shared
				// by all of that device's pairs.
				CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
				SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
				Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
				SnapshotInfo pairData = null;
				while((pairData = pairDataList.poll()) != null) {
					DeviceNumber sVolDN = pairData.getSVol();
					CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, sVolDN);
					if (isObjectPath) {
						iter.add(generateObjectPath(op, opSnapshotTargetResource, opStorageVolume));
					} else {
						iter.add(generateInstance(op, propertyList, opSnapshotTargetResource, opStorageVolume));
					}
				}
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
		}

		// done() is called after the try block; if no devices are mapped, the iterator is simply
		// finished empty.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Rebuilds one association instance from its key references. It checks that both ends exist
	 * and that the volume has at least one snapshot pair, and otherwise throws CIM_ERR_NOT_FOUND.
	 */
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {
		try {
			String pnStorageVolume = getReference2PropertyName();
			// A missing key leaves the volume path null instead of throwing here.
			CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume)) ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null;
			CIMInstance instStorageVolume = null;
			try {
				// A lookup failure is swallowed, so a volume that is not found leaves
				// instStorageVolume null and leads to NOT_FOUND below.
				instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
			} catch (WBEMException we) {}
			// The device is resolved from the volume path's "SystemName" before the instance
			// check, so the pair lookup below uses this device.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");

			if (null != instStorageVolume) {
				String pnSnapshotTargetResource = getReference1PropertyName();
				CIMObjectPath opSnapshotTargetResource = (null != opObjectName.getKey(pnSnapshotTargetResource)) ? (CIMObjectPath) opObjectName.getKey(pnSnapshotTargetResource).getValue() : null;
				CIMInstance instSnapshotTargetResource = null;
				try {
					// An empty property list is passed because only the collection's existence and
					// object path are needed.
					instSnapshotTargetResource = getReference1Instrumentation().getInstance(opSnapshotTargetResource, new String[0]);
				} catch (WBEMException we) {}
				if (null != instSnapshotTargetResource) {
					// The fetched instance's path replaces the key's path, so the returned
					// references are the ones the instrumentations produce.
					opStorageVolume = instStorageVolume.getObjectPath();
					String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");
					CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
					SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, cpvDeviceID, true);
					Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
					// Pairs are looked up by the volume's DeviceID property, as in assocEnumerate;
					// an empty result falls through to NOT_FOUND.
					if (!pairDataList.isEmpty()) {
						return generateInstance(opObjectName, propertyList, instSnapshotTargetResource.getObjectPath(), opStorageVolume);
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			throw we;
		}
		// Reached when either end is missing or no snapshot pair exists for the volume.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Like assocEnumerate, but it yields the association objects themselves, and only role is
	 * checked because there is no result role.
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if ((null != assocName) && ("HITACHI_MemberOfSnapshotTargetVolumeCollection".equalsIgnoreCase(assocName.getObjectName()))) {
				if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_AllocatedSnapshotTargetResources")) && ((null == role) || (role.equalsIgnoreCase("Collection")))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						// The collection path is regenerated from the device, so the reference in
						// each result has the instrumentation's own form rather than the caller's
						// path.
						CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
						SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
						Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
						SnapshotInfo pairData = null;
						DeviceNumber sVolDN;
						while((pairData = pairDataList.poll()) != null) {
							sVolDN = pairData.getSVol();
							CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, sVolDN);
							if (isObjectPath) {
								iter.add(generateObjectPath(objectName, opSnapshotTargetResource, opStorageVolume));
							} else {
								iter.add(generateInstance(objectName, propertyList, opSnapshotTargetResource, opStorageVolume));
							}
						}
					}
				} else if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")) && ((null == role) || (role.equalsIgnoreCase("Member")))) {
					// When starting from a volume, at most one association is produced, even if
					// the lookup returns several pairs.
					if (getReference2Instrumentation().instanceExists(objectName)) {
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
						if (null != cpDeviceID) {
							String deviceNum = (String) cpDeviceID.getValue();
							CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>(); 
							SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, deviceNum, true);
							Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
							if (!pairDataList.isEmpty()) {
								// The volume reference is built from the first pair's secondary
								// volume, not copied from objectName.
								DeviceNumber dn = pairDataList.poll().getSVol();
								pairDataList = null;
								CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
								CIMObjectPath opSnapshotTargetResource = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
								if (isObjectPath) {
									iter.add(generateObjectPath(objectName, opSnapshotTargetResource, opStorageVolume));
								} else {
									iter.add(generateInstance(objectName, propertyList, opSnapshotTargetResource, opStorageVolume));
								}
							}
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// This failure handling matches the other enumerators: the exception is recorded on
			// the iterator, the iterator is closed, and the exception is rethrown.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
