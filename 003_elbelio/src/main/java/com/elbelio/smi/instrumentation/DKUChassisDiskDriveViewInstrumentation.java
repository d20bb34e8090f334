/*
 * Serves a CIM association that links chassis objects (reference 1, role GroupComponent) to disk
 * drive view objects (reference 2, role PartComponent), based on physical device entries that
 * report a chassis location. Full enumeration walks every mapped device and hands each entry to
 * the inner callback, which builds association paths or instances into a shared result iterator.
 * Association and reference traversal can start from either endpoint. getInstance checks both
 * endpoints and confirms the drive's chassis location matches the chassis tag. On error, every
 * entry point sets a WBEMException on the iterator, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKUChassisDiskDriveViewInstrumentation extends BaseAssocInstrumentation {
	/**
	 * Handles one device entry at a time for the enumeration walks. It returns false once the
	 * iterator is closed and true otherwise. Any failure while building a result is stored on the
	 * iterator as CIM_ERR_FAILED and closes it, so later calls return false.
	 */
	private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E> {

		protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath,
				ReferenceInfo refInfo, CIMObjectPath op, String propertyList[]) {
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					PDEVInfoEntry entry = item;
					// An entry without a chassis location belongs to no chassis, so it is skipped
					// while the walk carries on.
					if (null == entry.getChassisLocation()) {
						return ret;
					}
					// The device is looked up again by serial because the chassis path is built
					// from its RMI object plus the location.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());

					CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(mOP,
							device.getRMIObject(), String.valueOf(entry.getChassisLocation()));
					CIMObjectPath opPD = getReference2Instrumentation().generateObjectPath(mOP, entry);
					if (mIsObjectPath) {
						mIter.add(generateObjectPath(mOP, opDKU, opPD));
					} else {
						mIter.add(generateInstance(mOP, mPropertyList, opDKU, opPD));
					}
				} catch (Exception e) {
					// Wraps the error so the consumer of the iterator sees a CIM error instead of
					// a bare exception.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							e.toString(), null, e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}

	}

	/**
	 * Binds the association name to the two endpoint classes and their role names, and fetches the
	 * shared endpoint instrumentations by class name.
	 */
	protected DKUChassisDiskDriveViewInstrumentation() {
		super(
				"HITACHI_DKUChassisDiskDriveView",
				"HITACHI_DKUChassis",
				"GroupComponent",
				(BaseInstrumentation.getInstrumentationInstance(DKUChassisInstrumentation.class
						.getName())), "HITACHI_DiskDriveView",
				"PartComponent",
				(BaseInstrumentation.getInstrumentationInstance(DiskDriveViewInstrumentation.class
						.getName())));
	}

	/**
	 * Only acts when the association name matches, compared without case; otherwise nothing is
	 * added before done. A null role or resultRole matches either side.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					CIMInstance dkuInst = null;
					try {
						// An empty property list is passed because only the chassis path and its
						// Tag key are needed.
						dkuInst = getReference1Instrumentation().getInstance(objectName, new String[0]);
					} catch (WBEMException e) {
						// A chassis that does not exist gives an empty result rather than an
						// error; other failures still propagate.
						if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
							throw e;
						}
					}
					if (null != dkuInst) {
						CIMObjectPath opDKU = dkuInst.getObjectPath();
						CIMProperty<?> tagProp = opDKU.getKey("Tag");
						if (null != tagProp) {
							String tag = (String) tagProp.getValue();
							Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
							// Drive views are filtered on DDSystemName equal to the chassis Tag,
							// so only drives of that chassis's system are returned.
							depSearchProps.put("DDSystemName", tag);
							CIMObjectPath depOP = new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(),
									objectName.getPort(),
									objectName.getNamespace(),
									getReference2ClassName(), null);
							// The enumerate call below receives the iterator, so the done call
							// guarded by this flag is skipped.
							needToCloseIter = false;
							getReference2Instrumentation().enumerate(iter,
									depOP, propertyList,
									filterQueryLanguage, filterQuery,
									continueOnError, isObjectPath, depSearchProps, null);
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					CIMProperty<?> ddvID = objectName.getKey("DDDeviceID");
					if (null != ddvID) {
						// parseDeviceID gives null for an ID it cannot parse, which yields no
						// result; otherwise its first two values locate the drive in ChassisInfo.
						int deviceIDValues[] = PDEVInfoEntry.parseDeviceID((String) ddvID.getValue());
						if (null != deviceIDValues) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
									objectName, "DDSystemName");
							String chassisLocation = null;
							try {
								ChassisInfo info = ChassisInfo.getChassisInfo(device.getSerialNumber());
								chassisLocation = info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
							} catch (WBEMException we) {
								mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
							}
							if (null != chassisLocation) {
								if (isObjectPath) {
									iter.add(getReference1Instrumentation().generateObjectPath(
											objectName,
											device.getRMIObject(), String.valueOf(chassisLocation)));
								} else {
									iter.add(getReference1Instrumentation().generateInstance(
											objectName,
											propertyList, device.getRMIObject(), String.valueOf(chassisLocation)));
								}
							}
						}
					}
				}

				if (null != iter && needToCloseIter) {
					iter.done();
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Also reached when the association name did not match, so the iterator is always finished
		// on the normal path.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Walks all mapped devices. Each device gets a fresh callback over the same PassthruIterator
	 * wrapper, and -1 and null are passed for the remaining selectors; refEnumerate instead passes
	 * a chassis ID in the fifth position.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			CustomCloseableIterator<PDEVInfoEntry> deviceIter = new PassthruIterator(iter);
			for (RMIObjectMapping device : devices) {
				Callback callback = new Callback<PDEVInfoEntry>(deviceIter,
						isObjectPath, null, op, propertyList);
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,
						-1, -1, null, -1, -1);
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// Marks the iterator done only if the error path or a callback has not already closed
			// it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	/**
	 * Both reference keys must be present and both endpoints must exist. The chassis Tag is then
	 * split into a serial and a chassis ID. The drive's device entry is found from the serial and
	 * the parsed device ID, and it must report that same chassis location. For example, if the Tag
	 * ends in one chassis ID and the entry reports another, the code falls through to
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		try {
			String dkuPropName = getReference1PropertyName();
			CIMObjectPath dkuOP = (op.getKey(dkuPropName) != null) ? (CIMObjectPath) op.getKey(
					dkuPropName).getValue() : null;
			String ddvPropName = getReference2PropertyName();
			CIMObjectPath ddvOP = (op.getKey(ddvPropName) != null) ? (CIMObjectPath) op.getKey(
					ddvPropName).getValue() : null;
			if ((null != ddvOP) && (null != dkuOP)
					&& getReference1Instrumentation().instanceExists(dkuOP)
					&& getReference2Instrumentation().instanceExists(ddvOP)) {
				String dkuTag = (String) dkuOP.getKey("Tag").getValue();
				String deviceID = (String) ddvOP.getKey("DDDeviceID").getValue();

				String serial = ProviderLibs.getSerialFromString(dkuTag);
				String chassisID = ProviderLibs.getEndString(dkuTag,
						ProviderConstants.ID_SEPERATOR_AS_CHAR);
				if ((null != serial) && (null != chassisID)) {
					int deviceIDValues[] = PDEVInfoEntry.parseDeviceID(deviceID);
					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(RMIObjectMapping.getRMIObjectMapping(
								serial).getRMIObject(), deviceIDValues[0],
								deviceIDValues[1]);
						if ((null != entry) && chassisID.equals(entry.getChassisLocation())) {
							return generateInstance(op, propertyList, dkuOP, ddvOP);
						}
					}
				}
			}
		} catch (WBEMException we) {
			// WBEM errors pass through unchanged; any other throwable is wrapped as
			// CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		// Reached whenever a key, endpoint, parse or location check fails.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Returns association objects that reference the given endpoint, not the objects at the other
	 * end. From a chassis, a callback walks that device's entries narrowed by chassis ID. From a
	 * drive view, a single entry is looked up directly.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		boolean needToCloseIter = true;
		try {
			if (null == assocName || !"HITACHI_DKUChassisDiskDriveView".equalsIgnoreCase(assocName.getObjectName())) {
				// Returning inside the try still runs the finally block, so the iterator is marked
				// done with no results.
				return;
			}
			if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
					&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
				CIMInstance dkuInst = null;
				try {
					dkuInst = getReference1Instrumentation().getInstance(objectName,
							new String[0]);
				} catch (WBEMException e) {
					if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
						throw e;
					}
				}
				if (null != dkuInst) {
					CIMObjectPath opDKU = dkuInst.getObjectPath();
					CIMProperty<?> tagProp = opDKU.getKey("Tag");
					String tag = (String) tagProp.getValue();
					String serial = ProviderLibs.getSerialFromString(tag);
					String chassisID = ProviderLibs.getEndString(tag,
							ProviderConstants.ID_SEPERATOR_AS_CHAR);
					if ((null != serial) && (null != chassisID)) {
						RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
						if (null != device) {
							// From here the callback adds results to the iterator, so the finally
							// block does not call done.
							needToCloseIter = false;
							// The chassis path is the base path for generated associations, unlike
							// enumerate, which uses the requested path.
							Callback callback = new Callback<PDEVInfoEntry>(iter, isObjectPath,
									null, opDKU, propertyList);
							PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,
									-1, -1, chassisID, -1, -1);
						}
					} else {
						// Logged when the Tag yields no serial or no chassis ID; the result stays
						// empty.
						mLogger.log(Level.SEVERE, "Could not find device: {0}", tag);
					}
				}
			} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
					&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
				// A drive view that does not exist yields an empty result instead of a lookup on a
				// nonexistent drive.
				if (getReference2Instrumentation().instanceExists(objectName)) {
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "DDSystemName");
					CIMProperty<?> ddvIDProp = objectName.getKey("DDDeviceID");
					int deviceIDValues[] = PDEVInfoEntry.parseDeviceID((String) ddvIDProp.getValue());
					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDValues[0], deviceIDValues[1]);
						// Drives with no chassis location have no chassis to point at, so nothing
						// is added.
						if ((null != entry) && (null != entry.getChassisLocation())) {
							CIMObjectPath opDKU = getReference1Instrumentation().generateObjectPath(
									objectName, device.getRMIObject(), entry.getChassisLocation());
							CIMObjectPath opDDV = getReference2Instrumentation().generateObjectPath(
									objectName, entry);
							if (isObjectPath) {
								iter.add(generateObjectPath(objectName, opDKU, opDDV));
							} else {
								iter.add(generateInstance(objectName, propertyList, opDKU, opDDV));
							}
						}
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		}
	}
}
