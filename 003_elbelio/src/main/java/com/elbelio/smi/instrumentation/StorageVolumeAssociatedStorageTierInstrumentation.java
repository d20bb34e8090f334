/*
 * Answers CIM association requests that link storage tiers of tiered thin pools to the storage
 * volumes those tiers were built from. Each request first resolves the managed device from the
 * given object path. The code then loads the device's AOU thin pools and walks each pool's
 * TierInfo array and its LDEV lists, matching volumes through DeviceNumber. A shared private
 * helper emits either the association objects or the volumes themselves, and every result goes
 * into the caller's CustomCloseableIterator. On success the iterator is marked done; on failure
 * the exception is recorded on it and it is closed.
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

public final class StorageVolumeAssociatedStorageTierInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Creates a new instance of the class
	 */
	protected StorageVolumeAssociatedStorageTierInstrumentation()
	{
		// The two endpoint instrumentations are looked up by fully qualified class name, so both
		// must be obtainable through BaseInstrumentation when this constructor runs.
		super("HITACHI_StorageVolumeAssociatedStorageTier",
		      "HITACHI_StorageTier",
		      "GroupComponent",
		      BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"),
		      "HITACHI_StorageVolume",
		      "PartComponent",
		      BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
	}

	/**
	 * Returns the objects at the far end of the association: volumes when starting from a tier,
	 * tiers when starting from a volume. With shouldTestInst false, the existence check on the
	 * source object is skipped.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
	                           CIMObjectPath assocName,
	                           CIMObjectPath objectName,
	                           String resultClass,
	                           String role,
	                           String resultRole,
	                           String[] propertyList,
	                           String filterQueryLanguage,
	                           String filterQuery,
	                           boolean continueOnError,
	                           boolean isObjectPath,
	                           boolean shouldTestInst)
			throws WBEMException
	{
		try
		{
			// Any other association name adds nothing, but still reaches iter.done() below.
			if ( (null != assocName) &&
			     (("HITACHI_StorageVolumeAssociatedStorageTier").equalsIgnoreCase(assocName.getObjectName())))
			{
				// Tier side: role must be null or name the tier reference, and resultRole must be
				// null or name the volume reference.
				if ( (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
				     ((null==role) || (role.equalsIgnoreCase(getReference1PropertyName()))) &&
				     ((null==resultRole) || (resultRole.equalsIgnoreCase(getReference2PropertyName()))) )
				{
					//Requesting StorageTier
					if ( (!shouldTestInst) || (getReference1Instrumentation().instanceExists(objectName)) )
					{
						//Navigate from StorageTier to Managed Device
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								(CIMObjectPath) objectName, "InstanceID");
						
						// A missing InstanceID key passes null to the parser; when the parser
						// returns null, no volumes are added.
						String instanceID = (null != objectName.getKey("InstanceID") ?
								(String) objectName.getKey("InstanceID").getValue() : null);

						//Pool ID and tier number are parsed from the InstanceID
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						if (null != instanceIDVals){	
							// The parsed pool ID and tier number select one tier, and isAssocCall
							// true makes the helper add volume paths or instances rather than
							// association objects.
							getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath, instanceIDVals[0], instanceIDVals[1], true);
						}							
					}
				}
				else if ( (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) &&
				          ((null==role) || (role.equalsIgnoreCase(getReference2PropertyName()))) &&
						  ((null==resultRole) || (resultRole.equalsIgnoreCase(getReference1PropertyName()))) &&
						  ((!shouldTestInst) || (getReference2Instrumentation().instanceExists(objectName))) )
				{
					//Requesting StorageVolume
					
					//Navigate from StorageVolume to Managed Device
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							(CIMObjectPath) objectName, "SystemName");
					
					String strDevID = (null != objectName.getKey("DeviceID") ?
							(String) objectName.getKey("DeviceID").getValue() : null);
					
					// The volume is identified by its DeviceID key within the device found through
					// SystemName; a null result is only logged.
					DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
					
					if (dn != null){
						CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
						// The pool list is narrowed to the volume's own thin pool and to AOU
						// pools.
						ThinPool.getThinPools(device.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
						LinkedList<ThinPool> tps = callback.getReturnValue();
						callback = null;
						ThinPool tp;
						// poll removes each pool as it is read, so the loop ends once the list is
						// drained.
						while ((null != (tp = tps.poll()))) {
							if ((tp != null) && (tp.checkIfDNContainsPool(dn))){

								TierInfo[] tierInfos = tp.getTierInfo();

								for(TierInfo tierInfo : tierInfos){
									// Every tier of a matching pool that reports being created
									// from this DeviceID yields one tier result, as either an
									// object path or an instance depending on isObjectPath.
									if(tierInfo.createdFromLDev(strDevID)){
										if (isObjectPath){
											iter.add(getReference1Instrumentation().generateObjectPath(assocName, tierInfo));
										}else{
											iter.add(getReference1Instrumentation().generateInstance(assocName, propertyList, tierInfo));
										}
									}
								}
							}
						}						
					}
					else
					{
						// A missing volume is not an error; the iterator is still completed with
						// no entries.
						mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);			
					}		
				}
			}

			// Marks the end of the results only after every add has succeeded; the catch blocks
			// below close the iterator instead.
			if ( null != iter ) iter.done();
		}
		catch (WBEMException we)
		{
			if ( null != iter )
			{
				iter.setException(we);
				iter.close();
			}
			// The WBEMException is recorded on the iterator first, so a consumer reading from it
			// also sees the failure, and then it is rethrown unchanged.
			throw we;
		}
		catch (Throwable th)
		{
			// Any other failure becomes a CIM_ERR_FAILED WBEMException that keeps the original
			// throwable as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if ( null != iter )
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	//Enumerates all names of the association
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
						  CIMObjectPath op,
						  String[] propertyList,
						  String filterQueryLanguage,
						  String filterQuery,
						  boolean continueOnError,
						  boolean isObjectPath, 
						  Hashtable<String, Object> expectedValues,
						  final ReferenceInfo refInfo) 
			throws WBEMException
	{
		short poolID = -1;
		long ldevNum = -1L;
		short tierNum = -1;
		
		// Enumeration covers every registered managed device, not only the one named by op.
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		
		try
		{
			//Handles each managed device
			for(RMIObjectMapping device : devices){

				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();

				// Passes -1 as the pool ID, unlike the calls that pass a volume's own pool ID, and
				// asks only for AOU pools.
				ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1, -1L, ThinPool.ThinPoolType.AOU, true);
				LinkedList<ThinPool> thinPools = callback.getReturnValue();
							
				//Get the information we care about for each thin pool
				for(ThinPool thinPool : thinPools){
					// A tier number of -1 keeps all tiers of each pool, and isAssocCall false
					// makes the helper emit association objects.
					getStorageVolumesFromThinPool(device.getRMIObject(), iter, op, propertyList, isObjectPath, thinPool.getPoolID(),  (short)-1, false);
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
			return;
		} finally {
			CommonClassAsList<ThinPool> callback = null;
			
			//Ensure that the iterator is complete
			if (iter != null && !iter.isDone()){
				iter.done();
			}
		}
	}

	//Returns the association instance if the StorageVolume belongs to the StorageTier
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
	throws WBEMException
	{

		try
		{
			// Get the StorageVolume
			String pnStorageVolume = getReference2PropertyName();

			// The volume reference is read from the key named by the reference 2 property; without
			// that key, the method falls through to the NOT_FOUND exception.
			CIMObjectPath opStorageVolume = (opObjectName.getKey(pnStorageVolume) != null ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null);
			
			//Blank will not work..
			if (null != opStorageVolume)
			{
				//Navigate from Storage Volume to Managed Device
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath((CIMObjectPath) opStorageVolume, "SystemName");

				// Request the instance from the StorageVolume Instrumentation
				CIMInstance instStorageVolume = null;
				// A failed volume lookup is swallowed, which leaves the instance null and also
				// ends in NOT_FOUND.
				try { instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null); } catch (WBEMException we) {}

				if (null != instStorageVolume)
				{
					// Get the StorageTier
					String pnStorageTier = getReference1PropertyName();

					// The tier reference is read the same way, from the key named by the reference
					// 1 property.
					CIMObjectPath opStorageTier = (opObjectName.getKey(pnStorageTier) != null ? (CIMObjectPath) opObjectName.getKey(pnStorageTier).getValue() : null);
					
					// Request the instance from the StorageTier Instrumentation
					CIMInstance instStorageTier = null;
					try { instStorageTier = getReference1Instrumentation().getInstance(opStorageTier, null); } catch (WBEMException we) {}

					if (null != instStorageTier)
					{		
						String instanceID = (String) instStorageTier.getPropertyValue("InstanceID");

						// Parses the tier's InstanceID into {pool ID, tier number}; a null result
						// means the pair cannot be matched.
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);

						String ldev = (String) instStorageVolume.getPropertyValue("DeviceID");

						if (null != instanceIDVals){

							short poolID = instanceIDVals[0];
							// For example, a parse result of {5, 1} checks tier index 1 of pool 5
							// on the volume's device.
							short tier = instanceIDVals[1];
							
							ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
							
							if(null != thinPool){
								TierInfo[] tierInfo = thinPool.getTierInfo();

								// The length check keeps the index inside the array: a pool with a
								// single tier has length 1, which fails for tier 1, so the result
								// is NOT_FOUND instead of an array exception.
								if ((null != tierInfo) && (tierInfo.length > tier) && ((tierInfo[tier].createdFromLDev(ldev)))){

									// The association is built from the object paths of the two
									// fetched instances rather than the paths the caller supplied.
									return generateInstance(opObjectName, propertyList,
											instStorageTier.getObjectPath(),
											instStorageVolume.getObjectPath());
								}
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
		// Reached whenever a lookup returns null or the volume is not part of the tier.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}


	/**
	 * Adds one entry for each AOU pool volume in the selected tiers of pool tPoolID. isAssocCall
	 * selects volume results (true) or association results (false). A tierNum of -1 means all
	 * tiers.
	 */
	private void getStorageVolumesFromThinPool(RMIObjectCache objCache, CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, boolean isObjectPath, short tPoolID, short tierNum, boolean isAssocCall) throws Exception{

		CIMObjectPath opStorageTier;
		CIMObjectPath opStorageVolume;

		ThinPool tp = ThinPool.find(objCache, tPoolID, true);

		// Pools that are missing or fail the tier-control check add nothing and are only logged.
		if((tp != null) && (isThinPoolTiered(tp))){
			TierInfo[] tierInfos = tp.getTierInfo();

			// An empty or absent tier array adds nothing.
			if ((null == tierInfos) || (0 == tierInfos.length)) return;

			//Restrict to a single tier when one is requested
			if (-1 != tierNum)
			{
				// For example, with three tiers, tierNum 2 narrows the array to just the tier at
				// index 2, while tierNum 3 returns without adding anything.
				if (tierNum >= tierInfos.length) return;
				TierInfo tmpTierInfo = tierInfos[tierNum];
				tierInfos = new TierInfo[1];
				tierInfos[0] = tmpTierInfo;
			}

			for(TierInfo tierInfo : tierInfos){

				// The tier path depends only on the tier, so it is built once and shared by all of
				// that tier's volumes.
				opStorageTier = getReference1Instrumentation().generateObjectPath(op, tierInfo);

				Long[] ldevs = tierInfo.getLDevs();

				for(Long ldev : ldevs){
					// Each LDEV number is converted to its decimal string form to look up the
					// DeviceNumber on the same device cache.
					DeviceNumber dn = DeviceNumber.find(ldev.toString(), objCache);

					// Only LDEVs reported as AOU pool volumes produce results; other LDEVs listed
					// under the tier are skipped.
					if(dn.isAOUPoolVol()){
						
						opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
						
						if (isObjectPath)
						{
							CIMObjectPath retOP;
							
							// For an associator call, the caller wants the volume itself, so the
							// association path is not built.
							if (!isAssocCall){
								retOP = generateObjectPath(op, opStorageTier, opStorageVolume);
							}else{
								retOP = opStorageVolume;
							}
							
							if (retOP != null){
								iter.add(retOP);
							}
							
						}
						else
						{						
							CIMInstance ret;
							
							if (!isAssocCall){
								ret = generateInstance(op, propertyList, opStorageTier, opStorageVolume);
							}else{
								ret = getReference2Instrumentation().generateInstance(op, propertyList, dn);
							}
							
							if (ret != null){
								iter.add(ret);
							}
						}
					}
				}
			}
		}
		else{
			mLogger.info("Could not find a thin pool with ID: " + tPoolID);
		}
	}

	/**
	 * Treats a pool as tiered when any of bits 0x80, 0x40 or 0x20 of its tier control value is
	 * set.
	 */
	private boolean isThinPoolTiered(ThinPool tp){
		boolean ret = false;

		short tierCtrlInf = tp.getTierControlInfo();

		// For example, 0x41 fails the 0x80 test and passes the 0x40 test, so the result is true,
		// while 0x1F passes none of the three tests and the result is false.
		if((tierCtrlInf & 0x80) == 0x80){
			ret = true;
		}
		else if((tierCtrlInf & 0x40) == 0x40){
			ret = true;
		}
		else if((tierCtrlInf & 0x20) == 0x20){
			ret = true;
		}

		return ret;
		
	}
	
	/**
	 * Returns association objects (paths or instances) that reference the given tier or volume.
	 * Unlike assocEnumerate, it always checks that the source object exists.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter,
	                         CIMObjectPath assocName,
	                         CIMObjectPath objectName,
	                         String role,
	                         String[] propertyList,
	                         String filterQueryLanguage,
	                         String filterQuery,
	                         boolean continueOnError,
	                         boolean isObjectPath)
			throws WBEMException
	{
		try
		{
	        if ( (null != assocName) &&
	             (("HITACHI_StorageVolumeAssociatedStorageTier").equalsIgnoreCase(assocName.getObjectName())))
	        {
	            if ( (objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName())) &&
	                 ((null==role) || (role.equalsIgnoreCase(this.getReference1PropertyName()))) )
	            {	            	
	            	if (this.getReference1Instrumentation().instanceExists(objectName))
	            	{
	            	//Navigate from StorageTier to Managed Device
	            				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
    						    			(CIMObjectPath) objectName, "InstanceID");
							
						//Get InstanceID property
						String instanceID = (null != objectName.getKey("InstanceID") ?
    			    					(String) objectName.getKey("InstanceID").getValue() : null);

						//Parse pool ID and tier number from the InstanceID
						short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
						
						if (null != instanceIDVals){
							// isAssocCall false makes the helper add association objects rather
							// than volumes.
							getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath, instanceIDVals[0], instanceIDVals[1], false);							
						}
	            	}

	            }
	            else if ( (objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName())) &&
	                      ((null==role) || (role.equalsIgnoreCase(this.getReference2PropertyName()))) &&
	            		  this.getReference2Instrumentation().instanceExists(objectName) )
	            {
					//Navigate from StorageVolume to ManagedDevice
	            	RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(
	            			(CIMObjectPath) objectName, "SystemName");

	            	RMIObjectCache rmiObj = mapping.getRMIObject();

	            	String strDevID = (null != objectName.getKey("DeviceID") ?
	            			(String) objectName.getKey("DeviceID").getValue() : null);

	            	DeviceNumber dn = DeviceNumber.find(strDevID, rmiObj);
	            	
					if (dn != null){
						// The volume's pool ID is kept so that tiers can also be filtered by pool
						// in the loop below.
						short dnPoolID = dn.getThinPoolID();
						
						CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
						ThinPool.getThinPools(mapping.getRMIObject(), callback, dn.getThinPoolID(), -1L, ThinPool.ThinPoolType.AOU, true);
						LinkedList<ThinPool> tps = callback.getReturnValue();
						callback = null;
						
						ThinPool tp;
						while ((null != (tp = tps.poll()))) {
							if ((tp != null) && (tp.checkIfDNContainsPool(dn))){

								TierInfo[] tierInfos = tp.getTierInfo();
																
								for(TierInfo tierInfo : tierInfos){
									// Tiers are matched on the pool ID and on createdFromLDev. So
									// only the tier holding the volume yields an association.
									if ((tierInfo.getPoolID() == dnPoolID) && (tierInfo.createdFromLDev(strDevID))){
										// Both endpoint paths are generated from objectName, while
										// the association itself is generated from assocName.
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
	            }
	        }

	        // As in assocEnumerate, a request for an unknown association name or an unmatched
	        // source class still ends with a completed, empty iterator.
	        if ( null != iter ) iter.done();
		}
		catch (WBEMException we)
		{
			if ( null != iter )
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Unexpected failures are logged at SEVERE with their stack trace before being
			// recorded on the iterator and rethrown.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if ( null != iter )
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
