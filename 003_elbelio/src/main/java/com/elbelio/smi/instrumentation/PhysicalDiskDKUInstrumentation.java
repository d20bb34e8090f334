/*
 * Serves the HITACHI_PhysicalDiskDKU association, which links a DKU chassis as GroupComponent to
 * physical disks as PartComponent. Starting from a chassis path, assocEnumerate resolves the
 * chassis, turns its Tag into SystemName and ChassisLocation filters and hands disk enumeration to
 * the disk instrumentation. Starting from a disk path, it parses the disk Tag into two device ID
 * values and looks up the chassis location. enumerate and refEnumerate feed PDEVInfoEntry records
 * through the inner Callback, which builds the association path or instance for each entry that
 * has a chassis location. getInstance accepts a pair of references only when the disk's recorded
 * chassis location matches the chassis tag. Each enumerating method records a failure on the
 * shared iterator and closes it before rethrowing as WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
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

/** The PhysicalDiskDKU associator
 * 
 */
public class PhysicalDiskDKUInstrumentation extends BaseAssocInstrumentation
	{	
	/**
	 * Registers the chassis class under the GroupComponent role as reference 1 and the physical
	 * disk class under PartComponent as reference 2. The methods below reach both sides only
	 * through the getReference1 and getReference2 accessors that these arguments feed.
	 */
	protected PhysicalDiskDKUInstrumentation()
		{
		super(
				"HITACHI_PhysicalDiskDKU",
				"HITACHI_DKUChassis",
				"GroupComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
				"HITACHI_PhysicalDisk",
				"PartComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation")
				);
		}
	
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String resultClass, final String role, final String resultRole, final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException
		{
		try
			{
			// Stays true unless the work is handed to another enumerate call that finishes the
			// iterator itself. This keeps done() from being called twice on the same iterator.
			boolean needToCloseIter = true;
			//enumerateReferences will do the below if, however within assocEnumerate, this may be called with the 
			//getInstance with the actual assocName, so check it again here just in case, no harm
			if(null != assocName && "HITACHI_PhysicalDiskDKU".equalsIgnoreCase(assocName.getObjectName()))
				{
				/* if the source object is the ref1 type (group component) */
				if(objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference1PropertyName())) && (null==resultRole || resultRole.equalsIgnoreCase(this.getReference2PropertyName())))
					{
					@SuppressWarnings("unchecked")
					CIMInstance dkuInst = null;
					try
						{
						dkuInst = this.getReference1Instrumentation().getInstance(objectName, new String[]{});
						}
					catch(WBEMException e)
						{
						// A chassis that does not exist gives an empty result rather than an
						// error. Only CIM_ERR_NOT_FOUND is swallowed; any other failure reaches
						// the outer handlers, which close the iterator.
						if(e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
							throw e;
						//if not found, just set to null
						}
					if(null != dkuInst)
						{
						//valid dku
						@SuppressWarnings("unchecked")
						CIMObjectPath opDKU = dkuInst.getObjectPath();
						// The filters are built from the resolved instance's path, so the Tag
						// comes from the chassis instrumentation rather than from the caller's
						// request.
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> depSearchProps = this.getReference2SearchProperties(opDKU);
						//and create a dependency path from the source
						CIMObjectPath depOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), assocName.getNamespace(), this.getReference2ClassName(), null); 
						//now, enum the dependency item
						//have to handle the closing of the iter ourself since the sub enum will also request to close it
						needToCloseIter = false;
						// The disk instrumentation receives the chassis filters as its expected
						// values, with a null refInfo. From this point it is responsible for
						// finishing iter.
						this.getReference2Instrumentation().enumerate(iter, depOP, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, (Hashtable<String, Object>)depSearchProps, null);
						}
					}
				/* if the object is the last type, just get the source type to create a ref to and return it */
				else if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName())) && (null==resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName())))
					{
					/* assume the PhysicalDisk tag was used */
					@SuppressWarnings("unchecked")
					CIMProperty<String> tagProp = (CIMProperty<String>) objectName.getKey("Tag");
					// A disk path without a Tag key adds nothing, and the iterator is simply
					// finished below.
					if(null != tagProp)
						{
						String tagVal = tagProp.getValue();
						//if a valid tag
						int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal, null);
						// A null result means the tag could not be parsed. Otherwise, the first
						// two values are the device IDs used to locate the disk in its chassis.
						if(null != deviceIDValues)
							{
							//if a valid tag, get the chassis
							String chassisLocation = null;
							try
								{
								ChassisInfo info = ChassisInfo.getChassisInfo(ProviderLibs.getSerialFromString(tagVal));
								chassisLocation = info.getChassisLocation(deviceIDValues[0], deviceIDValues[1]);
								}
							catch(WBEMException we)
								{
								// A ChassisInfo failure is only logged. chassisLocation stays
								// null, so the request ends with no result instead of an error.
								mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);								
								}
							if( null != chassisLocation)
								{
								/* attempt to find a managed device */
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
								// The chassis reference is generated from the disk's path, the RMI
								// object of the device that owns the disk's Tag, and the chassis
								// location.
								if(isObjectPath)
									iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject(), String.valueOf(chassisLocation)));
								else
									iter.add(this.getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject(), String.valueOf(chassisLocation)));
								}
							}
						}
					}
				}
			//need to close it if not handled above
			if(null != iter && needToCloseIter)
				iter.done();
			}
		catch(WBEMException we)
			{
			if(null != iter)
				{
				// The error is set and the iterator is closed before rethrowing, so a consumer
				// reading the iterator also sees the failure.
				iter.setException(we);
				iter.close();
				}
			throw we;
			}
		catch(Throwable th)
			{
			// Any non-WBEM throwable is wrapped as CIM_ERR_FAILED and gets the same iterator
			// handling.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
				{
				iter.setException(we);
				iter.close();
				}
			throw we;				
			}

		}			
	
	/**
	 * Receives each PDEVInfoEntry produced by getPDEVInfoEntry and adds one association path or
	 * instance to the iterator it was given. returnItem returns false only when that iterator is
	 * already closed. A failure closes the iterator but still returns true.
	 */
	private class Callback<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>
		{
		protected Callback(CustomCloseableIterator<?> iter,
    			boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,  String[] propertyList)
			{
			super(iter, isObjectPath, refInfo, op, propertyList);
			}

		@Override
		public boolean returnItem(E item)
			{
			boolean ret = true;
			if(mIter.isClosed())
				ret = false;
			else
				{
				try
					{
					//create the association, add it
					PDEVInfoEntry entry = item;
					// Disks with no chassis location belong to no DKU, so they are skipped without
					// error.
					if(null == entry.getChassisLocation())
						return ret;
					// The owning device is looked up by the entry's serial number. An unknown
					// serial number closes the iterator with an error.
					RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber());
					if(null == device)
						throw new WBEMException("could not locate managed device: " + entry.getSerialNumber());
					RMIObjectCache rmiObj = device.getRMIObject();
					// The chassis reference is keyed by the device's RMI object and the entry's
					// chassis location. The disk reference is built from the entry itself, and the
					// two together form the association.
					CIMObjectPath opDKU = PhysicalDiskDKUInstrumentation.this.getReference1Instrumentation().generateObjectPath(mOP, rmiObj, String.valueOf(entry.getChassisLocation()));
					CIMObjectPath opPD = PhysicalDiskDKUInstrumentation.this.getReference2Instrumentation().generateObjectPath(mOP, entry);
					if(mIsObjectPath)
						mIter.add(PhysicalDiskDKUInstrumentation.this.generateObjectPath(mOP, opDKU, opPD));
					else
						mIter.add(PhysicalDiskDKUInstrumentation.this.generateInstance(mOP, mPropertyList, opDKU, opPD));
					}
				catch(WBEMException we)
					{
					mIter.setException(we);
					mIter.close();
					}
				catch(Exception e)
					{
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
					mIter.setException(we);
					mIter.close();				
					}
				}
			return ret;
			}
		}
	
	/**
	 * Enumerates the association across every managed device. It does not use expectedValues,
	 * refInfo or the filter arguments.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException
		{
	    //get all the arrays
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try
			{
			//create a pass though iter, so that the uplaying iter can maintain control over opening and closing the iter
			PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);				
			// Each device gets its own Callback writing into the one passthrough iterator. The
			// chassis argument here is null, whereas refEnumerate passes a chassis ID in that same
			// position.
			for(RMIObjectMapping device : devices)
				{
				//create a callback iterator to handle the results
				Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(deviceIter, isObjectPath, null, op, propertyList); 
				//enumereate the PDEVInfoEntry
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, null, -1, -1);
				}
			}
		catch(WBEMException we)
			{
			if(null != iter)
				{
				iter.setException(we);
				iter.close();
				}
			throw we;
			}
		catch(Throwable th)
			{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
				{
				iter.setException(we);
				iter.close();
				}
			throw we;				
			}
		finally
			{
			// Finishes iter once, after all devices have been processed, unless an error has
			// already closed it.
			if(null != iter && !iter.isClosed())
				iter.done();
			}
		}

	/**
	 * Checks that a requested association exists. Both reference keys must be present and must
	 * resolve through their instrumentations, and the disk's recorded chassis location must equal
	 * the trailing part of the chassis tag. Every failed check ends in CIM_ERR_NOT_FOUND.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
		{
		try
			{
			String dkuPropName = this.getReference1PropertyName();
    		CIMObjectPath opDKU = null == op.getKey(dkuPropName)?null:(CIMObjectPath)op.getKey(dkuPropName).getValue();
    		String pdPropName = this.getReference2PropertyName();
    		CIMObjectPath opPD = null == op.getKey(pdPropName)?null:(CIMObjectPath)op.getKey(pdPropName).getValue();
	    	if(null == opPD || null == opDKU)
	    		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	    	//they needto get the instances
	    	CIMInstance instDKU = this.getReference1Instrumentation().getInstance(opDKU, new String[]{});
	    	CIMInstance instPD = this.getReference2Instrumentation().getInstance(opPD, new String[]{});
	    	
	    	//set the objectpaths
    		opPD = (CIMObjectPath)instPD.getObjectPath();
    		instPD = null;
    		opDKU = (CIMObjectPath)instDKU.getObjectPath();
    		instDKU = null;
    		
    		//get the tags
    		String dkuTag = ((CIMProperty<String>)opDKU.getKey("Tag")).getValue();
    		String pdTag = ((CIMProperty<String>)opPD.getKey("Tag")).getValue();
    		
	    	if(null != dkuTag && null != pdTag)
		    	{
		    	//both are valid, check the chassis location from both sides to make sure in the right spot
			    String chassisID = ProviderLibs.getEndString(dkuTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			   	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opPD, "Tag");
			   	int[] deviceIDValues = PDEVInfoEntry.parseTag(pdTag, null);
			   	if(null != deviceIDValues)
			   		{
				   	// The two values parsed from the disk tag select the entry. A missing entry or
				   	// a different chassis location falls through to the NOT_FOUND throw at the
				   	// end.
				   	PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
				   	if(null != entry && chassisID.equals(entry.getChassisLocation()))
				   		{
				   		//it all checks out
					   	return this.generateInstance(op, propertyList, opDKU, opPD);
				   		}
			   		}
		    	}
			}
		catch(WBEMException we)
			{
			throw we;
			}
		catch(Throwable th)
			{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}
		// Reached when either tag is null, the disk tag does not parse, or the chassis check
		// fails.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());		
		}	
	
	/**
	 * Builds the expected values used to enumerate the disks of one chassis. SystemName holds the
	 * full chassis tag and ChassisLocation holds its trailing part. A path without a Tag key
	 * yields an empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath opRef1)
		{
		Hashtable<String, Object> ret = new Hashtable<>();
		@SuppressWarnings("unchecked")
		CIMProperty<String> tagProp = (CIMProperty<String>) opRef1.getKey("Tag");
		if(null != tagProp)
			{
			String tag = tagProp.getValue();
			ret.put("SystemName", tag);
			String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ret.put("ChassisLocation", chassisID);
			}		
		return ret;
		}

	/**
	 * Returns the associations that reference the given object. Starting from a chassis, it
	 * streams that device's disk entries, restricted to the chassis ID, through Callback. Starting
	 * from a disk that exists, it finds the disk's entry and emits the single association to its
	 * chassis.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException
		{
		try
			{
			boolean needToCloseIter = true;
			//enumerateReferences will do the below if, however within assocEnumerate, this may be called with the 
			//getInstance with the actual assocName, so check it again here just in case, no harm
			if(null != assocName && "HITACHI_PhysicalDiskDKU".equalsIgnoreCase(assocName.getObjectName()))
				{
				if(objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference1PropertyName())))
					{
					@SuppressWarnings("unchecked")
					CIMInstance dkuInst = null;
					try
						{
						dkuInst = this.getReference1Instrumentation().getInstance(objectName, new String[]{});
						}
					catch(WBEMException e)
						{
						if(e.getID() != WBEMException.CIM_ERR_NOT_FOUND)
							throw e;
						//if not found, just set to null
						}
					if(null != dkuInst)
						{
						//valid dku
						@SuppressWarnings("unchecked")
						CIMObjectPath opDKU = dkuInst.getObjectPath();
						@SuppressWarnings("unchecked")
						CIMProperty<String> tagProp = (CIMProperty<String>) opDKU.getKey("Tag");
						if(null != tagProp)
							{
							String tag = tagProp.getValue();
							String chassisID = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if(null != chassisID)
								{
								RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDKU, "Tag");
								// From here this method does not finish iter. Only its error
								// handlers close it.
								needToCloseIter = false;

								//create a callback iterator to handle the results
								Callback<PDEVInfoEntry> callback = new Callback<PDEVInfoEntry>(iter, isObjectPath, null, opDKU, propertyList); 
								//enumereate the PDEVInfoEntry
								PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, chassisID, -1, -1);
								
								}
							}
						}
					}
				else if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null==role || role.equalsIgnoreCase(this.getReference2PropertyName()))
						&& this.getReference2Instrumentation().instanceExists(objectName))
					{
					// This branch is reached only when instanceExists confirmed the disk, so its
					// tag is parsed only after that check.
					@SuppressWarnings("unchecked")
					CIMProperty<String> tagProp = (CIMProperty<String>)objectName.getKey("Tag");
					if(null != tagProp)
						{
						//assume phystag
						String tagVal = tagProp.getValue();
						int[] deviceIDValues = PDEVInfoEntry.parseTag(tagVal, null);
						if(null != deviceIDValues)
							{
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
							RMIObjectCache rmiObj = device.getRMIObject();
							PDEVInfoEntry entry = PDEVInfoEntry.find(rmiObj, deviceIDValues[0], deviceIDValues[1]);
							// As in Callback, an entry without a chassis location produces no
							// association.
							if(null != entry && null != entry.getChassisLocation())
								{
								CIMObjectPath opDKU = this.getReference1Instrumentation().generateObjectPath(objectName, rmiObj, entry.getChassisLocation());
								CIMObjectPath opPD = this.getReference2Instrumentation().generateObjectPath(objectName, entry);
								if(isObjectPath)
									iter.add(generateObjectPath(objectName, opDKU, opPD));
								else
									iter.add(generateInstance(objectName, propertyList, opDKU, opPD));
								}
							}
						}
					}
				}
			//need to close it if not handled above
			if(null != iter && needToCloseIter)
				iter.done();
			}
		catch(WBEMException we)
			{
			if(null != iter)
				{
				iter.setException(we);
				iter.close();
				}
			throw we;
			}
		catch(Throwable th)
			{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
				{
				iter.setException(we);
				iter.close();
				}
			throw we;				
			}
		}
	}
