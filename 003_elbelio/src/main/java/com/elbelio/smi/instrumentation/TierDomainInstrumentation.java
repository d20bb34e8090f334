package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * This class represents the HITACHI_TierDomain instrumentation object.
 */
public class TierDomainInstrumentation extends BaseInstrumentation
{

	/**
	 * Default constructor
	 */
	public TierDomainInstrumentation()
	{
		super();
	}

	/**
	 * This method is used to enumerate instances of a HITACHI_TierDomain
	 * class, or the object paths of such instances, depending on the value of
	 * the isObjectPath parameter.
	 * 
	 * @param iter
	 *            the iterator that receives the results.
	 * 
	 * @param op
	 *            the CIMObjectPath object that represents the class whose
	 *            instances or object paths should be enumerated.
	 * 
	 * @param propertyList
	 *            the list of non-key properties of interest.
	 * 
	 * @param filterQueryLanguage
	 *            is currently unused.
	 * 
	 * @param filterQuery
	 *            is currently unused.
	 * 
	 * @param continueOnError
	 *            is currently unused.
	 * 
	 * @param isObjectPath
	 *            indicates whether to return instances or object paths.
	 * 
	 * @param expectedValues
	 *            a hashtable that contains the expected CIMProperty values.
	 *            This parameter will be null if the search definition for this
	 *            SMI-S profile does not contain the FROM list. If this value is
	 *            not null, this provider will use the definition for each
	 *            CIMProperty contained in this Hashtable to improve the
	 *            performance when searching for instances.
	 * 
	 * @param refInfo
	 *            a {@link ReferenceInfo} object if this method is called by the
	 *            instrumentation code for a REFERENCES or ASSOCIATORS method;
	 *            otherwise, <code>null</code>.
	 * 
	 * @throws WBEMException
	 *             if an error occurs while enumerating the object.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
	        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{

		// Get RMIObjectMapping objects
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name",
		        expectedValues, new String[]{
			        "Name", "SystemName"});

		try
		{
			// -1 is passed on when the query gives no PoolID.
			short poolID  = -1;
			// A PoolID value that is not a String throws ClassCastException, which the Throwable
			// handler reports as CIM_ERR_FAILED.
			String expPoolID = (null != expectedValues) ? (String)expectedValues.get("PoolID") : null;

			if(expPoolID != null){
				try{
					// Values outside -32768..32767 throw NumberFormatException just like
					// non-numeric text.
					poolID = Short.parseShort(expPoolID);	
				}
				 catch (NumberFormatException nfe)
	             {
	                 throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to convert " + expPoolID + " to short", null, nfe);
	             }
			}
			for (RMIObjectMapping device : devices)
			{
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPoolsTierAllocationOn(device.getRMIObject(), callback, poolID);

				LinkedList<ThinPool> thinPools = callback.getReturnValue();
				for (ThinPool thinPool : thinPools)
				{
					// A non-null refInfo takes precedence over isObjectPath.
					if (null != refInfo)
					{
						refInfo.addReference(iter, generateObjectPath(op, thinPool));
					}
					else if (isObjectPath == true)
					{
						iter.add(generateObjectPath(op, thinPool));
					}
					else
					{
						iter.add(generateInstance(op, propertyList, thinPool));

					}
				}

			}
		}
		catch (WBEMException we)
		{
			if(null != iter)
			{
				// The exception is set on iter before it is closed so that the consumer sees the
				// failure and not a short result. Only the success path calls done().
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
		catch (Throwable th)
		{
			// Every other failure, runtime errors included, reaches the caller as CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}			
			throw we;
		}

		
		if(null != iter)
		{
			iter.done();			
		}
		
	}

	/**
	 * This method is used to get the instance part of the HITACHI_TierDomain
	 * object.
	 * 
	 * @param op
	 *            the CIMObjectPath object that represents the namespace,
	 *            className for HITACHI_TierDomain class and relevant
	 *            key-properties.
	 * 
	 * @param propList
	 *            the list of non-key properties of interest.
	 * 
	 * @param args
	 *            the (ThinPool)
	 * 
	 * @return an CIMInstance instance of the required HITACHI_TierDomain
	 *         instance.
	 * 
	 * @throws Exception
	 *             if an error occurs while creating CIMInstance.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws Exception 
	{
		// The instance path is rebuilt from the ThinPool, so any key values in the caller's op are
		// not carried into the result.
		CIMObjectPath retOP = generateObjectPath(op, args);

		ThinPool thinPool = (ThinPool) args[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(thinPool.getSerialNumber());
		
		// Caption, Description and ElementName all equal the Name key, e.g. system name,
		// separator, then "12" for pool 12.
		String caption = device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();
		String[] otherIDInfo = new String[] {"TIER"};
		String[] idDesc = new String[] {"SNIA:DetailedType"};
		
		try
		{			
			CIMProperty<?>[] keys = retOP.getKeys();
				
			CIMProperty<?>[] props = new CIMProperty<?>[]
			{
			// Key Properties
				keys[0],
				keys[1],

			// Properties
				new CIMProperty<UnsignedInteger16>("DataMovement", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16>("DataMovementState", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other", false),
				new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, otherIDInfo, false),
				new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, idDesc, false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,  ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
							
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ ProviderConstants.UINT16_TWO }, false), //OK
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),				
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, caption, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, caption, false)
			};

			return new CIMInstance(retOP, (CIMProperty<?>[]) props).filterProperties(propList);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * This method creates the object-path for the HITACHI_TierDomain object.
	 * 
	 * @param op
	 *            the CIMObjectPath object that represents the namespace,
	 *            className for HITACHI_TierDomain class and relevant
	 *            key-properties.
	 * 
	 * @param args
	 *            the (ThinPool)
	 * 
	 * @return the CIMObjectPath constructed object-path of the required
	 *         HITACHI_TierDomain instance.
	 * 
	 * @throws Exception
	 *             if an error occurs while creating CIMObjectPath.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception
	{
		// Checks that args holds a ThinPool before the cast below.
		ProviderLibs.validateVARArgs(new Class[] { ThinPool.class }, args, "HITACHI_TierDomain");

		ThinPool thinPool = (ThinPool) args[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(thinPool.getSerialNumber());
		
		// getInstance reads the pool ID back as the text after the last separator, so this format
		// and that parse must change together.
		String name = device.getStorageSystemName() + ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();
		
		try
		{
			CIMProperty<?>[] keys = new CIMProperty<?>[]
			{
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,  "HITACHI_TierDomain", true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true),
			};
			
			// Scheme, host, port, namespace and schema come from the request path; only the class
			// name and keys are fixed here.
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_TierDomain", (CIMProperty<?>[]) keys, op.getXmlSchemaName());
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * This method is used to get the instance part of the HITACHI_TierDomain
	 * object.
	 * 
	 * @param op
	 *            the CIMObjectPath object that represents the namespace,
	 *            className for HITACHI_TierDomain class and relevant
	 *            key-properties.
	 * 
	 * @param propertyList
	 *            the list of non-key properties of interest.
	 * 
	 * @return an CIMInstance instance of the required HITACHI_TierDomain instance.
	 * 
	 * @throws WBEMException
	 *             if an error occurs while getting CIMInstance.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");

		try
		{

			String name = op.getKey("Name") != null ? (String) (op.getKey("Name")).getValue() : null;

			if (null != name)
			{
				// For a Name of system, separator, "7", this yields "7" and pool 7. Text outside
				// the short range or non-numeric ends as CIM_ERR_NOT_FOUND.
				String sPoolID = ProviderLibs.getEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				try
				{
					short poolID = Short.parseShort(sPoolID);
					ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);
					
					return generateInstance(op, propertyList, thinPool);
					
				}
				catch (NumberFormatException nfe)
				{
					// not a numeric pool ID; reported as not found below
				}
			}
		}
		catch (WBEMException we)
		{
			// NOT_FOUND and FAILED pass through unchanged; every other WBEMException ID is
			// reported as CIM_ERR_FAILED.
			if ((WBEMException.CIM_ERR_NOT_FOUND != we.getID()) && (WBEMException.CIM_ERR_FAILED != we.getID()))
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
			
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// This is reached when the Name key is absent or its pool ID is not numeric.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
	
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName,
	                                             CIMArgument<?>[] pInArgs,
	                                             CIMArgument<?>[] pOutArgs) throws WBEMException 
	{
		UnsignedInteger32 ret = null;
		// This check runs before the method name is matched, so an unknown method called with no
		// arguments returns this value and raises no METHOD_NOT_FOUND.
		if((pInArgs == null) || (pInArgs.length == 0)){
			 mLogger.log(Level.WARNING, "input arguments are null or empty");
			 ret = ProviderConstants.UINT32_FIVE;
			 return ret;
		}
		// The method name is matched without regard to case.
		if ("RequestDataMovementStateChange".equalsIgnoreCase(pMethodName)) 
		{
			ret = ProviderConstants.UINT32_ONE;	
		}
		//MethodNotFound
		else{
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
			                "TierDomain doesn't know the method: "
			                + pMethodName);			
			}
				
		return ret;
	}

}
