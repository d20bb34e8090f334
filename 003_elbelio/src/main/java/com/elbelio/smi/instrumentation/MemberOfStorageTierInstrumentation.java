/*
 * Answers CIM association requests that link storage tiers to storage volumes: associators,
 * references, a full enumeration and a single-instance lookup. Both directions resolve the managed
 * device from the object path and read its AOU thin pools. They then match volumes to tiers
 * through each pool's TierInfo entries and their LDEV lists. The private helper
 * getStorageVolumesFromThinPool walks one pool's tiers and LDEVs and emits either volumes or
 * association objects. All results go into the caller's CustomCloseableIterator, which is marked
 * done on success, or is given the exception and closed before a WBEMException is rethrown.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.TierInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class MemberOfStorageTierInstrumentation extends BaseAssocInstrumentation
	{
	protected MemberOfStorageTierInstrumentation()
		{
		super("HITACHI_MemberOfStorageTier", "HITACHI_StorageTier", "Collection",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"), "HITACHI_StorageVolume", "Member",
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
		}

	/**
	 * @param iter
	 * @param assocName
	 * @param objectName
	 * @param resultClass
	 * @param role
	 * @param resultRole
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @param shouldTestInst
	 * @throws WBEMException
	 * 
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole,
		String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
			throws WBEMException
		{
		// Requests for any other association name add nothing but still reach iter.done(), so the
		// caller sees an empty result rather than an error.
		try
			{
			if (null != assocName && "HITACHI_MemberOfStorageTier".equalsIgnoreCase(assocName.getObjectName()))
				{
				// Tier side: role must be null or Collection, and resultRole null or Member,
				// otherwise nothing is returned.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
					&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
					{
					// With shouldTestInst false the existence check is skipped and the path is
					// trusted as given.
					if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))
						{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						String instanceID = (null != objectName.getKey("InstanceID") ? (String) objectName.getKey("InstanceID")
							.getValue() : null);
						// The parsed values feed the helper as pool ID at index 0 and tier index
						// at index 1; a null result adds nothing.
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						if (null != instanceIDVals)
							{
							// An ldevNum of -1 makes the helper take every LDEV of the chosen
							// tier, and isAssocCall true makes it emit the volumes themselves.
							getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath, instanceIDVals[0], instanceIDVals[1], -1L, true);
							}
						}
					}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) // StorageVolume
					&& (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
					{
					// Volume side: the tier is found by locating the volume's DeviceNumber,
					// reading its thin pool, and testing that pool's tiers against the DeviceID.
					if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))
						{
						// Create DeviceNumber from objectName using SystemName and DeviceID.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						String strDevID = (null != objectName.getKey("DeviceID") ? (String) objectName.getKey("DeviceID").getValue() : null);
						// When no DeviceNumber matches the DeviceID, only an info message is
						// logged and the result stays empty.
						DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						if (dn != null)
							{
							// The callback collects the AOU pools fetched for the volume's own
							// pool ID, and getReturnValue hands them over as a list.
							CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
							// Pool
							ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
							LinkedList<ThinPool> tps = callback.getReturnValue();
							callback = null;

							ThinPool tp;
							// poll drains the list one pool at a time until it returns null.
							while (null != (tp = tps.poll()))
								{
								// Only pools that pass checkIfDNContainsPool for this volume are
								// searched for tiers.
								if (tp != null && tp.checkIfDNContainsPool(dn))
									{
									// Tier
									TierInfo[] tierInfos = tp.getTierInfo();

									for (TierInfo tierInfo : tierInfos)
										{
										// Every tier built from this DeviceID yields one result,
										// so one volume can return several tiers.
										if (tierInfo.createdFromLDev(strDevID))
											{
											if (isObjectPath)
												iter.add(getReference1Instrumentation().generateObjectPath(assocName, tierInfo));
											else
												iter.add(getReference1Instrumentation().generateInstance(assocName, propertyList, tierInfo));
											}
										}
									}
								}
							}
						else
							{
							mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
							}
						}
					}
				}
			// done() is reached whether or not anything was added.
			if (null != iter)
				iter.done();
			}
		catch (WBEMException we)
			{
			// The iterator gets the exception and is closed before it is rethrown, so the consumer
			// sees the failure too.
			if (null != iter)
				{
				iter.setException(we);
				iter.close();
				}

			throw we;
			}
		catch (Throwable th)
			{
			// Any non-WBEM throwable is wrapped as CIM_ERR_FAILED with the original kept as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter)
				{
				iter.setException(we);
				iter.close();
				}

			throw we;
			}
		}

	/**
	 * @param iter
	 * @param op
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @param expectedValues
	 * @throws WBEMException
	 * 
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
		boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
		{

		short poolID = -1;
		long ldevNum = -1;
		short tierNum = -1;

		// le tous ceux qui sont managés
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try
			{
			// For each managed device, AOU pools are fetched with -1 in the pool ID slot, where
			// the association path passes a specific pool ID.
			for (RMIObjectMapping device : devices)
				{
				/***********************************
				 * Le ThinPool
				 ***********************************/
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, -1L, ThinPool.ThinPoolType.AOU, true);
				LinkedList<ThinPool> thinPools = callback.getReturnValue();
				callback = null;

				ThinPool thinPool;

				while (null != (thinPool = thinPools.poll()))
					{
					// Tier -1 and ldevNum -1 make the helper walk every tier and every LDEV of the
					// pool; isAssocCall false makes it emit association objects.
					getStorageVolumesFromThinPool(device.getRMIObject(), iter, op, propertyList, isObjectPath, thinPool.getPoolID(), (short) -1, -1, false);
					}
				}

			}
		catch (WBEMException we)
			{
			if (null != iter)
				{
				iter.setException(we);
				iter.close();
				}

			throw we;
			}
		catch (Throwable th)
			{
			if (null != iter)
				{
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();

				throw we;
				}
			}
		finally
			{
			// The try block never calls done() itself, so the finally block marks completion after
			// a normal loop, unless a catch already closed the iterator.
			if (iter != null && !iter.isDone())
				iter.done();
			}
		}

	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException
		{
		try
			{
			CIMObjectPath opStorageVolume;
			CIMObjectPath opStorageTier;
			String pnStorageVolume = getReference2PropertyName();
			String pnStorageTier = getReference1PropertyName();
			// The Member key holds the volume path; the device is then resolved from that path's
			// SystemName.
			opStorageVolume = (opObjectName.getKey(pnStorageVolume) != null ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null);
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
			CIMInstance instStorageVolume = null;
			// A failed lookup leaves the instance null, so the request falls through to
			// CIM_ERR_NOT_FOUND at the end.
			try
				{
				instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
				}
			catch (WBEMException we)
				{
				// do nothing
				}
			if (null != instStorageVolume)
				{
				opStorageTier = (opObjectName.getKey(pnStorageTier) != null ? (CIMObjectPath) opObjectName.getKey(pnStorageTier).getValue() : null);
				CIMInstance instStorageTier = null;
				// Tier lookup failures are swallowed in the same way and end in CIM_ERR_NOT_FOUND.
				try
					{
					instStorageTier = getReference1Instrumentation().getInstance(opStorageTier, null);
					}
				catch (WBEMException we)
					{
					// do nothing
					}
				if (null != instStorageTier)
					{
					String instanceID = (String) instStorageTier.getPropertyValue("InstanceID");
					// The tier's InstanceID gives pool ID at index 0 and tier index at index 1, as
					// in assocEnumerate.
					short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
					String ldev = (String) instStorageVolume.getPropertyValue("DeviceID");
					if (null != instanceIDVals)
						{
						short poolID = instanceIDVals[0];
						short tier = instanceIDVals[1];

						ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
						if (null != thinPool)
							{
							TierInfo[] tierInfo = thinPool.getTierInfo();
							// The tier index must fall inside the pool's tier array, and that tier
							// must be built from the volume's DeviceID; for example, tier 2 in a
							// pool with two tiers fails the length test.
							if (null != tierInfo && tierInfo.length > tier && tierInfo[tier].createdFromLDev(ldev))
								{
								// The association is built from the paths of the fetched
								// instances, not from the request's keys.
								return generateInstance(opObjectName, propertyList, instStorageTier.getObjectPath(), instStorageVolume.getObjectPath());
								}
							}
						}
					}
				}
			}
		catch (WBEMException we)
			{
			throw we;
			}
		catch (Throwable th)
			{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}

		// Reached for every case where a lookup, parse, range or LDEV check fails.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
		}

	/**
	 * Sends results for one pool into iter; tierNum -1 means all tiers, ldevNum -1 means all LDEVs
	 * of each tier, and isAssocCall picks volumes over association objects.
	 */
	private void getStorageVolumesFromThinPool(RMIObjectCache objCache, CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, boolean isObjectPath,
		short tPoolID, short tierNum, long ldevNum, boolean isAssocCall) throws Exception
		{
		ThinPool tp = ThinPool.find(objCache, tPoolID, true);
		if (tp != null)
			{
			TierInfo[] tierInfos = tp.getTierInfo(); // tierInfo = all the tiers of one pool
			// A pool without tiers adds nothing.
			if (null == tierInfos || 0 == tierInfos.length)
				return;

			// A given tier index narrows the loop to that one tier; with three tiers, tierNum 2
			// keeps tierInfos[2], and tierNum 3 returns with nothing added.
			if (-1 != tierNum)
				{
				if (tierNum >= tierInfos.length) // doesnt exist
					{
					return;
					}
				TierInfo tmpTierInfo = tierInfos[tierNum];
				tierInfos = new TierInfo[1];
				tierInfos[0] = tmpTierInfo;
				}

			for (TierInfo tierInfo : tierInfos)
				{
				// With a specific ldevNum only tiers created from that LDEV are used, and only
				// that LDEV is emitted for them.
				if (-1l == ldevNum || tierInfo.createdFromLDev(ldevNum))
					{
					// Tier :
					CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(op, tierInfo);
					// tierInfo = one tier
					// StorageVolume
					Long[] ldevs = -1l == ldevNum ? tierInfo.getLDevs() : new Long[] { ldevNum };
					for (Long ldev : ldevs)
						{
						// The volume is looked up by the LDEV's decimal string on the device
						// mapped from the tier's serial number rather than objCache; LDEV 1234 is
						// searched as "1234".
						DeviceNumber dn = DeviceNumber.find(Long.toString((long) ldev), RMIObjectMapping.getRMIObjectMapping(tierInfo.getSerialNumber()).getRMIObject());
						CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
						if (isObjectPath)
							{
							CIMObjectPath retOP;
							// Association calls return the volume path alone; enumeration returns
							// the association path joining tier and volume.
							if (!isAssocCall)
								retOP = generateObjectPath(op, opStorageTier, opStorageVolume);
							else
								retOP = opStorageVolume;
							// Null paths from the generators are skipped rather than added.
							if (retOP != null)
								iter.add(retOP);
							}
						else
							{
							CIMInstance ret = null;
							if (!isAssocCall)
								ret = generateInstance(op, propertyList, opStorageTier, opStorageVolume);
							else
								ret = getReference2Instrumentation().generateInstance(op, propertyList, dn);
							
							// Null instances are skipped in the same way.
							if (ret != null)
								iter.add(ret);
							}
						}
					}
				}

			}
		else
			mLogger.info("Could not find a thin pool with ID: " + tPoolID);
		}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
		String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
		{
		try
			{
			if (null != assocName && "HITACHI_MemberOfStorageTier".equalsIgnoreCase(assocName.getObjectName()))
				{
				// Unlike assocEnumerate, only role is checked here, and the existence check below
				// always runs.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
					// StorageTier
					{
					if (getReference1Instrumentation().instanceExists(objectName))
						{
						RMIObjectMapping map = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						String instanceID = (null != objectName.getKey("InstanceID") ? (String) objectName.getKey("InstanceID").getValue() : null);
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						if (null != instanceIDVals)
							{
							// StorageVolume
							getStorageVolumesFromThinPool(map.getRMIObject(), iter, objectName, propertyList, isObjectPath, instanceIDVals[0], instanceIDVals[1], -1L, false);
							}
						} // fin
					}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) // StorageVolume
					&& (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
					{
					if (getReference2Instrumentation().instanceExists(objectName))
						{
						// The tier lookup mirrors the volume side of assocEnumerate, but each
						// match emits an association rather than the tier alone.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						String strDevID = (null != objectName.getKey("DeviceID") ? (String) objectName.getKey("DeviceID").getValue() : null);
						DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						if (dn != null)
							{
							CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
							// Pool
							ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
							LinkedList<ThinPool> tps = callback.getReturnValue();
							callback = null;

							ThinPool tp;
							while (null != (tp = tps.poll()))
								{
								if (tp != null && tp.checkIfDNContainsPool(dn))
									{
									// Tier
									TierInfo[] tierInfos = tp.getTierInfo();

									for (TierInfo tierInfo : tierInfos)
										{
										if (tierInfo.createdFromLDev(strDevID))
											{
											// Both endpoint paths are built for every matching
											// tier, so the association carries the tier and the
											// volume.
											CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
											CIMObjectPath opStorageTier = getReference1Instrumentation().generateObjectPath(objectName, tierInfo);
											if (isObjectPath)
												{
												iter.add(generateObjectPath(assocName, opStorageTier, opStorageVolume));
												}
											else
												{
												iter.add(generateInstance(assocName, propertyList, opStorageTier, opStorageVolume));
												}
											}
										}
									}
								}

							}
						else
							{
							mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
							}
						}// fin

					}
				}
			// done() is reached even when the assocName or role test failed and nothing was added.
			if (null != iter)
				iter.done();
			}
		catch (WBEMException we)
			{
			if (null != iter)
				{
				iter.setException(we);
				iter.close();
				}

			throw we;
			}
		catch (Throwable th)
			{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Unlike the other methods, unexpected throwables are logged at SEVERE before they are
			// wrapped and rethrown.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			
			if (null != iter)
				{
				iter.setException(we);
				iter.close();
				}

			throw we;
			}
		}
	}
