package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.TierInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class represents the instrumentation class for
 * HITACHI_TierDomainStorageTier.
 * 
 */
public final class TierDomainStorageTierInstrumentation extends BaseAssocInstrumentation
{
	protected TierDomainStorageTierInstrumentation()
	{
		// Both sides are looked up by fully qualified class name, so renaming or moving either
		// instrumentation class breaks this association.
		super("HITACHI_TierDomainStorageTier",
		        "HITACHI_TierDomain", "Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"),
		        "HITACHI_StorageTier", "Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
	}

	/**
	 * This method is used to get an instance of HITACHI_TierDomainStorageTier,
	 * given the CIMObjectPath of that instance.
	 * 
	 * @param opObjectName
	 *            the CIMObjectPath that represents the specific instance of
	 *            HITACHI_TierDomainStorageTier to get.
	 * 
	 * @param propertyList
	 *            determines which properties of the desired instance should be
	 *            populated into the CIMInstance.
	 * 
	 * @return the CIMInstance that represents the desired instance of
	 *         HITACHI_TierDomainStorageTier.
	 * 
	 * @throws WBEMException
	 *             if an error occurs getting the instance/when instance not
	 *             found.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException
	{
		try
		{
			// Retrieve Key Property values
			CIMObjectPath opTierDomain = null != opObjectName.getKey("Antecedent") ? (CIMObjectPath) (opObjectName.getKey("Antecedent")).getValue() : null;
			CIMObjectPath opStorageTier = null != opObjectName.getKey("Dependent") ? (CIMObjectPath) (opObjectName.getKey("Dependent")).getValue() : null;

			if ((null != opTierDomain) && (null != opStorageTier))
			{
				// retrieve actual device system name
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTierDomain, "Name");
				String tierDomainSysName = device.getStorageSystemName();

				String storageTierInstanceID = null != opStorageTier.getKey("InstanceID") ? (String) (opStorageTier.getKey("InstanceID")).getValue() : null;
				String tierDomainName = null != opTierDomain.getKey("Name") ? (String) (opTierDomain.getKey("Name")).getValue() : null;

				if ((null != storageTierInstanceID) && (null != tierDomainName))
				{
					// parse for poolid
					String tierDomainPoolID = ProviderLibs.getEndString(tierDomainName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// Retrieve Actual device system name and pool ID
					String[] storageTierSysName = new String[1];
					short[] storageTierInstanceIDVals = TierInfo.getStorageTierInstanceIDValues(storageTierInstanceID, storageTierSysName);
					// Element 0 of the parsed InstanceID is the pool ID.
					String storageTierPoolID = String.valueOf(storageTierInstanceIDVals[0]);

					// system name and pool ID must match
					if ((null != tierDomainSysName) && tierDomainSysName.equals(storageTierSysName[0]) && (storageTierPoolID.equals(tierDomainPoolID)))
					{
						// verify the storage tier exists
						if (getReference2Instrumentation().instanceExists(opStorageTier))
						{
							try
							{
								short poolID = storageTierInstanceIDVals[0];

								// This is a numeric recheck of the same pool ID that has already
								// been matched as text.
								if (poolID == Short.parseShort(tierDomainPoolID))
								{
									return generateInstance(opObjectName, propertyList, opTierDomain, opStorageTier);
								}
							}
							catch (NumberFormatException nfe)
							{
								// not a numeric pool ID; reported as not found below
							}
						}
					}
				}
			}

		}
		catch (Throwable th)
		{
			// Parse errors and WBEMExceptions from the lookups are all reported as CIM_ERR_FAILED.
			// Only the fall-through gives CIM_ERR_NOT_FOUND.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}
	
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorageTier)
	{
		// An empty table is returned when the path or its InstanceID is null, or when the
		// InstanceID cannot be parsed.
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// get reference
		String instanceID = (null != opStorageTier) && (null != opStorageTier.getKey("InstanceID")) ? (String)(opStorageTier.getKey("InstanceID")).getValue(): null;
		
		try
		{
			if(null != instanceID)
			{
				short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(instanceID, null);
				
				if(null != instanceIDVals)
				{
					hTable.put("SystemName",  instanceID);
					String poolID = String.valueOf(instanceIDVals[0]);
					hTable.put("PoolID", poolID);
				}
			}
		}
		catch(WBEMException we)
		{
			// A parse failure is logged and not thrown, so the caller gets the table as filled so
			// far.
			mLogger.warning(we.getMessage());
		}	
		
		return hTable;
	}
	
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opTierDomain)
	{
		// This method never throws. The table stays empty when the TierDomain path has no Name
		// key.
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		//get reference
		String name = (null != opTierDomain) && (null != opTierDomain.getKey("Name")) ? (String)(opTierDomain.getKey("Name")).getValue():null;
		if(null != name)
		{
			hTable.put("InstanceID", name);
			String poolID = ProviderLibs.getEndString(name);
			hTable.put("PoolID", poolID); 
		}
		
		return hTable;
	}	
}
