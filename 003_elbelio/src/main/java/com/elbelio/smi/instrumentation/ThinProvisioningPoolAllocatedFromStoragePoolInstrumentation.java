/*
 * Serves a CIM association that links a storage pool, backed by a chassis array group (the
 * Antecedent), to a thin-provisioning pool (the Dependent), and reports a SpaceConsumed value for
 * each link. Starting from a storage pool, it finds the array group named by the pool's
 * InstanceID, scans the group's device numbers for pool volumes, and collects the distinct thin
 * pools those volumes belong to. Starting from a thin pool, it collects the distinct array groups
 * that hold the pool's LDEVs. Results go into the caller's iterator as associated elements
 * (assocEnumerate) or as association paths or instances (refEnumerate, enumerate, getInstance),
 * and generateInstance computes SpaceConsumed. On success the iterator is marked done; on failure
 * it is given the exception and closed, and the exception is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public final class ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Registers the association class name, then the class, key property and instrumentation for
	 * each end, in Antecedent-then-Dependent order.
	 */
	protected ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation () {
		super (	"HITACHI_ThinProvisioningPoolAllocatedFromStoragePool",
				"HITACHI_StoragePool",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
				"HITACHI_ThinProvisioningPool",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation")
			 );
	}

	/**
	 * Returns the objects at the far end of the association from objectName: thin pools when given
	 * a storage pool, and storage pools (array groups) when given a thin pool.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			/*
			 * Ref / Assoc
			 * Antecedent			- HITACHI_StoragePool																			-Chassis_ArrayGroup
			 * Dependent			- HITACHI_ThinProvisioningPool																	-Thin Pool
			 */
			boolean needToCloseIter = true;
			// A request for any other association class adds nothing, but still reaches
			// iter.done() below, so the caller gets an empty, finished result.
			if (null != assocName && "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {
				if (	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&	// Check Objectname
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))		// Check role
						) {
					// These three collections are filled together: poolIDs keeps discovery order
					// and prevents duplicates, and the two tables map each pool ID to the source
					// pool path and the ThinPool.
					Hashtable<Short, CIMObjectPath> poolObject 			= new Hashtable<Short, CIMObjectPath>();
					Hashtable<Short, ThinPool> thinPoolObject 			= new Hashtable<Short, ThinPool>();
					ArrayList<Short> poolIDs 					= new ArrayList<Short>();
					// If the storage pool does not exist, or any lookup below fails, the
					// collections stay empty and the call at 82 adds nothing instead of raising an
					// error.
					if( getReference1Instrumentation().instanceExists(objectName) ) {
						CIMProperty<?> instID = objectName.getKey("InstanceID");
						if(instID != null) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
							String val = (String)instID.getValue();
							if(val != null && val.length() > 0) {
								// The InstanceID value is used as the key to look up the chassis
								// array group on the device that the same path maps to.
								ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
								if(cag != null) {
									getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
								} else {
									mLogger.severe("Can not find CAG: " + objectName);
								}
							} else {
								mLogger.severe("InstanceID property doesn't have a value: " + objectName);
							}
						} else {
							mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
						}
					}
					returnAssocElementByThinPool(objectName, isObjectPath, poolIDs, thinPoolObject, iter, propertyList);
				} else if (	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&	// Check Objectname
							(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&		// Check role
							getReference2Instrumentation().instanceExists(objectName)						// Check instance exists
							) {
					// Passing false selects the associated-element output, so storage-pool objects
					// are added rather than association references.
					getThinPoolCags(iter, objectName, isObjectPath, propertyList, false);
				}
			}
			if (null != iter)
				iter.done();
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, so callers only ever see
			// WBEMException, and the iterator is closed with that error attached.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association instance: for each mapped device it loads all of the device's thin
	 * pools and emits one reference for each pair of thin pool and array group.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath	op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// Each device's results go through this wrapper, which is marked done after each device.
		// The outer iter is only marked done in the finally block, and only if it is still open.
		PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		try {
			for(RMIObjectMapping device : devices) {
				Hashtable<Short, CIMObjectPath> poolObject 			= new Hashtable<Short, CIMObjectPath>();
				Hashtable<Short, ThinPool> thinPoolObject 			= new Hashtable<Short, ThinPool>();
				ArrayList<Short> poolIDs 					= new ArrayList<Short>();

				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				// The pool-ID argument of -1 is passed through to getThinPools for this listing of
				// every thin pool on the device.
				ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1);
				LinkedList<ThinPool> tps = callback.getReturnValue();
				callback = null;
				ThinPool tp;
				// poll() drains the list, stopping when it returns null.
				while(null != (tp = tps.poll())) {
					CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
					// True selects reference mode, so each pair is emitted as an association path
					// or a full association instance, with SpaceConsumed included.
					getThinPoolCags(deviceIter, tpOP, isObjectPath, propertyList, true);
				}
				returnRefElementByThinPool(op, isObjectPath, poolIDs, poolObject, thinPoolObject, deviceIter, propertyList);
				deviceIter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// Runs after both success and failure, but a closed iterator (as on the error paths
			// above) is not marked done again.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}
	
	/**
	 * o[0] must be the storage-pool object path and o[1] the ThinPool. SpaceConsumed is the total
	 * byte size of the thin pool's LDEVs that sit in the same array group and fb4 as the storage
	 * pool. For example, if the pool holds LDEVs of 10 GiB and 4 GiB in this group and one of 5
	 * GiB elsewhere, SpaceConsumed is 14 GiB.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath opObjectName, String[] propList, Object... o) throws Exception {
		if( null != o && o.length >= 2 ) {
			ThinPool tp = (ThinPool) o[1];
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			
			CIMInstance tpInst = getReference2Instrumentation().generateInstance(opObjectName, null, tp);
			
			// The association path is built from the storage-pool path and the path of the
			// generated thin-pool instance.
			CIMObjectPath opAssoc = generateObjectPath(opObjectName, o[0], tpInst.getObjectPath());
			CIMObjectPath poolOP = (CIMObjectPath) o[0];
			CIMProperty<?> poolInstID = poolOP.getKey("InstanceID");
			String poolInstIDVal = (String) poolInstID.getValue();
			// The pool's InstanceID is parsed into two numbers: rets[0] is compared with each
			// device number's getFb4() and rets[1] with its computed array group.
			Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(poolInstIDVal);
			int poolFB4 = rets[0];
			int poolAG = rets[1];
			
			poolOP = null;
			poolInstID = null;
			poolInstIDVal = null;
			rets = null;
			UnsignedInteger64 value = ProviderConstants.UINT64_ZED;
			BigInteger spaceConsumed = BigInteger.ZERO;
			// If the set is empty, or no LDEV matches, the sum stays zero and SpaceConsumed is
			// reported as 0.
			Set<String> ldevs = tp.getContainingLDEVs();

			for(String ldev : ldevs) {
				DeviceNumber dn = DeviceNumber.find(ldev, device.getRMIObject());
				// An LDEV that cannot be resolved on this device is logged and left out of the
				// sum; it does not fail the instance.
				if(dn == null) {
					mLogger.severe("Unable to find DN: " + ldev);
					continue;
				}
				// The array group is derived with the same makeArrayGroup arguments used in
				// getPoolDataFromDNs, so the LDEVs counted here are the ones that linked this pool
				// to the array group.
				int dnAG = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);
				if(dnAG == poolAG && dn.getFb4() == poolFB4) {
					// BigInteger keeps the total from overflowing before it is converted to an
					// unsigned 64-bit CIM value.
					spaceConsumed = spaceConsumed.add(BigInteger.valueOf(dn.getNumOfBytes()));
				}
			}
			value = new UnsignedInteger64(spaceConsumed);
			
			CIMProperty<?>[] keys = opAssoc.getKeys();
			// The association path's first two keys are copied as the instance's first two
			// properties, and SpaceConsumed is appended after them.
			CIMProperty<?>[] props = 
			{
				keys[0],
				keys[1],
				new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, value, false)
			};
			
			// filterProperties trims the instance down to the requested property list.
			return new CIMInstance(opAssoc, props).filterProperties(propList);
		} else {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool");
		}
	}

	/**
	 * Both reference keys must name existing instances and the thin pool must resolve; if any of
	 * these fails, CIM_ERR_NOT_FOUND is thrown at the end.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {
		try {			
			String pnReference1 = getReference1PropertyName();
			CIMObjectPath opStoragePool = (opObjectName.getKey(pnReference1) != null) ? (CIMObjectPath)opObjectName.getKey(pnReference1).getValue() : null;
			if (getReference1Instrumentation().instanceExists(opStoragePool)) {
				String pnReference2 = getReference2PropertyName();
				CIMObjectPath opThinPool = (opObjectName.getKey(pnReference2) != null) ? (CIMObjectPath)opObjectName.getKey(pnReference2).getValue() : null;
				if (getReference2Instrumentation().instanceExists(opThinPool)) {
					ThinPool tp = ProviderLibs.getThinPool(opThinPool);
					if(tp != null) {
						CIMInstance instReturn = generateInstance(opObjectName, propertyList, opStoragePool, tp);
						return instReturn;
					}
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}
	
	/**
	 * Maps each LDEV to its chassis array group and keeps one entry per chassis array ID, so
	 * several LDEVs in one group produce a single result. LDEVs or groups that cannot be found are
	 * logged and skipped, and an empty set yields an empty table.
	 */
	private Hashtable<String, ChassisArrayGroup> getPoolDataFromDNs(RMIObjectMapping device, Set<String> dns) throws WBEMException {
		Hashtable<String, ChassisArrayGroup> cags = new Hashtable<String, ChassisArrayGroup>();
		for(String dnStr : dns) {
			DeviceNumber dn = DeviceNumber.find(dnStr, device.getRMIObject());
			if(dn != null) {
				int ag = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);
				ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, dn.getFb4(), ag, false);
				if(null != cag) {
					if(!cags.containsKey(cag.getChassisArrayID())) {
						cags.put(cag.getChassisArrayID(), cag);
					}
				} else {
					mLogger.log(Level.SEVERE, "Could not find ArrayGroup, {0} for ThinPool with DN: {1}",new Object[]{ag, dnStr});
				}
			} else {
				mLogger.severe("Unable to find DN: " + dnStr);
			}
		}
		return cags;
	}
	
	/**
	 * Resolves the thin pool from objectName, finds the array groups holding its LDEVs, and then
	 * emits either association references (referenceCall true) or plain storage-pool elements
	 * (false). A thin pool that cannot be found is logged and produces no output.
	 */
	private void getThinPoolCags(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath,
			String[] propertyList, boolean referenceCall) throws Exception {
		ThinPool tp = ProviderLibs.getThinPool(objectName);
		if(tp != null) {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			Hashtable<String, ChassisArrayGroup> cags = getPoolDataFromDNs(device, tp.getContainingLDEVs());
			if(referenceCall) {
				returnRefElementByCAG(iter, objectName, isObjectPath, propertyList, tp, cags);
			} else {
				returnAssocElementByCAG(iter, objectName, isObjectPath, propertyList, cags);
			}
		} else {
			mLogger.severe("Unable to find ThinPool(" + objectName + ")");
		}
	}

	/**
	 * Fills the caller's collections in place. Only device numbers marked as pool volumes count,
	 * and each one's SPoolID is looked up as an AOU-type thin pool. The first time a pool ID is
	 * seen it is recorded with poolOP; later volumes in the same pool are ignored. If any argument
	 * is null, nothing is added.
	 */
	private void getThinProvisioningDataFromCAG(CIMObjectPath poolOP, List<Short> poolIDs, Hashtable<Short, CIMObjectPath> poolObject, Hashtable<Short, ThinPool> thinPoolObject, List<BaseDeviceNumber> containedDNs) throws WBEMException{
		if(	poolIDs != null && poolObject != null && thinPoolObject != null && containedDNs != null ) {
			for(BaseDeviceNumber bdn : containedDNs) {
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(bdn.getSerialNumber());
				// Each contained device number is resolved on the device that matches its own
				// serial number, not on a single device for the whole group.
				DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());
				if((dn != null) && dn.isVolumeIsPool()) {
					ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getSPoolID(), ThinPool.ThinPoolType.AOU);
					if(tp != null) {
						if(!poolIDs.contains(tp.getPoolID())) {
							poolIDs.add(tp.getPoolID());
							poolObject.put(tp.getPoolID(), poolOP);
							thinPoolObject.put(tp.getPoolID(), tp);
						}
					} else {
						// A pool ID with no matching AOU thin pool is logged at info level and
						// skipped rather than treated as an error.
						mLogger.info("Unable to locate ThinPool("+dn.getSPoolID()+"), probably a QS");
					}
				}
			}
		} else {
			mLogger.info("A required parameter was null\npoolIDs = " + poolIDs +", poolObject = " + poolObject + ", thinPoolObject = " + containedDNs);
		}
	}

	/**
	 * Mirrors assocEnumerate, but emits the association itself (as a path or an instance with
	 * SpaceConsumed) instead of the object at the far end.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			/*
			 * Ref / Assoc
			 * Antecedent			- HITACHI_StoragePool																			-Chassis_ArrayGroup
			 * Dependent			- HITACHI_ThinProvisioningPool																	-Thin Pool
			 */
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {
				if (	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&	// Check Objectname
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))		// Check role
						) {
					Hashtable<Short, CIMObjectPath> poolObject 			= new Hashtable<Short, CIMObjectPath>();
					Hashtable<Short, ThinPool> thinPoolObject 			= new Hashtable<Short, ThinPool>();
					ArrayList<Short> poolIDs 					= new ArrayList<Short>();
					if( getReference1Instrumentation().instanceExists(objectName) ) {
						CIMProperty<?> instID = objectName.getKey("InstanceID");
						if(instID != null) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
							String val = (String)instID.getValue();
							if(val != null && val.length() > 0) {
								ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
								if(cag != null) {
									getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
								} else {
									mLogger.severe("Can not find CAG: " + objectName);
								}
							} else {
								mLogger.severe("InstanceID property doesn't have a value: " + objectName);
							}
						} else {
							mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
						}
					}
					// Runs even when the lookups failed; in that case poolIDs is empty and nothing
					// is added.
					returnRefElementByThinPool(objectName, isObjectPath, poolIDs, poolObject, thinPoolObject, iter, propertyList);
				} else if (	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&	// Check Objectname
							(null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&		// Check role
							getReference2Instrumentation().instanceExists(objectName)						// Check instance exists
							) {
					getThinPoolCags(iter, objectName, isObjectPath, propertyList, true);
				}
			}
			if (null != iter)
				iter.done();
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Adds each array group as a storage-pool path or instance; the order follows the table's
	 * enumeration order, which Hashtable does not define.
	 */
	private void returnAssocElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, Hashtable<String, ChassisArrayGroup> cags ) throws Exception{
		Enumeration<ChassisArrayGroup> theList = cags.elements();
		while(theList.hasMoreElements()) {
			ChassisArrayGroup cag = theList.nextElement();
			if( isObjectPath ) {
				CIMObjectPath poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);
				iter.add(poolOP);
			} else {
				CIMInstance inst = getReference1Instrumentation().generateInstance(objectName, propertyList, cag);
				iter.add(inst);
			}
		}
	}
	
	/**
	 * Walks poolIDs rather than the table, so thin pools come out in the order they were found;
	 * each appears once because poolIDs has no duplicates.
	 */
	private void returnAssocElementByThinPool(CIMObjectPath objectName, boolean isObjectPath, ArrayList<Short> poolIDs, Hashtable<Short, ThinPool> thinPoolObject, CustomCloseableIterator<?> iter, String[] propertyList) throws Exception{
		for(Short poolID : poolIDs) {
			ThinPool tp = thinPoolObject.get(poolID);
			if( isObjectPath ) {
				CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(objectName, tp);
				iter.add(tpOP);
			} else {
				CIMInstance inst = getReference2Instrumentation().generateInstance(objectName, propertyList, tp);
				iter.add(inst);
			}
		}
	}

	/**
	 * For each array group, builds the storage-pool path and pairs it with the thin pool passed in
	 * as tp, producing either an association path or a full instance whose SpaceConsumed is
	 * computed for that group.
	 */
	private void returnRefElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, ThinPool tp, Hashtable<String, ChassisArrayGroup> cags ) throws Exception{
		Enumeration<ChassisArrayGroup> theList = cags.elements();
		while(theList.hasMoreElements()) {
			ChassisArrayGroup cag = theList.nextElement();
			CIMObjectPath poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);
			if( isObjectPath ) {
				// The thin-pool path is rebuilt with the same scheme, host, port, namespace, class
				// and keys but a fixed resource URI, and it is used as both the source path and
				// the Dependent end.
				objectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
				iter.add(generateObjectPath(objectName, poolOP, objectName));
			} else {
				iter.add(generateInstance(objectName, propertyList, poolOP, tp));
			}
		}
	}
	
	/**
	 * Emits one association per recorded pool ID, pairing the stored storage-pool path with its
	 * ThinPool.
	 */
	private void returnRefElementByThinPool(CIMObjectPath op, boolean isObjectPath, ArrayList<Short> poolIDs, Hashtable<Short, CIMObjectPath> poolObject, Hashtable<Short, ThinPool> thinPoolObject, CustomCloseableIterator<?> iter, String[] propertyList) throws Exception{
		for(Short poolID : poolIDs) {
			CIMObjectPath poolOP = poolObject.get(poolID);
			// The pool path keeps its own namespace, class and keys but takes scheme, host and
			// port from op and gets a fixed resource URI, so the emitted references match the
			// request's connection details.
			poolOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), poolOP.getNamespace(), poolOP.getObjectName(), poolOP.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
			ThinPool tp = thinPoolObject.get(poolID);
			if( isObjectPath ) {
				CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
				iter.add(generateObjectPath(op, poolOP, tpOP));
			} else {
				iter.add(generateInstance(op, propertyList, poolOP, tp));
			}
		}
	}

}
