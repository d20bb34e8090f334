/*
 * Builds CIM VolumeView objects, each pairing a storage pool key (a chassis array group) with a
 * storage volume key (a device number), for enumeration, reference lists and single-instance
 * lookups. enumerate resolves the managed devices and can narrow the search from association key
 * values, then gives each device a CallbackHandler that is passed to
 * ChassisArrayGroup.getChassisArrayGroup. The handler's returnItem filters each group and its
 * device numbers and writes object paths, instances or references into one shared iterator.
 * generateInstance starts from generateObjectPath's five keys and adds pool, volume and setting
 * properties, while getInstance checks and parses those keys back before calling generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VirtualLDEV;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class VolumeViewInstrumentation extends BaseInstrumentation
{
    /**
     * Shared value for the Caption, Description and ElementName properties of every generated
     * instance.
     */
    private static final String VOLUME_VIEW = "VolumeView";
    
    /**
     * Per-device callback that turns delivered array groups into output on the shared iterator,
     * holding the array group and device number filters that enumerate chose.
     */
    private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
    {
        /**
         * -1 accepts any array group; any other value must equal getArrayGroup() exactly.
         */
        private final int arrayGroup;
        /**
         * null accepts every contained device number; otherwise only the one whose getDNAsString()
         * equals this text exactly.
         */
        private final String devNum2Match;

        /**
         * Iterator, object-path flag, reference info, template path and property list go to the
         * base class as mIter, mIsObjectPath, mRefInfo, mOP and mPropertyList.
         */
        private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
            CIMObjectPath op, String[] propertyList, int ag, String dn2Look4)
        {
            super(iter, isObjectPath, refInfo, op, propertyList);
            arrayGroup = ag;
            devNum2Match = dn2Look4;
        }

        /**
         * Returns false only when the iterator was already closed on entry. A failure while
         * handling the item stores a CIM_ERR_FAILED exception on the iterator and closes it, so
         * later calls return false.
         */
        @Override
        public boolean returnItem(E item)
        {
            boolean ret = true;   
            if (!mIter.isClosed())
            {
                try
                {
                    ChassisArrayGroup cag = item;
                    // Picked out the ArrayGroup we want.
                    if (-1 == arrayGroup || cag.getArrayGroup() == arrayGroup)
                    {
                        for (BaseDeviceNumber bdn : cag.getContainedDNs())
                        {
                            // With a filter, a group holding device numbers "100" and "101" and
                            // devNum2Match "101" yields only "101".
                            if (devNum2Match == null || devNum2Match.compareTo(bdn.getDNAsString()) == 0)
                            {
                                // The device mapping comes from the group's serial number, so each
                                // group is resolved against its own storage system's RMI object.
                                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
                                DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());
                                // A device number that cannot be resolved produces no output, and
                                // the loop moves on to the next one.
                                if (null != dn)
                                {
                                	// If looking for a list of references do this, otherwise just
                                	// process the keys fields like a normal enumerateInstance.
                                	if (null != mRefInfo)
                                	{
                                		// Reference mode takes priority and ignores mIsObjectPath;
                                		// only the object path is added, never a full instance.
                                		mRefInfo.addReference(mIter, generateObjectPath(mOP, cag, dn));
                                	}
                                    else 
                                    {     
                                        if (mIsObjectPath) 
                                        {
                                            mIter.add(generateObjectPath(mOP, cag, dn));
                                        }
                                        else 
                                        {
                                            mIter.add(generateInstance(mOP, mPropertyList, cag, dn));
                                        }
                                    }
                                }
                            }
                        }
                    } // else next number
                }
                catch (Throwable thrown)
                {
                    // Any Throwable, including runtime errors from the lookups, becomes a
                    // CIM_ERR_FAILED WBEMException, so the consumer of the iterator sees the
                    // cause.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
                        thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            else
            {
                ret = false;
            }
            return ret;
        }
    }
    
	/**
	 * Fills iter with VolumeView paths, instances or references for every managed device,
	 * optionally narrowed by association values in expectedValues, and always leaves iter closed
	 * or marked done.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
    		String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
		// Devices are selected through the SVSystemName key, with SystemName, SVDeviceID and
		// SPInstanceID as the expected-value names the lookup is given.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
			"SVSystemName", expectedValues, new String[] {
				"SystemName",
				"SVDeviceID",
				"SPInstanceID" });

        try
        {
            // Each -1 means no restriction. fb4, pg and vdev narrow the group search, and ag is
            // also given to the callback.
            int fb4 = -1; 
            int pg = -1;
            int vdev = -1;
            int ag = -1;
            String expID = null;
            if (null != expectedValues)
            {
            	// Association filtering needs exactly one device. With any other count the list is
            	// cleared, nothing is enumerated, and finally only marks the iterator done.
            	if (1 == devices.size())
                {
                	expID = (String)expectedValues.get("SVDeviceID");
                	// SVDeviceID is preferred and DeviceID is the fallback, so either name of the
                	// volume key can drive the filter.
                	expID = (null != expID) ? expID : (String)expectedValues.get("DeviceID");
                   	if (null != expID)
                    {
                        // An ID containing a dot is reduced with getEndString before lookup, so
                        // the plain device number text is what later matches getDNAsString in the
                        // callback.
                        if (expID.contains("."))
                        {
                        	expID = ProviderLibs.getEndString(expID);
                        }
                    	RMIObjectCache rmiObj = devices.get(0).getRMIObject();
                        // A resolved device number supplies fb4, pg and vdev to narrow the search.
                        // ag stays -1, so the callback accepts any group but still matches expID.
                        DeviceNumber dn = DeviceNumber.find(expID, true, rmiObj);
                        if (null != dn)
                        {
                            fb4 = dn.getFb4();
                            pg = dn.getPg();
                            vdev = dn.getVdev();
                        }
                        else
                        {
                        	mLogger.log(Level.SEVERE, "Could not find DeviceNumber: {0}", expID);
                        	// An unknown device ID makes the result empty rather than falling back
                        	// to all volumes.
                        	devices.clear();
                        }
                    }
                   	else
                   	{
						// Without a device ID, a pool instance ID narrows to one chassis and array
						// group. expID stays null, so every device number in that group is
						// returned.
						String instID = (String) expectedValues
								.get("SPInstanceID");
						if (null != instID)
						{
							Integer[] ret = ProviderLibs.getInstanceIDInts(instID);
							fb4 = ret[0];
							ag = ret[1];
						}
                   	}
                }
            	else
            	{
            		mLogger.log(Level.SEVERE, "Association data passed but number of devices: {0}", devices.size());
                	devices.clear();
            	}
            }
			// One pass-through wrapper around iter is shared by every device's callback, so all
			// devices feed the same result stream.
			PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);
            for (RMIObjectMapping device : devices)
            {
            	RMIObjectCache rmiObj = device.getRMIObject();
                // Each device gets its own handler but the same filters, because they were derived
                // only when exactly one device was present.
                CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter,
                    isObjectPath, refInfo, op, propertyList, ag, expID);
                // The groups found with these restrictions are handed to the callback, which does
                // the filtering and output.
                ChassisArrayGroup.getChassisArrayGroup(rmiObj, callback, isObjectPath, fb4, pg, vdev, ag);
            }
        }
        catch (WBEMException we)
        {
            // The iterator records the exception and is closed before rethrowing, so finally sees
            // it closed and does not call done.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Other Throwables are wrapped as CIM_ERR_FAILED and handled the same way as
            // WBEMExceptions.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null!= iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
        	// mark the iterator done if it is still open
            if  (null != iter && !iter.isClosed())
            {
                // Normal completion, including an empty or cleared device list, ends here with
                // done on a still-open iterator.
                iter.done();
            }
        }
    }
	
    /**
     * Builds a full VolumeView instance from o[0], a ChassisArrayGroup, and o[1], which must be a
     * DeviceNumber, then trims it to propList.
     */
    @Override
	public CIMInstance generateInstance(CIMObjectPath p, String[] propList, Object... o) throws Exception
    {
        // The path is built first because its keys become the first properties. Building it also
        // checks the argument types through generateObjectPath.
        CIMObjectPath retOP = generateObjectPath(p, o);
        ChassisArrayGroup cag = (ChassisArrayGroup)o[0];
        DeviceNumber dn = (DeviceNumber)o[1];
        
        try
        {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());                    
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

            // Usage decides the extent discriminator and is also reported as SVUsage.
            UnsignedInteger16 usage = dn.getUsageValue();
            // Add the key properties
            CIMProperty<?>[] keys = retOP.getKeys();
            // Key values from the path are copied into the property list so the instance carries
            // them too.
            ProviderLibs.addKeysToProperties(keys, props);
            props.add(new CIMProperty<String>("SPPoolID", CIMDataType.STRING_T,
            	StoragePoolInstrumentation.getPoolID(cag), false));
            String [] extentDiscriminator =  StorageVolumeInstrumentation.getExtentDiscriminator(usage);
            props.add(new CIMProperty<String[]>("SVExtentDiscriminator",
                CIMDataType.STRING_ARRAY_T, extentDiscriminator, false));
            props.add(new CIMProperty<Boolean>("SVPrimordial", CIMDataType.BOOLEAN_T, false,
                false));
            props.add(new CIMProperty<UnsignedInteger16>("SVNameNamespace",
            	CIMDataType.UINT16_T, ProviderLibs.getNameNameSpace(device, dn.getVolumeFlag()), false));
            props.add(new CIMProperty<String>("SVName", CIMDataType.STRING_T,
            	dn.getDNAsString(), false));
            props.add(new CIMProperty<UnsignedInteger16>("SVNameFormat",
            	CIMDataType.UINT16_T, ProviderLibs.getNameFormat(dn.getVolumeFlag()), false));
            props.add(new CIMProperty<UnsignedInteger16[]>("SVExtentStatus",
                CIMDataType.UINT16_ARRAY_T, StorageVolumeInstrumentation.extentStatus, false));
            props.add(new CIMProperty<UnsignedInteger16[]>("SVOperationalStatus",
                CIMDataType.UINT16_ARRAY_T, StorageVolumeInstrumentation.opStatus, false));
            props.add(new CIMProperty<UnsignedInteger64>("SVBlockSize", CIMDataType.UINT64_T,
            	cag.getBlockSize(), false));
            props.add(new CIMProperty<UnsignedInteger64>("SVNumberOfBlocks",
            	CIMDataType.UINT64_T, cag.getNumberOfBlocks(), false));
            props.add(new CIMProperty<UnsignedInteger64>("SVConsumableBlocks",
            	CIMDataType.UINT64_T, cag.getConsumableblocks(), false));
            
            // The RAID level string drives the redundancy, stripe length and parity properties
            // below and is also reported as SVElementName.
            String rlString = dn.getRaidLevel();
            ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(rlString);
            // True unless the parsed level is RAID0 or UNKNOWN; for example, a RAID5 volume
            // reports true. SVNoSinglePointOfFailure uses the same test.
            props.add(new CIMProperty<Boolean>("SVIsBasedOnUnderlyingRedundancy",
                CIMDataType.BOOLEAN_T, 
                (raidLevel != ProviderConstants.RAID_Level.RAID0 &&
      			 raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false));
            props.add(new CIMProperty<Boolean>("SVNoSinglePointOfFailure", 
                      CIMDataType.BOOLEAN_T, 
                      (raidLevel != ProviderConstants.RAID_Level.RAID0 &&
            		   raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false));
            // Computed once and reused for SVDataRedundancy and the SS maximum, minimum and goal
            // values, so all four always agree. Package redundancy is handled the same way.
            UnsignedInteger16 valDataRedendancy = new UnsignedInteger16(ProviderLibs.getDataRedudancy(rlString));
            props.add(new CIMProperty<UnsignedInteger16>("SVDataRedundancy", 
                CIMDataType.UINT16_T, valDataRedendancy, false));
            UnsignedInteger16 valPackageRedundancy = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(rlString));
            props.add(new CIMProperty<UnsignedInteger16>("SVPackageRedundancy",
            	CIMDataType.UINT16_T, valPackageRedundancy, false));
            props.add(new CIMProperty<UnsignedInteger8>("SVDeltaReservation", CIMDataType.UINT8_T,
            	StorageVolumeInstrumentation.deltaReservation, false));
            props.add(new CIMProperty<UnsignedInteger16>("SVUsage", CIMDataType.UINT16_T,
            	usage, false));
            props.add(new CIMProperty<String>("SSElementName", CIMDataType.STRING_T,
            	dn.getDNAsString(), false));
            // Virtual LDEV data is optional. A failed lookup is logged, vDN stays null, and both
            // the identifying info and the volume name are built without it.
            VirtualLDEV vDN = null;
            try
            {
            	vDN = VirtualLDEV.find(device.getRMIObject(), dn.getDNAsString());
            }
            catch(Throwable e)
            {
            	mLogger.log(Level.SEVERE, "Error trying to find Virtual LDEV information for " + dn.getDNAsString(), e);
            }
            props.add(new CIMProperty<String[]>("SVOtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T,
            	ProviderLibs.getOtherIdentifyingInfo(dn, vDN, 
            		StorageVolumeInstrumentation.getStorageVolumeName(dn, vDN)), false));
            props.add(new CIMProperty<String[]>("SVIdentifyingDescriptions",
                CIMDataType.STRING_ARRAY_T, null, false));
            // Space consumed is widened through BigInteger to fit the unsigned 64-bit CIM type.
            props.add(new CIMProperty<UnsignedInteger64>("AFSPSpaceConsumed", 
            		CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed())), false));
            // The setting's instance ID comes from the storage system name and the numeric device
            // number, and it is the one added property marked as a key.
            String svsInstID = ProviderLibs.createInstanceID(null, device.getStorageSystemName(),
            	null, BigInteger.valueOf(dn.getDn()), null);
            props.add(new CIMProperty<String>("SSInstanceID", CIMDataType.STRING_T,
            	svsInstID, true));
            props.add(new CIMProperty<String>("SVElementName", 
            	CIMDataType.STRING_T, rlString, false));
            // Works from the raw string rather than the parsed enum: "UNKNOWN" must match exactly,
            // while "RAID0" matches in any letter case.
            boolean raid1Plus = true;
            if(rlString.compareTo("UNKNOWN") == 0 || rlString.equalsIgnoreCase("RAID0"))
            {
            	raid1Plus = false;
            }
            props.add(new CIMProperty<Boolean>("SSNoSinglePointOfFailure", 
            	CIMDataType.BOOLEAN_T, raid1Plus, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyMax", 
            	CIMDataType.UINT16_T, valDataRedendancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyMin", 
            	CIMDataType.UINT16_T, valDataRedendancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSDataRedundancyGoal", 
            	CIMDataType.UINT16_T, valDataRedendancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyMax", 
            	CIMDataType.UINT16_T, valPackageRedundancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyMin", 
            	CIMDataType.UINT16_T, valPackageRedundancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSPackageRedundancyGoal", 
            	CIMDataType.UINT16_T, valPackageRedundancy, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSChangeableType",
                CIMDataType.UINT16_T, StorageVolumeSettingInstrumentation.CHANGEABLE_TYPE_VALUE, false));

            // One stripe length value fills the length, maximum and minimum properties.
            int valExtentStripeLn = ProviderLibs.getExtentStripeLen(rlString);
            UnsignedInteger16 cvExtentStripeLn = new UnsignedInteger16(valExtentStripeLn);
            props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLength", 
            	CIMDataType.UINT16_T, cvExtentStripeLn, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLengthMax", 
            	CIMDataType.UINT16_T, cvExtentStripeLn, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSExtentStripeLengthMin", 
            	CIMDataType.UINT16_T, cvExtentStripeLn, false));
            props.add(new CIMProperty<UnsignedInteger16>("SSParityLayout", 
            	CIMDataType.UINT16_T, ProviderLibs.getParityLayout(rlString), false));
            // Stripe depth properties are present but always carry null values.
            props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepth", 
            	CIMDataType.UINT64_T, null, false));
            props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepthMin",
            	CIMDataType.UINT64_T, null, false));
            props.add(new CIMProperty<UnsignedInteger64>("SSUserDataStripeDepthMax",
                CIMDataType.UINT64_T, null, false));
            
            // Caption - Description - ElementName
            props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, VOLUME_VIEW, false));
            props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, VOLUME_VIEW, false));
            props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T,VOLUME_VIEW, false));
         
            // The instance is assembled with every property, and filterProperties then keeps only
            // those named in propList.
            CIMInstance ci = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()]));
            return ci.filterProperties(propList);
        }
        catch (Throwable th)
        {
        	// Any failure during assembly is reported as CIM_ERR_FAILED with the original cause
        	// attached.
        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

	/**
	 * Builds the five-key HITACHI_VolumeView path from a ChassisArrayGroup and a BaseDeviceNumber.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath p, Object... o) throws Exception
    {
		// Rejects arguments that are not a ChassisArrayGroup followed by a BaseDeviceNumber before
		// the casts below run.
		ProviderLibs.validateVARArgs(new Class[] { ChassisArrayGroup.class, BaseDeviceNumber.class },o,
			"SNIA_VolumeView");
    	ChassisArrayGroup cag = (ChassisArrayGroup)o[0];
        BaseDeviceNumber dn= (BaseDeviceNumber)o[1];
        try
        {
            // The system name comes from the group's serial number mapping and is used both in the
            // pool ID and as SVSystemName.
            String systemName = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName();
            // The pool instance ID combines system name, fb4 and array group. getInstance parses
            // this ID back into chassis and array group.
            String keyValue = ProviderLibs.createInstanceID(null,systemName, cag.getFb4(), cag.getArrayGroup(), null);
            // SVDeviceID is the decimal text of the combined value that makeUniqueDN builds from
            // LDKC, CU and LDEV.
            Long devNum = BaseDeviceNumber.makeUniqueDN(dn.getLdkc(), dn.getCu(), dn.getLdev());
            CIMProperty<?>[] keys = new CIMProperty<?>[]
            {
                new CIMProperty<String>("SPInstanceID",CIMDataType.STRING_T, keyValue, true),
                new CIMProperty<String>("SVSystemCreationClassName",CIMDataType.STRING_T,
                	"HITACHI_StorageSystem", true),
                new CIMProperty<String>("SVDeviceID", CIMDataType.STRING_T, devNum.toString(), true),
                new CIMProperty<String>("SVCreationClassName", CIMDataType.STRING_T,
                	"HITACHI_StorageVolume", true),
                new CIMProperty<String>("SVSystemName", CIMDataType.STRING_T, systemName, true)
            };
            // The scheme, host, port, namespace and schema of the incoming path are kept; only the
            // class name and keys are replaced.
            CIMObjectPath ret = new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), p.getNamespace(),
                "HITACHI_VolumeView", keys, p.getXmlSchemaName());
            return ret;
        }
        catch(Throwable th)
        {
        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

	/**
	 * Returns the single VolumeView named by op, or CIM_ERR_NOT_FOUND when any key is missing,
	 * mismatched or does not resolve.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// The owning device is chosen from the SPInstanceID key before any other key is checked.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, 
			"SPInstanceID");
		try
		{
			// Each key is checked in turn, and any failure ends with NOT_FOUND. Both class name
			// keys must carry the exact values that generateObjectPath writes.
			CIMProperty<?> cpSVCreationClassName = op.getKey("SVCreationClassName");
			if(null != cpSVCreationClassName &&
			   "HITACHI_StorageVolume".equals(cpSVCreationClassName.getValue()))
			{
				CIMProperty<?> cpSVSystemCreationClassName = op.getKey("SVSystemCreationClassName");
				if(null != cpSVSystemCreationClassName && 
				   "HITACHI_StorageSystem".equals(cpSVSystemCreationClassName.getValue()))
				{
					CIMProperty<?> cpSVSystemName = op.getKey("SVSystemName");
					String sysName = device.getStorageSystemName();
					// The system name key must equal the device's storage system name, so a path
					// naming another system is not found.
					if(null !=cpSVSystemName && null != cpSVSystemName.getValue() && 
					   cpSVSystemName.getValue().equals(sysName))
					{
						CIMProperty<?> cpSPInstanceID = op.getKey("SPInstanceID");
						if(null != cpSPInstanceID && null != cpSPInstanceID.getValue())
						{
							CIMProperty<?> cpSVDeviceID = op.getKey("SVDeviceID");
							if(null != cpSVDeviceID && null != cpSVDeviceID.getValue())
							{
								// Read the key values
								String cvDeviceID = (String)cpSVDeviceID.getValue();
								String cvInstanceID = (String)cpSPInstanceID.getValue();
								
								if(null != cvDeviceID && null != cvInstanceID)
								{
									
									// Parse chassis and array group from the instance ID
									Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(cvInstanceID);
									int chassis = rets[0];
									int arrayGroup = rets[1];
									ChassisArrayGroup data = ChassisArrayGroup.find(device.getRMIObject(),
										null, chassis, arrayGroup, false);
									if(null != data)
									{
										// The volume is resolved from the SVDeviceID text on the
										// same device, and both objects must exist before an
										// instance is built.
										DeviceNumber dn = DeviceNumber.find(cvDeviceID, device.getRMIObject());
										if(null != dn)
										{
											return generateInstance(op, propertyList, data, dn);
										}
										else
										{
											throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
										}
									}
									else
									{
										throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
									}
								}
								else
								{
									throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
								}
							}
							else
							{
								throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
							}
						}
						else
						{
							throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
						}						
					}
					else
					{
						throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
					}
				}
				else
				{
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
				}
			}
			else
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
		}
		catch(WBEMException we)
		{
			// NOT_FOUND and FAILED pass through unchanged. Any other WBEMException ID is rewrapped
			// as CIM_ERR_FAILED, so callers only ever see those two IDs.
			if(WBEMException.CIM_ERR_NOT_FOUND == we.getID() ||
			   WBEMException.CIM_ERR_FAILED == we.getID())
			{
				throw we;
			}
			else
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
			}
		}
		catch(Throwable th)
		{
			// Non-CIM errors, such as a failed cast of a key value to String, are reported as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
}
