/*
 * Serves a storage system's controller configuration service to a CIM server. It enumerates and
 * builds one service instance per managed storage system, and it runs the extrinsic methods
 * ExposePaths, ExposePathsWithNameAndHostType, HidePaths and DeleteProtocolController, which
 * invokeMethod dispatches by name. The expose and hide handlers first parse their arguments into a
 * pathParameters object. They then run a chain of validators, each returning an integer return
 * code, and each later step runs only while that code is still 0. Only when every check passes do
 * they submit an ExposeHidePaths job, return its object path in the first out-argument and return
 * 4096. LUName strings are decoded by validateLUName into ldkc, cu and ldev triples, which then
 * drive the LUN lookup, the volume checks and the resource-group checks.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceGroupInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.common.StorageHardwareIDs;
import com.elbelio.smi.common.VirtualLDEV;
import com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointInstrumentation;
import com.elbelio.smi.jobs.DeleteProtocolController;
import com.elbelio.smi.jobs.ExposeHidePaths;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/*
 * Return codes used by the extrinsic methods:
 *      0   Completed with no error
 *      4   Failed
 *      5   Invalid parameter
 *   4096   Job started
 *   4097   Invalid Logical Unit ID
 *   4098   Invalid Initiator Port ID
 *   4099   Invalid Target Port ID
 *   4100   Target/Initiator combination not exposed (also used for an inappropriate DeviceAccess value)
 *   4101   Target Initiator combination already exposed
 *   4102   Path already exists
 */
public class ControllerConfigurationServiceInstrumentation extends BaseInstrumentation
{
    /**
     * Matches exactly the three-character values 502, 503 or 504. validateLUName tests it against
     * characters 8 to 10 of a 20-character vendor-prefixed LUName, and it also accepts any value
     * there that ends in 50.
     */
    static final Pattern hitachiLUNMatchString  = Pattern.compile("50[2-4]");
    /**
     * This is the one DeviceAccess value that ExposePaths accepts. Any other non-null entry in
     * DeviceAccesses makes validateLuNamesDeviceAccessesandDeviceNumbers return 4100.
     */
    private static final int VALID_ACCESS       = 2;
    /**
     * Removes the eight-character prefix from the literal, which leaves
     * ControllerConfigurationService. The result is used as the Name key and as Caption,
     * Description and ElementName, and getInstance rejects any path whose Name key differs from
     * it.
     */
    private static final String mClassName      = "HITACHI_ControllerConfigurationService".substring("HITACHI_".length());

    /**
     * Picks one of three layouts from the prefix and the exact length, and any other string leaves
     * dn null. Every exception thrown while parsing, such as a non-hex digit, is caught here, so a
     * caller only ever sees null and never a parse error. Only the first layout goes through
     * verifyVirtualDN; the other two look up the device number directly.
     */
    private static short[] validateLUName(RMIObjectMapping rmiObj, String luName)
    {
    //------------------------------------------------------------------------
    // Decodes a LUName (HITACHI, R500 or 60060E80 format) and returns the
    // ldkc, cu and ldev of the matching volume, or null if none was found.
    //------------------------------------------------------------------------
        short[] ret = null;
        short sLdkc = -1;
        mLogger.log(Level.INFO, "ValidateLUName: LUName: {0}", luName);
        if( null != rmiObj && null != luName )
        {
            BaseDeviceNumber dn = null;
            int encodedSerial = -1;
            try
            {
                // In this 20-character layout, characters 0 to 6 are the vendor, character 7
                // selects the ldkc and characters 8 to 10 must pass the pattern check. Characters
                // 11 to 15 are a five-digit hex serial, and characters 16 to 17 and 18 to 19 are
                // the hex cu and ldev.
                if( luName.startsWith("HITACHI") && luName.length() == 20 )
                {
                    mLogger.fine("ValidateLUName: Parsing HITACHI");
                    // A space after the vendor means ldkc 0. Any other character means ldkc 1, and
                    // that character's own value is used only in the log message.
                    if( ' ' == luName.charAt(7) )
                    {
                        sLdkc = 0;
                    }
                    else
                    {
                        mLogger.log(Level.FINE, "LUName {0} is for R600/R700, DKC value is {1}",
                            new Object[]{luName, Character.valueOf(luName.charAt(7))});
                        sLdkc = 1;
                    }
                    String r50 = luName.substring(8, 11);
                    mLogger.log(Level.FINE, "ValidateLUName: r50: {0}", r50);
                    Matcher m = hitachiLUNMatchString.matcher(r50);
                    // A value is rejected only when both tests fail. For example, 503 passes the
                    // pattern, 150 passes the suffix test, and 501 fails both, which leaves dn
                    // null so the method returns null.
                    if( !m.matches() && !r50.endsWith("50") )
                    {
                        mLogger.log(Level.SEVERE, "ValidateLUName: Unexpected LUName: {0}, r50: {1}", new Object[]{luName, r50});
                    }
                    else
                    {
                        String serial = luName.substring(11, 16);
                        // The serial is read as hex, so 000FF gives 255. It is passed with the
                        // virtual numbers so that VirtualLDEV.find can tell apart identical
                        // ldkc/cu/ldev values presented under different serials.
                        encodedSerial = Integer.parseInt(serial, 16);
                        String vendor = luName.substring(0, 7);
                        String storedVendor = rmiObj.getVendor();
                        // If the vendor text differs from the one stored for the device, ignoring
                        // case, dn stays null and the request fails as an invalid Logical Unit ID.
                        if( vendor.equalsIgnoreCase(storedVendor) )
                        {
                            // For example, 0A in characters 16 to 17 gives cu 10, and 1F in
                            // characters 18 to 19 gives ldev 31.
                            short cu = Short.parseShort(luName.substring(16, 18), 16);
                            short ldev = Short.parseShort(luName.substring(18, 20), 16);
                            mLogger.log(Level.FINE, "ValidateLUName: cu: {0}, ldev: {1}", new Object[]{cu, ldev});
                            // The parsed numbers may be virtual, so they are resolved to the real
                            // volume before the result triple is built.
                            dn = verifyVirtualDN(sLdkc, cu, ldev, encodedSerial, rmiObj);
                        }
                        else
                        {
                            mLogger.log(Level.SEVERE, "ValidateLUName{0}: Encoded vendor, {1}, does not match actual vendor, {2}.",
                                new Object[]{luName, vendor, storedVendor});
                        }
                    }
                }
                else if( luName.startsWith("R500") && luName.length() == 20 )
                {
                    mLogger.fine("ValidateLUName: Parsing HP");
                    String ldkc = luName.substring(5, 8);
                    if( ldkc.equals("003") )
                        sLdkc = 0;
                    else if( ' ' == luName.charAt(13) )
                        sLdkc = -1;
                    else
                        sLdkc = Short.parseShort(luName.substring(6, 9));

                    String serial;
                    if( ' ' == luName.charAt(13) )
                        serial = luName.substring(8, 13);
                    else
                        serial = luName.substring(5, 13);
                    encodedSerial = Integer.parseInt(serial);

                    // cu and ldev are encoded together as a decimal value of cu * 256 + ldev
                    int cu_ldev = Integer.parseInt(luName.substring(14, 19));
                    // Worked example: characters 14 to 18 reading 01234 give 1234, so cu = 1234 /
                    // 256 = 4 and ldev = 1234 - 4 * 256 = 210.
                    short cu = (short)(cu_ldev / 256);
                    short ldev = (short)(cu_ldev - cu * 256);
                    // makeUniqueDN packs ldkc, cu and ldev into the single long key that
                    // DeviceNumber.find looks up through its decimal string.
                    long devNum = BaseDeviceNumber.makeUniqueDN(sLdkc, cu, ldev);
                    mLogger.log(Level.FINE, "ValidateLUName: cu: {0}, ldev: {1}, DN: {2}", new Object[]{cu, ldev, devNum});
                    // The lookup uses the parsed numbers as they are, with no virtual-to-real
                    // mapping in this layout.
                    dn = DeviceNumber.find(Long.toString(devNum), false, rmiObj.getRMIObject());
                }
                else if( luName.startsWith("60060E80") && luName.length() == 32 )
                {
                    String serial;
                    // When character 9 is 7, the ldkc is the single decimal digit at index 8. The
                    // serial then comes from characters 22 to 27 if character 18 is 9, and from
                    // characters 19 to 23 otherwise. In the other case the ldkc is read as decimal
                    // from characters 15 to 17 and the serial from characters 18 to 23.
                    if( '7' == luName.charAt(9) )
                    {
                        String ldkc = luName.substring(8, 9);
                        sLdkc = Short.parseShort(ldkc);
                        if( '9' == luName.charAt(18) )
                            serial = luName.substring(22, 28);
                        else
                            serial = luName.substring(19, 24);
                    }
                    else
                    {
                        sLdkc = Short.parseShort(luName.substring(15, 18));
                        serial = luName.substring(18, 24);
                    }
                    encodedSerial = Integer.parseInt(serial, 16);
                    // For example, a name ending in 0A1F gives cu 10 and ldev 31.
                    short cu = Short.parseShort(luName.substring(28, 30), 16);
                    short ldev = Short.parseShort(luName.substring(30, 32), 16);
                    long devNum = BaseDeviceNumber.makeUniqueDN(sLdkc, cu, ldev);
                    mLogger.log(Level.FINE, "ValidateLUName: cu: {0}, ldev: {1}, DN: {2}", new Object[]{cu, ldev, devNum});
                    dn = DeviceNumber.find(Long.toString(devNum), false, rmiObj.getRMIObject());
                }
            }
            catch( Throwable th )
            {
                // Catching Throwable turns every malformed name, including bad digits and
                // substring range errors, into a logged null result instead of an exception for
                // the caller.
                mLogger.log(Level.SEVERE, "ValidateLUName: Exception parsing LUName: {0} " + luName, th);
            }

            // The triple is read back from the DeviceNumber that was found, in the order ldkc, cu,
            // ldev. For the first layout these are therefore the real numbers after virtual
            // mapping, not the ones encoded in the name.
            if( null != dn )
            {
                ret = new short[3];
                ret[0] = dn.getLdkc();
                ret[1] = dn.getCu();
                ret[2] = dn.getLdev();
            }
            else
            {
                mLogger.log(Level.SEVERE, "ValidateLUName: could not find DN matching luName {0}", new Object[]{luName});
            }
        }
        else
        {
            mLogger.log(Level.SEVERE, "ValidateLUName: Invalid parameter, rmiObj: {0}, luName: {1}", new Object[]{rmiObj, luName});
        }
        return ret;
    }  // end validateLUName()


    /**
     * Finds any virtual record keyed by the given numbers and serial, then chooses one of three
     * outcomes: reject the request, map it to the real numbers, or take the given numbers as real
     * ones and check that they are not presented elsewhere.
     */
    private static DeviceNumber verifyVirtualDN(short sLdkc, short cu, short ldev, int encodedSerial, RMIObjectMapping rmiObj)
        throws WBEMException
    {
    //------------------------------------------------------------------------
    // Maps the (possibly virtual) ldkc, cu and ldev to the real volume.
    // Returns null if the virtual data is invalid or the volume is not found.
    //------------------------------------------------------------------------
        VirtualLDEV vLDev = VirtualLDEV.find(rmiObj.getRMIObject(), sLdkc, cu, ldev, encodedSerial);
        DeviceNumber dn;
        // A matching virtual record whose virtual cu is 255 counts as having no usable virtual
        // data. The request is then rejected with null instead of falling back to the numbers that
        // were passed in.
        if( null != vLDev && 255 == vLDev.getVirtLDEVInfo().getCu() )
        {
            mLogger.log(Level.WARNING, "LDEV ({0}:{1}:{2} with encoded serial of {3} has no valid virtual data: {4}",
                new Object[]{sLdkc, cu, ldev, encodedSerial, vLDev});
            dn = null;
        }
        else
        {
            // When no virtual record matched, the given numbers are treated as real. When one
            // matched, its real ldkc, cu and ldev replace them.
            short dkcVal = null == vLDev ? sLdkc : vLDev.getRealDKC();
            short cuVal = null == vLDev ? cu : vLDev.getRealCU();
            short ldevVal = null == vLDev ? ldev : vLDev.getRealLDEV();
            long devNum = BaseDeviceNumber.makeUniqueDN(dkcVal, cuVal, ldevVal);
            mLogger.log(Level.FINE, "Looking for Real DN, {0},, virtual data is {1}", new Object[]{devNum, vLDev});
            String devNumStr = Long.toString(devNum);
            dn = DeviceNumber.find(devNumStr, false, rmiObj.getRMIObject());
            // This runs only when the numbers were taken as real and a volume exists. The second
            // lookup is keyed by the real device-number string and finds a virtual record attached
            // to that volume.
            if( null != dn && null == vLDev )
            {
                // A real volume that has virtual data must map onto itself
                VirtualLDEV vLDev2 = VirtualLDEV.find(rmiObj.getRMIObject(), devNumStr);
                if( null != vLDev2 )
                {
                    BaseDeviceNumber virtData = vLDev2.getVirtLDEVInfo();
                    // If that record's real triple differs from its virtual triple, the volume is
                    // presented under other numbers. Addressing it by its real numbers then yields
                    // null, which the caller reports as an invalid Logical Unit ID.
                    if( vLDev2.getRealLDEV() != virtData.getLdev() ||
                        vLDev2.getRealCU() != virtData.getCu() ||
                        vLDev2.getRealDKC() != virtData.getLdkc() )
                    {
                        dn = null;
                        mLogger.log(Level.SEVERE, "{0} for virtual volume {1} does not point at itself, this request is invalid",
                            new Object[]{vLDev2, devNum});
                    }
                }
            }
        }
        return dn;
    }  // end verifyVirtualDN()


    /**
     * Resolved once for each instance of this class through getInstrumentationInstance. HidePaths
     * and validateProtocolController use it to check that a SCSIProtocolController path names an
     * existing instance.
     */
    final SCSIProtocolControllerInstrumentation mSCSIProtocolControllerInstrumentation       = (SCSIProtocolControllerInstrumentation)this.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation");
    /**
     * Used only by isValidInitTargetCombo, to test whether an AuthorizedPrivilege instance exists
     * for a protocol controller and an initiator.
     */
    final AuthorizedPrivilegeInstrumentation mAuthorizedPrivilegeInstrumentation             = (AuthorizedPrivilegeInstrumentation)this.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation");

    public void afterJobComplete()
    {
        // do nothing
    }  // end afterJobComplete()


    /**
     * Produces one entry for each managed device that getManagedDevices returns for the SystemName
     * filter. With refInfo the paths go through addReference; without it, isObjectPath chooses
     * between bare paths and full instances. done() is called only after every device has been
     * added.
     */
    @Override
    public void enumerate(  CustomCloseableIterator<?> iter,
                            CIMObjectPath op,
                            String[] propertyList,
                            String filterQueryLanguage,
                            String filterQuery,
                            boolean continueOnError,
                            boolean isObjectPath,
                            Hashtable<String, Object> expectedValues,
                            ReferenceInfo refInfo)
    throws WBEMException
    {
        /*---------------------------------------------------------------------
        //  Enumerates the ControllerConfigurationService of every managed
        //  storage system, as references, object paths or instances.
         *-------------------------------------------------------------------*/
        try
        {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
            for ( RMIObjectMapping device : devices )
            {
                if( null != refInfo )
                {
                    refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
                }
                else
                {
                    if( isObjectPath )
                        iter.add(generateObjectPath(op, device.getRMIObject()));
                    else
                        iter.add(generateInstance(op, propertyList, device.getRMIObject()));
                }
            }
            if( null != iter ) iter.done();
        }
        catch ( WBEMException we )
        {
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch ( Throwable th )
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

    }  // end enumerate()

    /**
     * Reads ProtocolController, DeleteChildrenProtocolControllers and DeleteUnits, and ignores any
     * other argument. Unlike the expose and hide handlers, it blocks until its job ends and
     * returns the job's own code, or 4 or 5 on failure.
     */
    private Object extrinsic_DeleteProtocolController ( CIMObjectPath op, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs )
    throws WBEMException
    {
        CIMObjectPath scsiPC        = null; 
        boolean deleteChildrenPC    = false;
        boolean deleteUnits         = false;

        // Argument names are matched ignoring case, and a later duplicate overwrites an earlier
        // one. A null Boolean value fails when unboxed, and invokeMethod then reports
        // CIM_ERR_FAILED.
        for ( CIMArgument<?> arg : inArgs )
        {
            String mthName = arg.getName();
            if( "ProtocolController".equalsIgnoreCase(mthName) )
                scsiPC = (CIMObjectPath) arg.getValue();
            else if( "DeleteChildrenProtocolControllers".equalsIgnoreCase(mthName) )
                deleteChildrenPC = (Boolean) arg.getValue();
            else if( "DeleteUnits".equalsIgnoreCase(mthName) )
                deleteUnits = (Boolean) arg.getValue();
        }

        UnsignedInteger32 ret;
        // Deleting child controllers is refused with 5, and so is a call without a controller
        // path.
        if( deleteChildrenPC || null == scsiPC )
        {
            String msg;
            if (deleteChildrenPC)
                msg = "'DeleteChildrenProtocolControllers' parameter must be 'false'";
            else
                msg = String.format("Unable to locate SCSIProtocolController: %s", scsiPC);
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.severe(msg);
            ret =  ProviderConstants.UINT32_FIVE;
        }
        else
        {
            // ProviderLibs splits the DeviceID at the ID separator into a port part and a trailing
            // domain part. Together with the serial taken from SystemName, these identify a host
            // group or an iSCSI target.
            String deviceID = (String)scsiPC.getKeyValue("DeviceID");
            String sysName = (String)scsiPC.getKeyValue("SystemName");
            String portID = ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            String domainID = ProviderLibs.getEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            PortandHostGroupInfo phg = PortandHostGroupInfo.find(ProviderLibs.getSerialFromString(sysName), sysName, null, portID, domainID, null, false, null);
            ISCSITargetPort.ISCSITarget iSCSI = null;
    
            // No host group was found, so look for an iSCSI target instead
            if( null == phg )
            {
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping( ProviderLibs.getSerialFromString(sysName) );
                ISCSITargetPort port = ISCSITargetPort.find(device.getRMIObject(), Integer.parseInt(portID));
                if ( null == port )
                {
                     mLogger.log( Level.SEVERE, "Unable to find Hostgroup or iSCSI port {0}, domain {1}", new Object[] { portID, domainID } );
                     return ProviderConstants.UINT32_FIVE;
                }
                iSCSI = port.getTarget( Short.parseShort(domainID) );
                if ( null == iSCSI )
                {
                     mLogger.log( Level.SEVERE, "Unable to find Hostgroup or target for port {0}, domain {1}", new Object[] { portID, domainID } );
                     return ProviderConstants.UINT32_FIVE;
                }
            }
        
            // At this point exactly one of phg and iSCSI is non-null. The job also receives the
            // caller's principal, taken from the provider handle, and the host from the object
            // path.
            DeleteProtocolController dpc = new DeleteProtocolController( mHandle.getProperty("javax.wbem.provider.Principal"), op.getHost(), op, phg, iSCSI, deleteUnits);
            CIM_ConcreteJob job = dpc.submitJob();
            if (job != null) {
                try {
                    // getRetVal is read only after the job has ended, so the returned code
                    // reflects the finished deletion. Any throwable while waiting becomes 4.
                    ProviderLibs.waitForJob( job );

                    ret = dpc.getRetVal();
                } catch (Throwable e) {
                    mLogger.log( Level.SEVERE, "DeleteProtocolController encountered an exception: " + e, e );
                    ret = ProviderConstants.UINT32_FOUR;
                }
            } else {
                ret = ProviderConstants.UINT32_FOUR;
            }
        }

        return ret;
    }

    /**
     * The checks run in a fixed order, each guarded by 0 == retVal, so the first failing code is
     * the one returned. The order is: array lengths and accesses, then the target port or the
     * protocol controller, then initiators, LUNames, the initiator and port type match, the host
     * mode and finally the resource groups.
     */
    private UnsignedInteger32 extrinsic_ExposePaths(CIMObjectPath pOp,
        CIMArgument<?>[] pInArgs,
        CIMArgument<?>[] pOutArgs)
        throws WBEMException
    {
        /*---------------------------------------------------------------------------------------------------
        //  Exposes the given LUNames and initiators either through an existing protocol controller
        //  or through a free host group / iSCSI target on the single specified target port.
        //  The work is done by an ExposeHidePaths job; the job is returned in pOutArgs[0].
        //------------------------------------------------------------------------------------------------------------------*/
        
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
        // Stays -1 unless ClientSettingData is given. It is passed to the job as the host mode.
        int hostMode = -1;
        try
        {
            // Passing true admits DeviceNumbers, DeviceAccesses, ElementName and ClientSettingData
            // as well. Any unknown argument name throws, which the catch below turns into 4.
            pathParameters params = new pathParameters(true, pInArgs);
            CIMObjectPath[] protocolControllers = params.getProtocolControllers();
            String[] targetPortIDs = params.getTargetPortIDs();
            String [] initiatorPortIDs = params.getInitiatorPortIDs();
            String[] luNames = params.getLUNames();
            String[] deviceNumbers = params.getDeviceNumbers();
            UnsignedInteger16[] deviceAccesses = params.getDeviceAccesses();
            String elementName = params.getElementName();
            CIMObjectPath clientSettingData = params.getClientSettingData();
            FCPort fcPort = null;
            short port = -1;
            short hostGrp = -1;
            // Both arrays have one slot per LUName. processLUNames fills luValsArray[idx] with the
            // ldkc/cu/ldev triple and sLUNums[idx] with the LUN, and the job receives them
            // index-aligned with luNames.
            short[][] luValsArray = new short[luNames.length][];
            short[] sLUNums = new short[luNames.length];
                                         
            
            //Verify your input parameters...
            int retVal = validateLuNamesDeviceAccessesandDeviceNumbers(luNames, deviceAccesses, deviceNumbers);

            RMIObjectCache rmiObj = device.getRMIObject();
            /*---------------------------------------------------------------------------------------------
            //TargetPortIDs
            //  When a protocolController was specified, no target port IDs are allowed.
            //  When a protocol controller was not specified, validateTargetPortIDs() will check the 
            //  target port ID and return the associated FC Port and a free hostgroup.
             *--------------------------------------------------------------------------------------------*/


            if ( 0 == retVal &&  0 == protocolControllers.length )         // Verify target port IDs
            {
                // These one-element arrays act as out-parameters. They are read only when
                // validateTargetPortIDs returns 0, because it writes them only in that case.
                FCPort[] tFCPort = new FCPort[1];
                short[] tempHG = new short[1];
                // validateTargetPortIDs returns the port and host group through these arrays.
                retVal = validateTargetPortIDs(rmiObj, targetPortIDs, tFCPort, tempHG);
                if( 0 == retVal )
                {
                    fcPort = tFCPort[0];
                    hostGrp = tempHG[0];
                }
            }
            else if( 0 == retVal  ) // 0 != protocolControllers.length because the prevous if failed...
            {
                // A protocol controller and target ports cannot be combined, because the
                // controller already fixes the port and host group.
                if( 0 != targetPortIDs.length ) // A protocol controller and target port IDs are not allowed together.
                {
                    mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because a protocolController was specified and Target Port IDs.  Cannot specify Target Port IDs if a protocolController was specified." );
                    retVal = 4099;
                }
                else
                    retVal = validateProtocolController( protocolControllers, initiatorPortIDs, luNames );
            }

            /*---------------------------------------------------------------------------------------------
            //initiatorPortIDs
            //  If port and hostgroup values were not determined above, then we must use the protocol
            //  controller that was passed in.
            //
            //  Verifies that the initiators are not mixed, fit into the hostgroup and are not already exposed.
             *--------------------------------------------------------------------------------------------*/

            if ( 0 == retVal && initiatorPortIDs.length > 0 ) // Verify initiator port IDs
            {
                // The port and host group come from the first source that applies: an already
                // resolved pair, then the first controller's values, then the FC port with its
                // free host group. The flag records whether the validated pair must be copied back
                // into port and hostGrp.
                short[] portAndHostValues;
                boolean setPortHAndHostValues;
                if ( -1 != port && -1 != hostGrp )
                {
                    portAndHostValues = new short[] { port, hostGrp };
                    setPortHAndHostValues = false;
                }
                else if (0 < protocolControllers.length)
                {
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController(protocolControllers[0]);
                    setPortHAndHostValues = true;
                }
                else if( null != fcPort ) // receiving port and hostgroup when there is an fcPort
                {
                    portAndHostValues = new short[] { fcPort.getPort(), hostGrp };
                    setPortHAndHostValues = true;
                }
                else
                {
                    // With no controller and no FC port there is no port to check the initiators
                    // against, so the call fails with 5.
                    portAndHostValues = null;
                    setPortHAndHostValues = false;
                    mLogger.severe("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: "
                                        + (protocolControllers == null ? "null" : protocolControllers[0]));
                    retVal = 5;
                }

                if( 0 == retVal)
                {
                    // The set holds the requested initiator IDs for membership tests against
                    // existing host groups. populatePortMap also rejects IDs that are invalid or
                    // that mix FC and iSCSI.
                    Set<String> initPortMap = new HashSet<String>();
                    retVal = populatePortMap(initPortMap, initiatorPortIDs);
                    
                    if( 0 == retVal )
                        retVal = validateHostGroupInitiators(rmiObj, portAndHostValues, initiatorPortIDs, initPortMap, fcPort);
                    
                    // The pair is copied back only after the initiators have been validated
                    // against it, so the LUName step below reuses the same port and host group.
                    if( 0 == retVal && setPortHAndHostValues )
                    {
                        if( null != portAndHostValues )
                        {
                            port = portAndHostValues[0];
                            hostGrp=  portAndHostValues[1];
                        }
                        else
                        {
                            mLogger.severe("ExposePaths: portAndHostValues is null");
                            retVal = 5;
                        }
                        
                    }
                }  // end if valid number of init port ids
            }  // end if initiator port ids
             
            /*---------------------------------------------------------------------------------------------
            //luNames
            //  Verify all port and hostgroup values
            //  Verify the LUNames
             *--------------------------------------------------------------------------------------------*/
             
            if ( 0 == retVal && luNames.length > 0 ) // Verify LUNames
            {
                // Uses the same selection as the initiator step. When that step has already stored
                // port and hostGrp, the first branch reuses them, so LUNs are assigned on the host
                // group that was checked for the initiators.
                short[] portAndHostValues;
                boolean setPortHAndHostValues;
                if ( -1 != port && -1 != hostGrp )
                {
                    portAndHostValues = new short[] { port, hostGrp };
                    setPortHAndHostValues = false;
                }
                else if (0 < protocolControllers.length)
                {
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController(protocolControllers[0]);
                    setPortHAndHostValues = true;
                }
                else if( null != fcPort ) // receiving port and hostgroup when there is an fcPort
                {
                    portAndHostValues = new short[] { fcPort.getPort(), hostGrp };
                    setPortHAndHostValues = true;
                }
                else
                {
                    portAndHostValues = null;
                    setPortHAndHostValues = false;
                    mLogger.severe("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: "
                                        + (protocolControllers == null ? "null" : protocolControllers[0]));
                    retVal = 5;
                }  // end if port and hostgroup were not found

                // When no pair could be found, retVal is already 5 and LUName processing is
                // skipped.
                if( null != portAndHostValues )
                {
                    // Stops at the first LUName that fails. On success, sLUNums and luValsArray
                    // hold the data the job needs.
                    retVal = processLUNames(device, luNames, deviceNumbers, sLUNums, luValsArray, portAndHostValues);
                    if( 0 == retVal && setPortHAndHostValues )
                    {
                        port = portAndHostValues[0];
                        hostGrp = portAndHostValues[1];
                    }
                }
                
            }  // end if valid number of lu names
            
            /*---------------------------------------------------------------------------------------------
            //Verify Target Port ID matched the initiator port ID type
             *--------------------------------------------------------------------------------------------*/

            if( 0 == retVal && 0 < initiatorPortIDs.length )
            {
                retVal = verifyInitiatorsMatchPort(rmiObj, initiatorPortIDs[0], fcPort, port );
            }

            /*---------------------------------------------------------------------------------------------
            //ClientSettingData
            // Gather the type of the host
             *--------------------------------------------------------------------------------------------*/

            if( 0 == retVal && null != clientSettingData )
            {
                // The ClientSettingData instance is read through the provider handle, and a
                // missing instance throws, which becomes 4. Only the first ClientTypes entry sets
                // the host mode, and an empty array also ends in 4 through the catch.
                CIMInstance csd = mHandle.getInstance(clientSettingData, null);
                if( null == csd )
                    throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Unable to find ClientSettingData information: " + clientSettingData);

                UnsignedInteger16[] clientTypes = (UnsignedInteger16[])csd.getPropertyValue("ClientTypes");
                hostMode = StorageClientSettingDataInstrumentation.getHostModeFromClientType(rmiObj, clientTypes[0].intValue());
                
            } 
            
            // Every LU's volume must share the port's resource group. A lookup failure or a
            // mismatch returns 5.
            if( 0 == retVal )
                retVal = validateResourceGroup(rmiObj, fcPort, port, hostGrp, luValsArray);
            
            if( 0 == retVal )
            {   
                // true selects the expose direction. The job gets every validated value: port,
                // host group, initiators, LU triples, LUNs, controllers, element name and host
                // mode.
                ExposeHidePaths data = new ExposeHidePaths( device.getSerialNumber(), 
                                                mHandle.getProperty("javax.wbem.provider.Principal"), 
                                                pOp.getHost(), pOp, fcPort, port, hostGrp, initiatorPortIDs, 
                                                luValsArray, sLUNums, protocolControllers, 
                                                elementName, hostMode, true);
                CIM_ConcreteJob job = data.submitJob();
                if ( job != null )
                {
                    mLogger.log( Level.INFO, "Job created: {0}, Params {1}", new Object[] { job.getInstanceID(), data.toString() } );
                    CIMObjectPath coPath = (CIMObjectPath)job.getCIMObjectPath(pOp);
                    // pOutArgs must have at least one slot. The Job argument carries the job's
                    // object path, and return code 4096 tells the caller to track that job for the
                    // outcome.
                    pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), coPath);
                    retVal = 4096;
                }
                else
                    retVal = 4;
            } // end if method completed
            return new UnsignedInteger32( retVal );
        }
        catch ( Throwable th )
        {
            // Every throwable is caught here, including WBEMExceptions from validators and
            // argument parsing, so ExposePaths returns 4 instead of propagating an error.
            mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Failed\" because exception was caught", th);
            return new UnsignedInteger32(4);
        }
    }  // end extrinsic_ExposePaths


    /**
     * Needs exactly one existing protocol controller, and the port and host group come from it
     * alone. An optional target port must name that same port.
     */
    private UnsignedInteger32 extrinsic_HidePaths(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException 
    {
    /*---------------------------------------------------------------------------------------------------
    // Removes LUNames and/or initiators from the single protocol controller that is passed in.
    // The work is done asynchronously by an ExposeHidePaths job; the job is returned in pOutArgs[0].
    //------------------------------------------------------------------------------------------------------------------*/
        RMIObjectMapping rmiObject = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
        int retVal = 0;
        try
        {
            // false limits the accepted arguments to LUNames, InitiatorPortIDs, TargetPortIDs and
            // ProtocolControllers. Arguments that only apply to ExposePaths are rejected here as
            // invalid parameters.
            pathParameters params = new pathParameters(false, pInArgs);
            String[] targetPortIDs = params.getTargetPortIDs();
            CIMObjectPath[] protocolControllers = params.getProtocolControllers();
            String[] initiatorPortIDs = params.getInitiatorPortIDs();
            String[] luNames = params.getLUNames();
            
            
            // These checks stop at the first one that fails, and each returns 5. The last one
            // requires at least one initiator, LUName or target port to be given.
            if( protocolControllers.length < 1 )
            {
                retVal = 5;
                mLogger.info( "ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because no protocolController was specified" );
            }     
            else if ( 1 != protocolControllers.length )
            {
                retVal = 5;
                mLogger.log( Level.SEVERE, "ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\"  because {0} ProtocolControllers were  passed in but this function only supports 1", protocolControllers.length );
            }
            else if ( !(mSCSIProtocolControllerInstrumentation.instanceExists(protocolControllers[0])) )
            {
                retVal = 5;
                mLogger.info( "ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\"  because the specified ProtocolController doesn't exists" );
            }     
            else if( initiatorPortIDs.length == 0 && luNames.length == 0 && targetPortIDs.length == 0 )
            {
                retVal = 5;
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\"  because there were no LUNames, TargetPorts or Initiator Ports specified");
            }
            
            short portAndHostValues[] = null;
            // Filled index-aligned with luNames by validateLUNNames4HidePaths. The job receives
            // these LUNs together with null LU triples.
            short[] luNum= new short[luNames.length];
            FCPort fcPort = null;
            //Verify initiators and LUNames
            if( 0 == retVal )         
            {
                try {
                    portAndHostValues = ProviderLibs.getPortAndHostFromProtocolController( protocolControllers[0] );
                    if( null == portAndHostValues )
                    {
                        retVal = 5;
                        mLogger.info( "ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because provider cannot determine port and hostgroup values from protocolController: " + Arrays.toString(protocolControllers));
                    }    
                    else if( 256 < portAndHostValues[0] || 255 < portAndHostValues[1])
                    {
                        mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because one of the following is false to many ports: "+ (portAndHostValues[0] > 256) + ", to many host groups: " + (portAndHostValues[1] > 255) );
                        retVal = 5;
                    }

                    if( 0 == retVal )
                        retVal = validateInitiators4Hidepaths(rmiObject, initiatorPortIDs, portAndHostValues, protocolControllers[0]);
                    if( 0 == retVal )
                        retVal = validateLUNNames4HidePaths(rmiObject, luNames, luNum, portAndHostValues);
                }
                catch(WBEMException we )
                {
                    retVal = 4;
                    mLogger.info( "ControllerConfigurationService:ExposePaths - "
                        + "Returning \"Failed\" because and exception was thrown when verifying the specified Protocol Controller exists:\n" + we );
                }
            }

            //Verify Target Port IDs
            if( 0 == retVal && targetPortIDs.length > 0 )
            {
                if( StorageHardwareIDs.isIDHostWWN(targetPortIDs[0]) )
                {
                    fcPort = FCPort.find( targetPortIDs[0], FCPort.PortTypeRequested.OPEN, rmiObject.getRMIObject() );
                }                    
                else
                {
                    int[] decoded = iSCSIProtocolEndpointInstrumentation.decodeName(targetPortIDs[0]);
                    fcPort = FCPort.find((short)decoded[0], FCPort.PortTypeRequested.iSCSI, rmiObject.getRMIObject() );
                }
                    
                // The port must exist and must equal the controller's port. portAndHostValues is
                // non-null here because retVal is still 0.
                if( null == fcPort || fcPort.getPort() != portAndHostValues[0] )
                {
                    mLogger.info( "ControllerConfigurationService:HidePaths - Returning \"Invalid Target Port ID\" because specified Target Port is invalid: " + targetPortIDs[0] );
                    retVal = 4099;
                }    
                else if( fcPort.getPortkind().byteValue() == 7 || fcPort.getPortkind().byteValue() == 8 )  // mainframe port kinds
                {
                    mLogger.info( "ControllerConfigurationService:HidePaths - Returning \"Invalid Target Port ID\" because specified Target Port is a MainFrame port: " + targetPortIDs[0] );
                    retVal = 4099;
                }
            }   
            if( 0 == retVal )       
            {
                // fcPort stays null when no target port was given. The LU triples, element name
                // and host mode are null, null and -1, and false selects hiding.
                ExposeHidePaths data = new ExposeHidePaths( rmiObject.getSerialNumber(),   
                        mHandle.getProperty("javax.wbem.provider.Principal"), 
                        pOp.getHost(), pOp, fcPort, portAndHostValues[0], portAndHostValues[1], 
                        initiatorPortIDs, (short[][])null, luNum, protocolControllers, 
                        null, -1, false);
                CIM_ConcreteJob job = data.submitJob();
                if ( job != null )
                {
                    mLogger.log( Level.INFO, "Job created: {0}, Params {1}", new Object[] { job.getInstanceID(), data.toString() } );
                    CIMObjectPath coPath = (CIMObjectPath)job.getCIMObjectPath(pOp);
                    pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), coPath);
                    retVal = 4096;
                }
                else
                {
                    retVal = 4;
                }
            }  // end if method completed
            return new UnsignedInteger32(retVal);
        }
        catch ( Throwable th )
        {
            mLogger.log(Level.SEVERE, "ControllerConfigurationService:HidePaths - Returning \"Failed\" because exception was caught", th);
            return new UnsignedInteger32(4);
        }
    }  // end extrinsic_HidePaths()

    
    /**
     * Builds the keys through generateObjectPath, so keys[0] to keys[3] are CreationClassName,
     * Name, SystemCreationClassName and SystemName in that order. Every other property has a fixed
     * value, so all instances report the same state. filterProperties then trims the result to
     * propList.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o)
    throws Exception
    {
    //------------------------------------------------------------------------
    // Creates a CIMInstace
    //------------------------------------------------------------------------
        CIMObjectPath retOP = generateObjectPath(op, o);
        CIMProperty<?>[] keys = retOP.getKeys();
        CIMProperty<?>[] props = 
        {
            keys[0],
            keys[1],
            keys[2],
            keys[3],
            new CIMProperty("StartMode", CIMDataType.STRING_T, "Automatic", false),
            new CIMProperty("Started", CIMDataType.BOOLEAN_T, new Boolean(true), false),
            new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false), 
            new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false), 
            new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false), 
            new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { new UnsignedInteger16(2)}, false), 
            new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false), 
            new CIMProperty("Caption", CIMDataType.STRING_T, mClassName, false), 
            new CIMProperty("Description", CIMDataType.STRING_T, mClassName, false), 
            new CIMProperty("ElementName", CIMDataType.STRING_T, mClassName, false), 
        };

        return new CIMInstance(retOP, props).filterProperties(propList);
    }  // end generateInstance()



    /**
     * o[0] must be the device's RMIObjectCache. Only SystemName varies, taken from the device's
     * mapping container, which gives one path per storage system. The key order here is relied on
     * by generateInstance.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
    throws Exception
    {
    //------------------------------------------------------------------------
    // Creates a CIMObjectPath
    //------------------------------------------------------------------------
        ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, o, "HITACHI_ControllerConfigurationService");

        RMIObjectCache rmiObj = (RMIObjectCache)o[0];

        CIMProperty<?>[] keys = 
        {
            new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_ControllerConfigurationService", true),
            new CIMProperty("Name", CIMDataType.STRING_T, mClassName, true),
            new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
            new CIMProperty("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
        };

        // Scheme, host, port, namespace and XML schema are copied from the incoming path, so the
        // result stays in the caller's namespace.
        return new CIMObjectPath(
                                    op.getScheme(),
                                    op.getHost(), 
                                    op.getPort(),
                                    op.getNamespace(),
                                    "HITACHI_ControllerConfigurationService",
                                    keys,
                                    op.getXmlSchemaName()
                                );
    }  // end generateObjectPath()


    /**
     * Throws instead of returning null, so that validateResourceGroup's catch turns a missing
     * group into return code 5.
     */
    private ResourceGroupInfo getFCPortResourceGroup(FCPort fcPort)
        throws Exception
    {
        ResourceGroupInfo rsg = ResourceGroupInfo.find(fcPort);
        if( null == rsg )
            throw new Exception("unable to find resource group for port: " + fcPort);
        return rsg;
    }  // end getFCPortResourceGroup()


    /**
     * Compares each key with the value generateObjectPath would produce, and any missing or
     * different key gives CIM_ERR_NOT_FOUND. The device lookup sits outside the try, so its
     * exceptions propagate unwrapped.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
        throws WBEMException
    {
    //------------------------------------------------------------------------
    // Returns the ControllerConfigurationService of the storage system
    // named in the object path.
    //
    // Method:
    //  CIMInstance getInstance(op, propertyList)
    //
    // Input:
    //  op      - CIMObjectPath
    //  propertyList    - Property string array
    //
    // Returns:
    //  CIMInstance - CIMInstance of the requested object.
    //
    // Throws:
    //  WBEMException   - WBEM Exception
    //
    //------------------------------------------------------------------------
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try
        {
            String ccName = null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null;
            if( null == ccName || !ccName.equals("HITACHI_ControllerConfigurationService") )
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

            String sccName = null != op.getKey("SystemCreationClassName") ? (String)op.getKey("SystemCreationClassName").getValue() : null;
            if( null == sccName || !sccName.equals("HITACHI_StorageSystem") )
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

            String name = null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null;
            if( null == name || !name.equals(mClassName) )
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

            // SystemName must match the device's storage system name exactly, with case, so a path
            // for another system is not found.
            String ssName = device.getStorageSystemName();
            String sysNameVal = null != op.getKey("SystemName") && null != op.getKey("SystemName").getValue() ? (String)op.getKey("SystemName").getValue() : null;
            if( null == sysNameVal || !(sysNameVal).equals(ssName) )
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null); 
            return generateInstance(op, propertyList, device.getRMIObject());
        }
        catch ( WBEMException we )
        {
            throw we;
        }
        catch ( Throwable th )
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        
    }  // end getInstance()

    /**
     * Loads the LU paths of one port through a callback iterator and returns the LUN of the first
     * path that matches all five values. It returns -1 when none matches and also when any
     * throwable occurs, so callers cannot tell these cases apart.
     */
    private short getLUNum(RMIObjectCache rmiObj, short pPort, short pHostGroup, short pLdkc, short pCUNum, short pLdevNum)
    {
        short ret = -1;
        try
        {
            if ( null != rmiObj )
            {
                ClosableAddableIteratorCB<LUPathObject> callback = new ClosableAddableIteratorCB<LUPathObject>();
                LUPathObject.getLUPaths(rmiObj, callback, pPort);
                CloseableAddableIterator<LUPathObject> luPaths = callback.getWrappedCloseableAddableIter();
                while( luPaths.hasNext() && -1 == ret )
                {
                    LUPathObject luPath = luPaths.next();
                    if( pLdkc             == luPath.getDKC() &&  
                        pCUNum            == luPath.getCU()  && 
                        pLdevNum          == luPath.getLDEV() &&
                        pHostGroup        == luPath.getSHostGrp() &&
                        pPort             == luPath.getSPort())
                    {
                        ret = luPath.getSLun();
                    }  // end if found lun
                }  // end if valid lupaths
            }  // end if we have valid objects    
        }  // end try
        catch( Throwable th )
        {
            ;   // ignored, -1 is returned
        }
        return ret;
    }  // end getLUNum()


    /**
     * Decides the LUN for one LUName at position index. It rejects restricted and non-open volumes
     * and enforces the LUN range. Return codes are 0, 5 or 4102.
     */
    private int getSLUNNums(int index, short[] luVals, short[] sLUNums, String deviceNumber, short port, short hostValues, RMIObjectMapping device) throws WBEMException
    {
        //For each LUName, find the LUNum.
        int retVal = 0;
        
        // Builds the device-number key from the triple. Lookup errors are swallowed, so they are
        // handled as a missing volume.
        long deviceID = BaseDeviceNumber.makeUniqueDN(luVals[0], luVals[1], luVals[2]);
        DeviceNumber dn = null;
        try
        {
            dn = DeviceNumber.find(String.valueOf(deviceID), device.getRMIObject());
        }
        catch( WBEMException we )
        {
            //Do nothing.  We will check for null dn.                    
        }
        // A missing volume returns 0 without writing sLUNums[index].
        if(  null == dn  )
        {

            //Do nothing.  Spec doesn't say what to do when DN is not found                  
        }
        //If the volume usage is restricted dont allow volume
        else if( !ResourceRestriction.isVolumeUsageUsable(dn))
        {
            mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because specified volume ({0}) usage is {1}", new Object[]{dn.getDn(), dn.getUsageValue()});
            retVal = 5;
        }
        //If the volume is open continue processing
        else if( dn.isOpenVolume() )
        {
            short currentLUNum = getLUNum(device.getRMIObject(), port, hostValues, luVals[0], luVals[1], luVals[2] );
            if( -1 == currentLUNum  )
            {
                // get Available lun if deviceNumbers list is empty.                   
                if( null == deviceNumber )
                {
                    // With no DeviceNumbers given, the LUN is taken from LUPathObject's free-LUN
                    // lookup for this storage system, port and host group.
                    sLUNums[index] = LUPathObject.getFreeLunNumber(device.getSerialNumber(), port, hostValues);
                }
                // device number list was not empty so verify it.
                else // end if Device number is null
                {
                    // A requested device number is read as hex, so 1A gives 26 and 800 gives 2048.
                    // A non-hex value throws NumberFormatException, which processLUNames turns
                    // into 5.
                    sLUNums[index] = Short.parseShort(deviceNumber, 16);
                    if( LUPathObject.isLunUsed(device.getSerialNumber(), port, hostValues, sLUNums[index]) )
                    {
                        mLogger.log(Level.INFO, "ControllerConfigurationService:ExposePaths - LUNum \"" + Arrays.toString(sLUNums) + "\" is already " +
                            "being used on port \"" + port + "\"");
                        retVal = 4102;
                    }
                }
                // The limits are port 256, host group 255 and LUN 2048. For example, LUN 2048
                // passes and 2049 returns 5. The check covers free LUNs as well as requested ones.
                if( 0 == retVal && (256 < port || 255 < hostValues || 2048 < sLUNums[index]) )
                {
                    mLogger.log(Level.SEVERE, "ControllerConfigurationService: ExposedPaths returning invalid parameter port value is to large: {0} or has too many HostGroups {1} " +
                        	"or has too many luns: {2}", new Object[] { (256 < port), (255 < hostValues), (2048 < sLUNums[index]) });
                    retVal = 5;
                }  //end if port, hostgrp or sln is to big.
            }  // end if -1 == currentLUNum
        }
        else  //Volume was not open
        {
            mLogger.log(Level.SEVERE,"ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because volume with ldkc: {0}, " + 
                "cu: {1}, ldev: {2} refers to a non-OPEN volume.", new Object[] {luVals[0], luVals[1], luVals[2]});
            retVal = 5;
        }  // end if the volume is open.
        return retVal;
    }




    /**
     * Method names are matched ignoring case, and both expose names go to the same handler because
     * pathParameters accepts ElementName and ClientSettingData for either. Other throwables are
     * wrapped as CIM_ERR_FAILED. An unmatched name falls through to CIM_ERR_METHOD_NOT_FOUND.
     */
    public Object invokeMethod( CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs )
        throws WBEMException 
    {
    //------------------------------------------------------------------------
    // Invoke a provider method
    //
    // Method:
    //  Object invokeMethod(op, methodName, inArgs, outtArgs)
    //
    // Input:
    //  op      - CIMObjectPath
    //  methodName  String
    //  inArgs      CIMArgument<?> []
    //  outArgs     CIMArgument<?> []
    //
    // Returns:
    //  Object  - Return value of the invoked method.
    //
    // Throws:
    //  WBEMException   - WBEM Exception
    //------------------------------------------------------------------------

        try
        {
            if ( methodName.equalsIgnoreCase( "ExposePaths" ) )
            {
                return extrinsic_ExposePaths( op, inArgs, outArgs );
            }
            else if( methodName.equalsIgnoreCase( "HidePaths" ))
            {
               return extrinsic_HidePaths( op, inArgs, outArgs );
            }
            else if ( methodName.equalsIgnoreCase( "ExposePathsWithNameAndHostType" ) )
            {
                return extrinsic_ExposePaths(op, inArgs, outArgs);
            }
            else if ( "DeleteProtocolController".equalsIgnoreCase(methodName) )
            {
                return extrinsic_DeleteProtocolController( op, inArgs, outArgs );
            }
        } 
        catch( WBEMException we )
        {
            throw we;
        }
        catch( Throwable th )
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException( WBEMException.CIM_ERR_METHOD_NOT_FOUND, op.getObjectName() + " does not support the method: " + methodName );
    }
   
    /**
     * Returns true only when an AuthorizedPrivilege instance exists for this controller and
     * initiator. A null argument, a missing key or a failed lookup gives false.
     */
    private boolean isValidInitTargetCombo(CIMObjectPath protocolController, String initiatorPortID)
    {   
        boolean ret = false;
        if( null != protocolController && null != initiatorPortID )
        {
            CIMProperty<?> cpDeviceID = protocolController.getKey("DeviceID");
            CIMProperty<?> cpSystemName = protocolController.getKey("SystemName");

            if( null != cpDeviceID && null != cpDeviceID.getValue() && null != cpSystemName && null != cpSystemName.getValue() )
            {
                String authPrivInstanceID = (String)cpSystemName.getValue() + "." + (String)cpDeviceID.getValue() + "." + initiatorPortID;
                CIMProperty[] authPrivKeys = { new CIMProperty("InstanceID", CIMDataType.STRING_T, authPrivInstanceID, true) };
                CIMObjectPath opAuthPriv = new CIMObjectPath(protocolController.getScheme(), protocolController.getHost(), protocolController.getPort(), protocolController.getNamespace(),
                    "HITACHI_AuthorizedPrivilege", authPrivKeys, protocolController.getXmlSchemaName());
                try
                {
                    // An exception is logged and leaves ret false, so HidePaths reports 4100 for
                    // that initiator.
                    ret = mAuthorizedPrivilegeInstrumentation.instanceExists(opAuthPriv);
                }
                catch( WBEMException we )
                {
                    mLogger.log( Level.WARNING, "Caught exception trying to get instance of CIM_AuthorizedPrivilege: " + opAuthPriv, we );
                }   
               
            }
        }
        return ret;
        
    }


    /**
     * Fills initPortMap with the initiator IDs after checking that each is a host WWN or an iSCSI
     * name, and that all of them are of the same kind. It returns 0 or 4098.
     */
    private int populatePortMap(Set<String> initPortMap, String[] initiatorPortIDs)
    {
        int retVal = 0;
        Boolean isFC = null;
        for( String initiatorPortID : initiatorPortIDs )
        {
            // ensure correct initiator port WWN & add to set
            boolean isValidWWN = StorageHardwareIDs.isIDHostWWN(initiatorPortID);
            // The first ID fixes the expected kind. For example, a WWN followed by an iSCSI name
            // fails on the second ID with 4098, and the set is cleared. Duplicate IDs collapse in
            // the set.
            if( null == isFC )
                isFC = new Boolean(isValidWWN);
            boolean isValidiSCSIName = StorageHardwareIDs.isIDiSCSIName( initiatorPortID );
            
            if( ! ( isValidWWN || isValidiSCSIName ) )
            {
                retVal = 4098;
                mLogger.severe("ControllerConfigurationService:ExposePaths - Returning \"Invalid Initiator Port ID\" because one of the specified Initiator ports, " + initiatorPortID + ", is not a valid " +
                	"HostWWN name");
                break;
            }
            // verify that the initiator port is the same type as all others
            else if( isFC.booleanValue() != isValidWWN )
            {
                retVal = 4098;
                initPortMap.clear();
                mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Initiator Port ID\" because one of the specified Initiator ports, {0} is {1}FC but " + 
                    "previous ports are {2}FC. Initiators can not be mixed.", new Object[]{ initiatorPortID, (!isFC.booleanValue() ? "" : "not "), (isFC.booleanValue() ? "" : "not ")  });
                break;
            }
            else
            {
                initPortMap.add(initiatorPortID);        
            }
        }
        return retVal;
    }
   
    /**
     * Decodes each LUName and assigns its LUN through getSLUNNums on the given port and host
     * group. It returns 0, 4097, 5 or a code from getSLUNNums.
     */
    private int processLUNames(RMIObjectMapping device, String[] luNames, String[] deviceNumbers, short[] sLUNums, short[][] luValsArray, short[] portAndHostValues) throws WBEMException
    {
        int retVal = 0;
        for( int idx = 0; idx < luNames.length; idx++ ) // Verify Individual LUNames
        {
            short[] luVals = null;
            try
            {
                // Names ending in FFFF, in any case, are refused with 4097. A name shorter than
                // four characters throws StringIndexOutOfBoundsException, which is not caught
                // here, so ExposePaths returns 4.
                if( luNames[idx].substring(luNames[idx].length()-4).equalsIgnoreCase("FFFF") )
                {
                    mLogger.severe("ControllerConfigurationService:ExposePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values from "
                        + "luNames[{0}] represents a non-virtualized volume: " + luNames[idx]);
                    retVal = 4097;
                }
                else
                {
                    luVals = validateLUName(device, luNames[idx]);
                    if( null != luVals && null != deviceNumbers )
                    {
                        // An empty DeviceNumbers array passes null, so a free LUN is chosen.
                        // Otherwise the entry at the same index is used; the earlier length check
                        // ensures that both arrays are the same size.
                        retVal = getSLUNNums(idx, luVals, sLUNums, 0 == deviceNumbers.length ? null : deviceNumbers[idx], portAndHostValues[0], portAndHostValues[1], device );
                    }
                    else
                    {
                        mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values could " + 
                            "not be determined from luNames value : ", luNames[idx] );
                        retVal = 4097;
                    }
                }  // end if lun is not 4 F's
            }  // end try
            catch( NumberFormatException nfe )
            {
                mLogger.severe("ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because of an invaid device number " +
                                "value: " + (null != deviceNumbers ? deviceNumbers[idx] : "null" ) );
                retVal = 5;
            }
            // The loop stops at the first failure. luValsArray[idx] is written only after the name
            // at idx has passed.
            if( 0 != retVal )
                break;
            luValsArray[idx] = luVals;
        }  // end for idx
        return retVal;
    }

    /**
     * First checks the initiator count and the port and host-group range. It then looks up the
     * port when none was given, and checks the initiators against existing WWNs or iSCSI names
     * depending on the port type.
     */
    private int validateHostGroupInitiators(RMIObjectCache rmiObj, short[] portAndHostValues, String[] initiatorPortIDs, Set<String> initPortMap, FCPort fcPort)
        throws WBEMException
    {
        int retVal = verifySpaceForInitator(initiatorPortIDs.length, portAndHostValues);         // Make sure we have the capability to hold the WWNs
        if( 0 == retVal )     //Verify indivdual objects.
        {
            FCPort localFCPort;
            if( null == fcPort )
            {
                // First we need to ensure that this is a real port and host group
                localFCPort = FCPort.find(portAndHostValues[0], FCPort.PortTypeRequested.ALL, rmiObj);
                // A port that does not exist throws, which ExposePaths turns into 4.
                if ( null == localFCPort )
                {
                    throw new WBEMException( "Specified Port and Host are invalid" + Arrays.toString(portAndHostValues) );
                }
            }
            else
            {
                localFCPort = fcPort;
            }
            // On a non-iSCSI port, every host group on the port is searched for the WWNs. On an
            // iSCSI port, only the remote names of the selected target are searched.
            if( ! localFCPort.isRequestedType(FCPort.PortTypeRequested.iSCSI)  )
            {
                // verify that the initiator port has not already been exposed
                retVal = validateWWNsNotExposed(rmiObj, portAndHostValues, initPortMap, initiatorPortIDs);
            }
            else
            {
                retVal = validateISCSINamesNotExposed(rmiObj, portAndHostValues[0], portAndHostValues[1], initPortMap, initiatorPortIDs);
            }
        }  // end if we have room for these host wwns
        return retVal;
    }
    /**
     * Checks each initiator in order and stops at the first failure. An ID must be a valid WWN or
     * iSCSI name of the same kind as the first ID, must be assigned on the device, and must
     * already be exposed through the given controller.
     */
    private int validateInitiators4Hidepaths( RMIObjectMapping device, String[] initiatorPortIDs, short[] portAndHostValues, CIMObjectPath protocolController )
    {
        int retVal = 0;
        Boolean isFC = null;
        String initiatorPortID;
        for( int x = 0; x < initiatorPortIDs.length && retVal == 0; x++ )
        {
            initiatorPortID = initiatorPortIDs[x];
            // ensure each initiator port is same type && verify that it is a valid WWN or iSCSI name
            boolean isValidWWN = StorageHardwareIDs.isIDHostWWN(initiatorPortID);
            if( null == isFC )
                isFC = new Boolean(isValidWWN);
            boolean isValidISCSIName = StorageHardwareIDs.isIDiSCSIName(initiatorPortID);
        
            if( ! ( isValidWWN || isValidISCSIName ) )
            {
                retVal = 4098;
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Initiator Port ID\" because one of the specified " + 
                    "Initiator ports, " + initiatorPortID + ", is not a valid HostWWN/iSCSI name");
            }
            else if( isFC.booleanValue() != isValidWWN )
            {
                retVal = 4098;
                mLogger.log(Level.SEVERE, "ControllerConfigurationService:HidePaths - Returning \"Invalid Initiator Port ID\" because one of the specified " + 
                    "Initiator ports, {0}, is {1}FC but previous ports are {2}FC. Initiators can not be mixed.", new Object[]{ initiatorPortID, (!isFC.booleanValue() ? "" : "not "), (isFC.booleanValue() ? "" : "not ")  });
            }
            // Verify possible invalid InitiatorID
            else if ( !(StorageHardwareIDs.getStorageHardwareIDs().isIDAssigned( device, initiatorPortID )) )
            {
                retVal = 4098;
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Initiator Port ID\" because one of the specified " + 
                    "Initiator ports, " + initiatorPortID + ", is not an assigned initiator port");
            }
            // Verify target/Initiator port combination is exposed for the specified protocol controller
            else if( !isValidInitTargetCombo(protocolController, initiatorPortID) )
            {
                // 4100 means the initiator has no AuthorizedPrivilege for this controller, so
                // there is nothing to hide.
                retVal = 4100;
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Target/Initiator combination not exposed\" because " + 
                    "one of the specified " + "Initiator ports, " + initiatorPortID + ", is not associated to the specified " + 
                    "SCSIProtocolController");
            }
        } // end for x           
        return retVal;
    }



    /**
     * A missing port or target throws, which ExposePaths turns into 4. Otherwise it returns 4101
     * if any requested name is already a remote name of that target, and 0 if none is.
     */
    private int validateISCSINamesNotExposed(RMIObjectCache rmiObj, short portID, short hostValues, Set<String> initPortMap, String[] initiatorPortIDs) throws WBEMException
    {
        int retVal = 0;
        ISCSITargetPort port = ISCSITargetPort.find(rmiObj, portID);
        if( null == port )
            throw new WBEMException( "Unable to find TargetPort " + portID );
                
        ISCSITargetPort.ISCSITarget target = port.getTarget(hostValues);
        if ( null == target )
            throw new WBEMException( "Unable to find target " + hostValues + " in TargetPort " + port );
        List<ISCSITargetPort.RemoteiSCSIName> rNames = target.getRemoteNames();

        // The loop keeps going after a match, but once retVal is 4101 it never changes back.
        for( ISCSITargetPort.RemoteiSCSIName rName : rNames)
        {
            if ( initPortMap.contains(rName.getName()) )
            {
                mLogger.severe("ControllerConfigurationService:ExposedPaths - Returning \"Target Initiator Combination Already Exposed\" because one of the specified Initiator ports, " +
                    rName + ", is already assigned to iSCSI port  " + portID);
                retVal = 4101;
            }
        }
        return retVal;
    }
            
           
    /**
     * Returns 5 when the array lengths differ and 4100 for a bad access value.
     */
    private int validateLuNamesDeviceAccessesandDeviceNumbers(String[] luNames, UnsignedInteger16[] deviceAccesses, String[] deviceNumbers)
        {
            int retVal = 0;

            //If deviceNumbers or DeviceAccesses were not passed in, the length of the arrays is 0. 
            if( luNames.length != deviceNumbers.length && deviceNumbers.length != 0 )
            {
                retVal = 5;
                mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because the number of LUNames, {0}, " + 
                    "passed in was not equal to the number of DeviceNumbers, {1}, that were passed in", new Object[]{luNames.length, deviceNumbers.length});
            }
            else if( luNames.length != deviceAccesses.length && deviceAccesses.length != 0 )
            {
                retVal = 5;
                mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because the number of LUNames, {0}, " + 
                    "passed in was not equal to the number of DeviceAccessess, {1}, that were passed in", new Object[]{luNames.length, deviceAccesses.length});
            }
            else if( null == deviceAccesses )
            {
                ;// just ignore this for now
            }
            // verify that all deviceAccesses are read-write
            else
            {
                // Null entries are skipped. For example, an access array of 2, null, 2 passes,
                // while 2, 3 stops at the second entry with 4100.
                for( UnsignedInteger16 access : deviceAccesses )
                {
                    if( null != access && access.intValue() != VALID_ACCESS )
                    {
                        mLogger.log(Level.SEVERE,"ControllerConfigurationService:ExposePaths - The only valid DeviceAccess value is {0} but a value of {1} was specified.",
                            new Object[]{VALID_ACCESS, access});
                        retVal = 4100;
                        break;
                    }
                }
            }  //End if deviceAccesses is InAppropriate
            return retVal;
        }


    /**
     * Each LUName must decode, must already have a LUN on the controller's port and host group,
     * must be below 2048, and must reference a usable open volume. On success, luNum[i] holds the
     * LUN to remove.
     */
    private int validateLUNNames4HidePaths(RMIObjectMapping device, String[] luNames, short[] luNum, short[] portAndHostValues)  throws WBEMException
    {
        int retVal = 0;
        for( int i = 0; i< luNames.length && retVal == 0 ; i++ )
        {
            short luVals[] = null;
            try
            {
                luVals = validateLUName(device, luNames[i]);
                if( null != luVals )
                {
                    // getLUNum returns -1 when this volume has no path on the port and host group,
                    // which is reported as 4097.
                    luNum[i] = getLUNum(device.getRMIObject(), portAndHostValues[0], portAndHostValues[1], luVals[0], luVals[1], luVals[2]);
                    if( -1 != luNum[i]  )
                    {
                        // The LUN must be below 2048, so 2047 passes and 2048 returns 5.
                        if( luNum[i] < 2048 )                        
                        {
                            long deviceID = BaseDeviceNumber.makeUniqueDN(luVals[0], luVals[1], luVals[2]);
                            DeviceNumber dn = null;
                            try
                            {
                                dn = DeviceNumber.find(String.valueOf(deviceID), device.getRMIObject());
                            }
                            catch( WBEMException we )
                            {
                                //Do nothing.  We will check for null dn.                    
                            }
                            if( null == dn )
                            {
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because secified LUName (" + luNames[i] + ") does not " +
                                    "reference a valid LDev" );
                                retVal = 5;
                            }
                            // If the volume is restricted don't allow volume
                            else if( !ResourceRestriction.isVolumeUsable(dn) )
                            {
                                mLogger.severe("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because specified LUName (" + luNames[i] + ") belongs to a restricted pool");
                                retVal = 5;
                            }  // end if the volume is usable.
                            // If the lun is not opened don't allow it to be removed.
                            else if( !dn.isOpenVolume() )
                            {
                                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because secified LUName (" + luNames[i] + ") is not OPEN ");
                                retVal = 5;
                            }  // end if the volume is not open
                        }  // end if lun is good
                        else
                        {
                            mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Parameter\" because to many luns for hostgroup(" + portAndHostValues[1] + ")" +
                                ". Max allowed: " + 2048 + ", number of luns: " + Arrays.toString(luNum));
                            retVal = 5;                          
                        }
                    }  // end if -1 != luNum[i] 
                    else
                    {
                        mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values had no LUParths");
                        retVal = 4097;
                    }
                }  // end if we have valid lu name values
                else
                {
                    mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Logical Unit ID\" because ldkc, cu and ldev values " +
                        "could not be determined from luNames value : " + luNames[i] );
                    retVal = 4097;
                }
            }
            catch( NumberFormatException nfe )
            {
                // A NumberFormatException here is reported as an invalid Logical Unit ID, 4097.
                mLogger.info("ControllerConfigurationService:HidePaths - Returning \"Invalid Logical Unit ID\" because cu and ldev values could not be " +
                    "determined from luNames value : " + luNames[i] );
                retVal = 4097;
            }
        }  // end for i    
        return retVal;
    }  // end validateLUNNames4HidePaths



    /**
     * Requires at least one initiator or LUName, then checks that the first controller exists. It
     * returns 0, 5, or 4 when the existence check throws.
     */
    private int validateProtocolController(CIMObjectPath[] protocolControllers, String[] initiatorPortIDs, String[] luNames)
    {
        int retVal = 0;
        
        if( 0 == initiatorPortIDs.length && 0 == luNames.length )
        {
            mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because a ProtocolController was specified but " +
                "no LUNames or InitiatorPortIDs were specified.  1 (or both) are required" );
            retVal = 5;
        }        
        
        // Verify that the protocolController passed in exists.
        try
        {
            // Only protocolControllers[0] is checked for existence.
            if( 0 == retVal && 
                ( null != protocolControllers ) &&
                ! ( mSCSIProtocolControllerInstrumentation.instanceExists(protocolControllers[0]) ) )
            {
                retVal = 5;
                mLogger.log(Level.SEVERE, "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\"  because the " +
                    "specified ProtocolController doesn't exists: {0}", ( null != protocolControllers ? (Object)protocolControllers[0] : "no protocol controllers" ));
            }
        }
        catch(WBEMException we )
        {
            retVal = 4;
            mLogger.severe( "ControllerConfigurationService:ExposePaths - "
                + "Returning \"Failed\" because and exception was thrown when verifying the specified Protocol Controller exists:\n" + we );
        }
        return retVal;
    }  // end validateProtocolController()


    /**
     * Finds the port's resource group, either from the given FCPort or by looking up pPort. Each
     * LU's volume must then be in a group with the same ID. Any failure throws inside the try, and
     * the finally block turns it into a logged 5.
     */
    private int validateResourceGroup(RMIObjectCache rmiObj, FCPort pFCport, short pPort, short pHostGrp, short[][] pLUVals)
    {
        int ret = 0;
        
        Throwable t = null;
        try
        {
            ResourceGroupInfo portRsg;
            if( null != pFCport )
            {
                portRsg = getFCPortResourceGroup( pFCport );
            }
            else
            {
                // With neither an FCPort nor a port number there is nothing to compare against, so
                // the call returns 5.
                if( -1 == pPort )
                {
                    throw new Exception("can not validate: FCPort: " + pFCport + ", port: " + pPort + ", hostGrp: " + pHostGrp );
                }
                FCPort tmpPort = FCPort.find(pPort, FCPort.PortTypeRequested.ALL, rmiObj);
                if( null == tmpPort )
                    throw new Exception("unable to find FCPort for port ID: " + pPort );
                portRsg = getFCPortResourceGroup(tmpPort);
            }  // end if fcport is not null
            for( short[] luVals : pLUVals )
            {
                // Check ldev resource group
                long dnNum = BaseDeviceNumber.makeUniqueDN( luVals[0], luVals[1], luVals[2] );
                String dnStr = Long.toString(dnNum);
                DeviceNumber dn = DeviceNumber.find( dnStr, false, rmiObj );
                if( null == dn )
                    throw new Exception("no Volume with DN: " + dnStr);
                ResourceGroupInfo ldevRsg = ResourceGroupInfo.find(dn);
                // For example, a port in group 3 with an LU volume in group 3 passes, while an LU
                // volume in group 0, or in no group, returns 5.
                if( null == ldevRsg  || ldevRsg.getId() != portRsg.getId() )
                    throw new Exception("ldev(" + dnStr + ") resource group (" + (null == ldevRsg ? "null" : ldevRsg.getId()) + ") does not match port(" + 
                                        (null != pFCport ? pFCport.getPort() : pPort) + ") resource group(" + portRsg.getId() + ")"  );
                mLogger.log(Level.FINE, "DN({0}) resource group({1}) matches FCPort({2}) resource group({3})",
                                    new Object[] {dn.getDn(), ldevRsg.getId(), (null != pFCport ? pFCport.getControlID() : pPort), portRsg.getId()});
            }  // for each lun
        }
        catch ( Throwable th )
        {
            t = th;
        }
        finally
        {
            if( null != t )
            {
                mLogger.log(Level.SEVERE, "ValidateResourceGroup: " + t.getMessage(), t );
                ret = 5;
            }
        }
        return ret;
    }  // end validateResourceGroup()


    /**
     * Also fills the out-parameters through the caller's one-element arrays. Both arrays must have
     * room for one element, and the method throws before doing any other work if they do not.
     */
    private int validateTargetPortIDs(RMIObjectCache rmiObj, String[] targetPortIDs, FCPort[] outPort, short[] outHostGrp)
        throws WBEMException
    {
    //------------------------------------------------------------------------
    // Verify that one and only one targetPortID is included in the passed
    // in array and that this targetPortID is a valid Port ID for this system
    // and we can find a free host group / iSCSI target on this port.
    // Method:
    //      int = validateTargetPortIDs(rmiObj, targetPortIDs, outPort, outHostGrp)
    //
    //  Input:
    //      targetPortIDs - String[] - Ports to expose transport protocol endpoints on.
    //      outPort       - FCPort[] - Array to store the port
    //      outHostGrp    - short[] - Array to store the host group value
    //
    //  Output
    //      int       - 0 if values are valid, otherwise the return code
    //
    //------------------------------------------------------------------------
        
        if( null == outPort || outPort.length < 1 )
            throw new WBEMException("Passed in FCPort must be an array with room for at least 1 element");
    
        if( null == outHostGrp || outHostGrp.length < 1 )
            throw new WBEMException("Passed in short must be an array with room for at least 1 element");
    
        int retVal = 0;
        FCPort fcPort = null;
        short hostGrp = -1;
        
        // Zero target ports, or more than one, return 5 straight away, without touching the
        // out-arrays.
        if ( 1 != targetPortIDs.length)
        {
            mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Parameter\" because no protocol controller was "
                        + "specified and there was either 0 or more than 1 TargetPortID specified" );
            return 5;
        }

        boolean isFC;    
        // A host WWN is resolved as an OPEN port. An iSCSI name is decoded, and its first value is
        // used as the port number with the iSCSI type. Anything else is treated as not found.
        if( StorageHardwareIDs.isIDHostWWN(targetPortIDs[0]) )
        {
            fcPort = FCPort.find( targetPortIDs[0], FCPort.PortTypeRequested.OPEN, rmiObj );
            isFC = true;
        }                    
        else if( StorageHardwareIDs.isIDiSCSIName(targetPortIDs[0]) )
        {
            int decodedVals[] = iSCSIProtocolEndpointInstrumentation.decodeName(targetPortIDs[0]);
            fcPort = FCPort.find((short)decodedVals[0], FCPort.PortTypeRequested.iSCSI, rmiObj );
            isFC = false;
        }
        else    
        {
            fcPort = null;
            isFC = false;
        }

        if( null == fcPort )
        {
            mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is invalid: " + targetPortIDs[0] );
            retVal = 4099;
        }
        else if( fcPort.getPortkind().byteValue() == 7 || fcPort.getPortkind().byteValue() == 8 )  // mainframe port kinds
        {
            mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is a MainFrame port: " + targetPortIDs[0] );
            retVal = 4099;
        }
        // Verify we can get a host group
        else if ( fcPort.getPort() < 256 )
        {
            try
            {
                if( isFC )
                {
                    hostGrp = PortandHostGroupInfo.getFreeHostGroup(rmiObj, fcPort.getPort(), mLogger);
                }
                else // isFC is false
                {
                    ISCSITargetPort targetPort = ISCSITargetPort.find(rmiObj, fcPort.getPort());
                    if ( null != targetPort )
                    {
                        hostGrp = targetPort.getAvailableTargetID();
                    }
                }
            }
            catch (Throwable t)
            {
                // A WBEMException is rethrown unchanged, and other throwables are wrapped as
                // CIM_ERR_FAILED.
                if (t instanceof WBEMException)
                    throw (WBEMException) t;
                throw new WBEMException( WBEMException.CIM_ERR_FAILED, "" + t, null, t );
            }

            if( hostGrp == -1 )
            {
                mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because it could not find"
                        + "a HostGroup/iSCSI Target on specified Port: " + targetPortIDs[0] );
                retVal = 4099;
            }                         
        }            
        else
        {
            mLogger.severe( "ControllerConfigurationService:ExposePaths - Returning \"Invalid Target Port ID\" because specified Target Port is larger then allowed: " + 
                fcPort.getPort() + ", max: " + 256 );
            retVal = 4099;
        }

        // The out-parameters are written only on success, so on a non-zero code the caller's
        // arrays keep their earlier values.
        if( 0 == retVal )
        {
            outPort[0] = fcPort;
            outHostGrp[0] = hostGrp;
        }
        return retVal;

    }  // end validateTargetPortIDs()

    /**
     * Lists every host group on the port and returns 4101 if any of their WWNs is among the
     * requested initiators. For the target host group it also checks that the existing and
     * requested WWNs together fit the per-group limit.
     */
    private int validateWWNsNotExposed(RMIObjectCache rmiObj, short[] portAndHostValues, Set<String> initPortMap, String[] initiatorPortIDs)
        throws WBEMException
    {
        int retVal = 0;
        CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
        // The port number is passed as a decimal string. The other filters are null, so every host
        // group on that port is returned.
        PortandHostGroupInfo.getPortandHostGroupInfo(rmiObj, callback, null, null, String.valueOf(portAndHostValues[0]), null ,null, true, null, false);
        LinkedList<PortandHostGroupInfo> phgiList = callback.getReturnValue();
        callback = null;
        PortandHostGroupInfo phgi;
        // poll consumes the list, and the loop ends at the first non-zero code.
        while( 0 == retVal && null != (phgi = phgiList.poll()) )
        {
            String[] hostWWNs = phgi.getHostWWNs();
            if( phgi.getHostgroupID() == portAndHostValues[1] )
            {
                // Passing -1 for both values turns off the range checks, so only the combined
                // count is tested. For example, 250 existing WWNs plus 10 requested gives 260,
                // which returns 5.
                retVal = verifySpaceForInitator(initiatorPortIDs.length + hostWWNs.length, new short[] {-1,-1} );
            }     
            for( int x = 0; x < hostWWNs.length && 0 == retVal; x++ )          
            {
                String hostWWN = hostWWNs[x];
                // Verify that the initiator port has not already been exposed
                if ( initPortMap.contains( hostWWN ) ) 
                {
                    mLogger.severe( "ControllerConfigurationService:ExposedPaths - Returning \"Target Initiator Combination Already Exposed\" because " + 
                        "one of the specified Initiator ports, " + Arrays.toString(hostWWNs) + ", is already assigned to port  " + portAndHostValues[0]);
                    retVal = 4101;
                }
            }  // end for x
        }  // end while
        return retVal;
    }



    /**
     * Returns 4099 when the port cannot be found, or when the initiator's kind does not match the
     * port: an FC initiator on port kind 5, or an iSCSI initiator on any other kind.
     */
    private int verifyInitiatorsMatchPort( RMIObjectCache rmiObj, String initiatorID,  FCPort fcPort, short port )
            throws WBEMException
    {
        int retVal = 0;

        boolean isFC = StorageHardwareIDs.isIDHostWWN(initiatorID);

        int portType;
        // With no FCPort, the port is looked up by number across all port types.
        if( null == fcPort )
        {
            FCPort localFCPort = FCPort.find(port, FCPort.PortTypeRequested.ALL, rmiObj);                

            if( null != localFCPort)
                portType = localFCPort.getByPortKindNo();
            else
            {
                portType = -1;
                mLogger.log(Level.SEVERE, "ControllerConfigurationService: Returning \"Invalid Target Port\"  because we could not " + 
                    "find a port with id {0} ", port);
                retVal = 4099;
            }
        }
        else
            portType = fcPort.getByPortKindNo();

        // port kind 5 is iSCSI
        if ( 0 == retVal && ( (isFC && 5 == portType)
                || (!isFC && 5 != portType) ) )
        {
            mLogger.log( Level.SEVERE, "ControllerConfigurationService: Returning \"Invalid Target Port\"  "
                    + "because the port, {0}, is {1} and the initiator type is ", new Object[]{port, 5 == portType ? "iSCSI" : "FC", isFC ? "FC":"iSCSI" });
            retVal = 4099;
        }

        return retVal;
        }  // end verifyInitiatorsMatchPort()




   /**
    * Returns 5 when more than 255 initiators are requested, when the port is above 256 unless it
    * is -1, or when the host group is above 255.
    */
   private int verifySpaceForInitator(int numInitiatorPortIDs, short[] portAndHostValues)
   {
       int retVal = 0;
       if(  numInitiatorPortIDs > 255 )
       {
           mLogger.severe( "ControllerConfigurationService:ExposedPaths - Returning \"Invalid Parameter\" because the total number of initiators, " + numInitiatorPortIDs +
               ", to the hostgroup is to large. Maximum of initiators per hostgroup is: " + 255 );
           retVal = 5;
       }
       // Because && binds tighter than ||, the host-group test runs even after a count failure.
       // For example, port 257 gives 5, port -1 with host group 10 passes, and host group 256
       // gives 5.
       if( ( 0 == retVal && 
             -1 != portAndHostValues[0] && 
             256 < portAndHostValues[0] ) || 255 < portAndHostValues[1] )
       {
          mLogger.severe("ControllerConfigurationService: ExposedPaths returning invalid parameter port value to large: " + 
              (256 < portAndHostValues[0]) + ", Too many HostGroups: " + ( 255 < portAndHostValues[1])); 
          retVal = 5;
       }
       return retVal;
   }  // end verifySpaceForInitator()


    /**
     * Collects the method arguments by name. Its getters return empty arrays in place of null, so
     * callers can use length without checking for null.
     */
    private class pathParameters
    {
    private CIMObjectPath[] mProtocolControllers;
    private String[] mInitiatorPortIDs;
    private String[] mTargetPortIDs;
    private String[] mLUNames;
    private String[] mDeviceNumbers;
    private UnsignedInteger16[] mDeviceAccesses;


    private String mElementName;
    private CIMObjectPath mClientSettingData;

    pathParameters( boolean exposePaths, CIMArgument<?>[] inArgs ) throws WBEMException
        {
        // Null arguments are skipped. Names are matched ignoring case, except ProtocolControllers,
        // which must match exactly. A later duplicate overwrites an earlier one, and any other
        // name throws CIM_ERR_INVALID_PARAMETER.
        for( CIMArgument<?> arg : inArgs )
            {
            if( null != arg ) 
                {
                String argName = arg.getName();
                if( "LUNames".equalsIgnoreCase(argName) )
                    mLUNames = (String[]) arg.getValue();
                else if( "InitiatorPortIDs".equalsIgnoreCase(argName) )
                        mInitiatorPortIDs = (String[]) arg.getValue();
                else if( "TargetPortIDs".equalsIgnoreCase(argName) )
                    mTargetPortIDs = (String[])arg.getValue();
                else if ( "ProtocolControllers".equals(argName) )
                    mProtocolControllers = (CIMObjectPath[]) arg.getValue();
                else if ( exposePaths && "DeviceNumbers".equalsIgnoreCase(argName))
                    mDeviceNumbers = (String[])arg.getValue();
                else if ( exposePaths && "DeviceAccesses".equalsIgnoreCase(argName) )
                    mDeviceAccesses = (UnsignedInteger16[])arg.getValue(); 
                else if ( exposePaths && "ElementName".equalsIgnoreCase(argName) )
                    mElementName = (String)arg.getValue();
                else if ( exposePaths && "ClientSettingData".equalsIgnoreCase(argName) )
                    mClientSettingData = (CIMObjectPath)arg.getValue();
                else
                    throw new WBEMException( WBEMException.CIM_ERR_INVALID_PARAMETER, argName + " is not a valid parameter");
                }   // end of if
            }  // end for each
        }  // end standard constructor.

    public CIMObjectPath getClientSettingData()
    {
        return mClientSettingData;
    }

    /**
     * Returns the array as passed, or a new empty array when the argument was absent.
     * validateLuNamesDeviceAccessesandDeviceNumbers reads an empty array as "not given".
     */
    public UnsignedInteger16[] getDeviceAccesses()
    {
        if( null != mDeviceAccesses )
            return mDeviceAccesses;
        else
            return new UnsignedInteger16[0];
    }

    /**
     * An empty result makes processLUNames ask for a free LUN for every LUName.
     */
    public String[] getDeviceNumbers()
    {
        if( null != mDeviceNumbers )
            return mDeviceNumbers;
        else
            return new String[0];
    }


    public String getElementName()
    {
        return mElementName;
    }


    public String[] getInitiatorPortIDs()
    {
        if( null != mInitiatorPortIDs )
            return mInitiatorPortIDs;
        else
            return new String[0];
    }

    public String[] getLUNames()
    {
        if( null != mLUNames )
            return mLUNames;
        else
            return new String[0];
    }


    /**
     * An empty result sends ExposePaths down the target-port path, and makes HidePaths return 5.
     */
    public CIMObjectPath[] getProtocolControllers()
    {
        if( null != mProtocolControllers )
            return mProtocolControllers;
        else
            return new CIMObjectPath[0];
    }

    public String[] getTargetPortIDs()
    {
        if( null != mTargetPortIDs )
            return mTargetPortIDs;
        else
            return new String[0];
    }
    }  // end class pathParameters

}  // end class ControllerConfigurationServiceInstrumentation
