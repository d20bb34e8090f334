/*
 * Implements a CIM storage configuration service on top of device objects reached through
 * RMIObjectMapping and RMIObjectCache. enumerate, getInstance, generateObjectPath and
 * generateInstance expose one service per managed device, keyed by the device's storage system
 * name. invokeMethod dispatches six extrinsic calls by name: create or expand a pool, create
 * volumes, delete a pool, delete a volume, and set a volume label. Each call reads its CIM
 * arguments, resolves object paths to device objects and validates them. On success it submits an
 * asynchronous job and puts the job's path in pOutArgs[0]. Results are UnsignedInteger32 codes
 * from ProviderConstants (4096 when a job was submitted); the shared mHandle supplies the
 * principal each job is created with.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.elbelio.smi.jobs.AbstractJobImpl;
import com.elbelio.smi.jobs.CreateModifyNormalPool;
import com.elbelio.smi.jobs.CreateModifyNormalVolume;
import com.elbelio.smi.jobs.CreateModifyThinPool;
import com.elbelio.smi.jobs.CreateModifyThinVolume;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;
import com.elbelio.smi.jobs.DeleteNormalPool;
import com.elbelio.smi.jobs.DeleteThinPool;
import com.elbelio.smi.jobs.DeleteThinVolume;
import com.elbelio.smi.jobs.DeleteVolume;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Class to implement StorageConfigurationService methods
 */
public class StorageConfigurationServiceInstrumentation extends BaseInstrumentation
{

    /**
     * Upper bound on InExtents entries for a thin pool; createOrModifyThinPool rejects more than
     * this with code 5, while exactly 128 entries are accepted.
     */
    private static final int MAX_EXTENTS_ALLOWED_FOR_THIN_POOL = 128;
    /**
     * Prefix for log messages about missing required arguments; callers append the argument name,
     * e.g. the message ends in "Size" when the Size argument is null.
     */
    private static final String ERROR_INVALID_ARG = "The input parameter can not be null: ";
    /**
     * 8 GiB, i.e. 8 * 1024 * 1024 * 1024 = 8,589,934,592 bytes, the smallest volume
     * isDNValid4ThinElement accepts as a thin pool component. The long suffixes matter: the same
     * product in int arithmetic exceeds Integer.MAX_VALUE (2,147,483,647) and would overflow.
     */
    private static final long MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL = 8L * 1024L * 1024L * 1024L;
    /**
     * Entry counts that processInExtentsParam accepts when InExtents lists disk extents. It is
     * checked with Arrays.binarySearch, so the values must stay in ascending order or lookups give
     * wrong answers.
     */
    private static int[] numDiskExtents = {4, 5, 7, 8, 14, 16};

    /**
     * Returns poolSize unchanged when it is zero or negative or when no size was requested;
     * otherwise returns poolSize if it is at least the requested size, else 0. createNormalPool
     * reads a positive result as "proceed", a negative one as a parity group incompatibility and 0
     * as "requested size too big". Example: poolSize 100 with size 50 gives 100, with size 150
     * gives 0; poolSize -3 gives -3 regardless of size.
     */
    private long checkPoolSize(long poolSize, UnsignedInteger64 size)
    {
        long ret;
        if(poolSize > 0)
        {
            if(null != size)
            {
                // The comparison is done in BigInteger because an unsigned 64-bit size can exceed
                // Long.MAX_VALUE and would wrap if converted to long.
                BigInteger size2 = size.bigIntegerValue();
                if(BigInteger.valueOf(poolSize).compareTo(size2) >= 0)
                {
                    ret = poolSize;
                }
                else
                {
                    ret = 0;
                }
            }
            else
            {
                ret = poolSize;
            }
        }
        else
        {
            ret = poolSize;
        }
        return ret;
    }

    /**
     * Takes the list of CIMObjectPaths for the InExtents parameter (which is a
     * list of StorageVolume references) and converts it to a list of
     * DeviceNumbers, ensuring each is valid and accessible
     * 
     * @param inExtents The InExtent List of CIMObjectPaths
     * @param sizeAndNumVols optional parameter for thin pool creation
     * <ul>
     *  <li>sizeAndNumVols[0] - The total size of the volumes.
     *  <li>sizeAndNumVols[1] - Rather or not referenced volumes exist in the
     *                          current pool
     * </ul>
     * @param pool2Expand Current thin pool being expanded, null if creating a
     *        new pool.
     * @param dns list of DeviceNumbers to hold the reference of the extents
     *        passed in
     * @param rmiObj the rmi object to validate volumes exist on the
     *        hitachi device
     * @return null if validation was successful, otherwise the value describes
     *         why the validation failed
     */
    private String convertInExtents2DeviceNumbers(List<CIMObjectPath> inExtents,
        long[] sizeAndNumVols, ThinPool pool2Expand, List<DeviceNumber> dns,
        RMIObjectCache rmiObj)
    {
        // msg doubles as the loop's stop flag: the first failure sets it, and the loop ends
        // without examining later entries.
        String msg = null;
        long totSize = 0;
        // Starts at the expanded pool's member count and is decremented for each passed-in volume
        // that is already a member, so after the loop it reflects whether the passed-in member
        // count matched.
        int numExistingVolumes = 0;
        Set<String> contained;
        if (pool2Expand != null)
        {
            contained = pool2Expand.getContainingLDEVs();
            numExistingVolumes = contained.size();
        }
        else
        {
            // For a new pool nothing is a member, so every passed-in volume goes through the
            // thin-element checks and is added to dns.
            contained = Collections.emptySet();
        }
        // Each entry must carry a DeviceID key that resolves through DeviceNumber.find to an open
        // volume; a missing key, a null value, a lookup miss, an exception or a non-open volume
        // each end the loop with a message naming the entry.
        for(int idx = 0; idx < inExtents.size() && msg == null; ++idx)
        {
            CIMObjectPath cop = inExtents.get(idx);
            CIMProperty<?> cpDevID = cop.getKey("DeviceID");
            if(cpDevID != null)
            {
                String strDevID = (String) cpDevID.getValue();
                if(strDevID != null)
                {
                    try
                    {
                        // A WBEMException from the lookup is turned into a message in the catch
                        // below, so this method reports lookup failures through its return value
                        // and does not throw them.
                        DeviceNumber dn = DeviceNumber.find(strDevID, rmiObj);
                        if(dn != null)
                        {
                            if(dn.isOpenVolume())
                            {
                                // Existing members count toward the total size but are not added
                                // to dns, so dns ends up holding only the new volumes. Example: a
                                // pool with two 10 GiB members and one new 20 GiB volume gives
                                // totSize 40 GiB and a single entry in dns.
                                if (contained.contains(strDevID))
                                {
                                    // already a component of the current thin pool
                                    totSize += dn.getNumOfBlocks().longValue() * dn.getBlockSize().longValue();
                                    numExistingVolumes--;
                                }
                                else
                                {
                                    // New volumes must pass isDNValid4ThinElement (usage, no
                                    // paths, minimum size) before being counted and collected.
                                    msg = isDNValid4ThinElement(dn);
                                    if(msg == null)
                                    {
                                        totSize += dn.getNumOfBlocks().longValue() * dn.getBlockSize().longValue();
                                        dns.add(dn);
                                    }
                                }
                            }
                            else
                            {
                                msg = "DeviceNumber: " + strDevID
                                    + ", is not an open volume";
                            }
                        }
                        else
                        {
                            msg = "DeviceNumber.find(" + strDevID
                                + ") failed to find object";
                        }
                    }
                    catch(WBEMException we)
                    {
                        msg = "DeviceNumber.find(" + strDevID
                            + ") received exception: " + we;
                    }
                }
                else
                {
                    msg = "The InstanceID of InExtents[" + idx
                        + "] is null: " + cop;
                }
            }
            else
            {
                msg = "InExtents[" + idx + "] does not have a "
                    + "InstanceID" + " key: " + cop;
            }
        }
        // A nonzero remainder means the number of passed-in members differs from the pool's member
        // count, so the expansion request is rejected with a message listing the pool's members.
        if (msg == null && numExistingVolumes != 0)
        {
            msg = "Not all component Volumes( " + contained.toString()
                + ") were passed in as an " + "InExtents" + ", "
                + "all component parts of the pool must be provided along with"
                + " the StorageVolumes that will be used to expand the pool";
            if (sizeAndNumVols != null && sizeAndNumVols.length > 1)
            {
                sizeAndNumVols[1] = 1;
            }
        }
        // The accumulated byte total is written into slot 0 whether or not validation passed;
        // createOrModifyThinPool reads it only when the returned message is null.
        if (sizeAndNumVols != null && sizeAndNumVols.length > 0)
        {
            sizeAndNumVols[0] = totSize;
            if (sizeAndNumVols.length > 1)
            {
                sizeAndNumVols[1] = 0;
            }
        }
        return msg;
    }

    /**
     * Converts the CIMObjectPaths passed in the InExtents parameter to a Set of
     * PDEVInfoEntries - Used for creation of concrete pools
     * 
     * @param inExtents the InExtents list of CIMObjectPath
     * @param rmiObj the Hitachi device to talk to
     * @return a set of PDEVInfoEntries that correspond to the
     *         CIMObjectPaths passed in
     * @throws WBEMException the entry does not exist on the device or the
     *         objectPath is not a valid key.
     */
    private Set<PDEVInfoEntry> convertInExtents2PDEVInfo(
        List<CIMObjectPath> inExtents, RMIObjectCache rmiObj)
        throws WBEMException
    {
        // A HashSet collapses entries that resolve to the same PDEVInfoEntry. Entries that cannot
        // be parsed or found are logged and skipped, so the result can be smaller than the input;
        // createNormalPool treats any size difference as a duplicate.
        Set<PDEVInfoEntry> ret = new HashSet<PDEVInfoEntry>();
        for (Iterator<CIMObjectPath> diskExtents = inExtents.iterator(); diskExtents.hasNext(); )
        {
            CIMObjectPath de = diskExtents.next();
            // parseDeviceID yields a two-int pair that is passed straight to PDEVInfoEntry.find,
            // or null when the DeviceID cannot be parsed.
            int[] crdev = PDEVInfoEntry.parseDeviceID(
                (String) de.getKeyValue("DeviceID"));
            if (null != crdev)
            {
                PDEVInfoEntry dd = PDEVInfoEntry.find(rmiObj, crdev[0],
                    crdev[1]);
                if (null != dd)
                {
                    if (!ret.add(dd))
                    {
                        mLogger.log(Level.FINE, "Duplicate found {0}", de);
                    }
                }
                else
                {
                    mLogger.log(Level.SEVERE,
                        "Could not find a DiskDrive with DeviceID {0}.{1}",
                        new Object[]{Integer.valueOf(crdev[0]),
                            Integer.valueOf(crdev[1])});
                }
            }
            else
            {
                mLogger.log(Level.SEVERE,
                    "DeviceID in {0} could not be parsed ", new Object[]{de});
            }
        }
        return ret;
    }

    /**
     * Creates a non thin pool
     * 
     * @param device the device where the pool is to be created
     * @param pOwningSrvc CIMObjectPath for StorageConfiguration from the service in
     *        question for this
     * @param goal the setting used to determine the raid level, may be null
     * @param size the requested size, may be null
     * @param inExtents the disk extents to use, if empty available ones are searched
     * @param inPool the primordial pool, must not be null
     * @param pOutArgs receives the Job and Size output arguments
     * @return the response code
     * @throws WBEMException
     */
    private UnsignedInteger32 createNormalPool(RMIObjectMapping device,
        CIMObjectPath pOwningSrvc, CIMObjectPath goal, UnsignedInteger64 size,
        List<CIMObjectPath> inExtents, CIMObjectPath inPool,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // A null ret means "no error yet"; each later stage runs only while it is still null, and
        // the first failing stage fixes the code.
        UnsignedInteger32 ret = null;
        if(inPool == null)
        {
            mLogger.log(Level.SEVERE,
                "{0} must be specified for concrete pools", "InPools");
            ret = ProviderConstants.UINT32_FIVE;
        }
        String raidLvl;
        if(null == ret)
        {
            // The goal decides the RAID level; an unsupported goal class comes back as "UNKNOWN"
            // and is reported as an argument error (5).
            raidLvl = getRaidLevelFromGoal(goal);
            if("UNKNOWN".equals(raidLvl))
            {
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        else
        {
            raidLvl = "UNKNOWN";
        }
        if(null == ret)
        {
            Set<PDEVInfoEntry> pdevInfos;
            // Explicit extents are used as given; when none are passed, findAvailableInExtents
            // picks disks for the default RAID level.
            if(null != inExtents && 0 != inExtents.size())
            {
                pdevInfos = convertInExtents2PDEVInfo(inExtents,
                    device.getRMIObject());
                // Because the set removes duplicates and skips unresolvable entries, a size
                // mismatch here means at least one entry was repeated or unusable, and the request
                // fails with 5.
                if(inExtents.size() != pdevInfos.size())
                {
                    mLogger.log(Level.SEVERE,
                        "{0} contained a duplicate entry", new Object[]{
                            "InExtents", inExtents});
                    return ProviderConstants.UINT32_FIVE;
                }
            }
            else
            {
                pdevInfos = findAvailableInExtents(device.getRMIObject());
            }
            // The RAID level name is combined with the disk count; -1 signals that the combination
            // is not supported.
            int raidLvlInt = ProviderLibs.getRaidLevelValue(raidLvl,
                pdevInfos.size());
            if(-1 == raidLvlInt)
            {
                return ProviderConstants.UINT32_FIVE;
            }
            // Returns the usable pool capacity when the disks fit one parity group. A negative
            // value marks incompatibility, and its magnitude is used below as the index of the
            // disk reported as clashing with the first one.
            long poolSize = PDEVInfoEntry.isParityGroupCompatible(
                new ArrayList<PDEVInfoEntry>(pdevInfos));
            // Example: a 500 GiB capacity with a requested 400 GiB gives a positive result and a
            // job is submitted; the same capacity with a requested 600 GiB gives 0 and the 4097
            // branch.
            long checkRet = checkPoolSize(poolSize, size);
            if(checkRet > 0)
            {
                ret = createPooljob(device, pdevInfos, raidLvlInt,
                    pOwningSrvc, pOutArgs);
                // Size goes in slot 1 only once the job was submitted, because slot 0 already
                // holds the Job reference written by createPooljob.
                if(ProviderConstants.UINT32_4096.equals(ret))
                {
                    pOutArgs[1] = new CIMArgument<UnsignedInteger64>("Size",
                        CIMDataType.UINT64_T,
                        new UnsignedInteger64(BigInteger.valueOf(poolSize)));
                }
            }
            else if(checkRet < 0)
            {
                // Parity Groups are not compatible
                Object[] array = pdevInfos.toArray();
                // array[0] is the first disk in the set's iteration order and the index comes from
                // the magnitude of the negative poolSize.
                mLogger.log(Level.SEVERE,
                    "DiskExtents are not compatible for Parity Group, "
                        + "{0} is not compatible with {1}", new Object[]{
                        array[0], array[(int) Math.abs(poolSize)]});
                ret = ProviderConstants.UINT32_FIVE;
            }
            else
            {
                // specified size is toooo big
                mLogger.log(Level.SEVERE,
                    "Requested {0} bytes but pool can be {1} bytes",
                    new Object[]{size, Long.valueOf(poolSize)});
                // On a size that is too big, the achievable size is returned in slot 0 together
                // with 4097 so the caller can retry with it.
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(poolSize)));
                ret = ProviderConstants.UINT32_4097;
            }
        }
        return ret;
    }

    /**
     * Convert an array of strings to an array of CIMObjectPath storing the
     * result in the passed in List of CIMObjectPath
     * 
     * @param inExtents the current list of CIMObjectPaths.This will be updated
     *        to contain the CIMObjectPaths for the strArray that was passed in
     * @param strArray the array of string that represent an array of string
     *        representations of the objectPaths that should be passed in
     * @param requiredName the Object name that all CIMObjectPaths should have,
     *        this can be null but if not null the CIMObjectPath objectName
     *        must equal the requiredName, ignoring case.
     * @return UINT32_ZED if success otherwise UINT32_FIVE
     */
    private UnsignedInteger32 createObjectPathArrayFromStringArray(
        List<CIMObjectPath> inExtents, String[] strArray, String requiredName)
    {
        // ret is only ever reassigned to the ProviderConstants objects, which is why the identity
        // comparison in the loop condition works as a "no error yet" test.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        // The loop stops at the first bad entry, but paths converted before it stay in the
        // caller's list.
        for(int idx = 0; idx < strArray.length && ret == ProviderConstants.UINT32_ZED; ++idx)
        {
            // The CIMObjectPath string constructor parses the text form; a result without keys is
            // treated as unparsable.
            CIMObjectPath t = new CIMObjectPath(strArray[idx]);
            // validate objectpaths are valid, at a minimum it must not be null and
            // must have some keys
            if(t.getKeys() == null || t.getKeys().length == 0)
            {
                mLogger.severe(
                    "Created objectpath is invalid, must have keys: "
                        + strArray[idx] + " = " + t);
                ret = ProviderConstants.UINT32_FIVE;
            }
            else if(requiredName != null
                && !requiredName.equalsIgnoreCase(t.getObjectName()))
            {
                mLogger.log(Level.SEVERE,
                    "Created objectpath must be an array of {0} "
                        + "but index {1} of the array is a \"{2}\", "
                        + "Created objectPath: \"{3}\"", new Object[]{
                        requiredName, Integer.valueOf(idx), t.getObjectName(), t});
                ret = ProviderConstants.UINT32_FIVE;
            }
            else
            {
                inExtents.add(t);
            }
        }
        return ret;
    }

    /**
     * Validates the InExtents volumes for a new or expanded thin pool, checks the requested size
     * against their combined capacity and submits a CreateModifyThinPool job. The service path's
     * SystemName key selects the device. On failure it logs the collected message unless the
     * result is 4096.
     */
    private UnsignedInteger32 createOrModifyThinPool(CIMObjectPath pOwningSrvc,
        CIMObjectPath goal, UnsignedInteger64 size,
        List<CIMObjectPath> inExtents, CIMObjectPath pool, String elementName,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pOwningSrvc, "SystemName");
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String msg = null;
        ThinPool pool2Expand = null;
        // Used only as the lookup ID when no expanded pool was resolved.
        short poolID = -1; // ID used to look up the AOU thin pool
        // Thin pools are built only from listed volumes, so at least one InExtents entry is
        // required.
        if(inExtents == null || inExtents.size() < 1)
        {
            msg = "InExtents must be specified for thin pools";
            ret = ProviderConstants.UINT32_FIVE;
        }
        else
        {
            if(inExtents.size() > MAX_EXTENTS_ALLOWED_FOR_THIN_POOL)
            {
                msg = "InExtents - Too many extents specified max is: "
                    + MAX_EXTENTS_ALLOWED_FOR_THIN_POOL
                    + ", number of extents passed in:" + inExtents.size();
                ret = ProviderConstants.UINT32_FIVE;
            }
            // If a pool is being expanded check that the inExtents is valid and that
            // the pool is available and valid for expansion
            if(ret.intValue() == 0 && pool != null)
            {
                // the pool must be defined for updating, it is the reference
                mLogger.info("Attempting to expand ThinPool: " + pool);
                pool2Expand = ProviderLibs.getThinPool(pool);
                if(null == pool2Expand)
                {
                    mLogger.severe("Could not find ThinPool: " + pool);
                    ret = ProviderConstants.UINT32_FIVE;
                }
                else if(inExtents.size() <= pool2Expand
                    .getContainingLDEVs().size())
                {
                    // The inExtents must include each existing volume plus
                    // additional volumes to be used for expanding the pool
                    msg = "InExtents must contain existing component "
                        + "StorageVolumes of the StoragePool and additional "
                        + "references to normal StorageVolumes which "
                        + "will be used to expand the pool.";
                    ret = ProviderConstants.UINT32_4097;
                }
            }
            if(ret.intValue() == 0)
            {
                RMIObjectCache rmiObj = device.getRMIObject();
                // Need to validate teh inExtents to ensure each one can be used
                ArrayList<DeviceNumber> dns = new ArrayList<DeviceNumber>(
                    inExtents.size());
                // Can't validate size till got an understanding of the
                // size of the volumes and the size of the thin pool.
                long[] volSizeandExtents = new long[2];
                // Fills dns with the new volumes and volSizeandExtents[0] with the byte total of
                // all listed volumes, existing members included.
                msg = convertInExtents2DeviceNumbers(inExtents,
                    volSizeandExtents, pool2Expand, dns, rmiObj);
                // a null result from convertInExtents2DeviceNumbers
                // indicates the extents are valid
                if(null == msg)
                {
                    // isSizeValid writes Size into pOutArgs[1] and returns 0 when the requested
                    // size fits within the volumes' total or no size was requested.
                    if(isSizeValid(volSizeandExtents[0], size, pOutArgs) == 0)
                    {
                        // When expanding without a new name, the pool keeps its current nickname;
                        // if the pool has none, elementName stays null.
                        if (null == elementName && null != pool2Expand)
                        {
                            PoolNickname nick = PoolNickname.find(rmiObj,
                                pool2Expand.getPoolID());
                            if (nick != null)
                            {
                                elementName = nick.getNickname();
                            }
                        }
                        // The job receives the device serial number, the calling principal, the
                        // service host and path, the new volumes, the pool being expanded (null
                        // when creating) and the name.
                        CreateModifyThinPool cmTP = new CreateModifyThinPool(
                            device.getSerialNumber(),
                            mHandle
                                .getProperty("javax.wbem.provider.Principal"),
                            pOwningSrvc.getHost(), pOwningSrvc, dns,
                            pool2Expand, elementName);
                        CIM_ConcreteJob job = cmTP.submitJob();
                        if(job != null)
                        {
                            mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                                new Object[]{job.getInstanceID(), cmTP.toString()});
                            CIMObjectPath coPath = (CIMObjectPath) job
                                .getCIMObjectPath(pOwningSrvc);
                            // The job path is placed in slot 0 and the result becomes 4096; a null
                            // job means submission failed and gives 4.
                            pOutArgs[0] = new CIMArgument<CIMObjectPath>(
                                "Job", new CIMDataType("CIM_ConcreteJob"),
                                coPath);
                            ret = ProviderConstants.UINT32_4096;
                        }
                        else
                        {
                            ret = ProviderConstants.UINT32_FOUR;
                        }
                    }
                    else
                    {
                        ret = ProviderConstants.UINT32_4097;
                    }
                }
                else
                {
                    if(volSizeandExtents[1] > 0)
                    {
                        // a volume in the inExtents already exists
                        ret = ProviderConstants.UINT32_4096;
                    }
                    else
                    {
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
            }
            if(ret.intValue() == 0)
            {
                long poolSize = 0;
                if(null == pool2Expand)
                {
                    pool2Expand = ThinPool.find(device.getRMIObject(),
                        poolID, ThinPool.ThinPoolType.AOU);
                }
                if(pool2Expand != null)
                {
                    poolSize = pool2Expand.getPoolCapaAsBytes();
                }
                else
                {
                    mLogger.severe("Could not find pool with ID: " + poolID);
                }
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T, new UnsignedInteger64(
                        BigInteger.valueOf(poolSize)));
            }
            else if(ret.intValue() != 4096)
            {
                String logMsg = msg != null ? msg
                    : "An unknown failure occurred.";
                mLogger.severe(logMsg);
            }
        }
        return ret;
    }

    /**
     * Submits the job that creates a normal pool on an available FB4/PG
     */
    private UnsignedInteger32 createPooljob(RMIObjectMapping device,
        Set<PDEVInfoEntry> pdevInfos, int raidLvlInt, CIMObjectPath pOwningSrvc,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        UnsignedInteger32 ret;
        // Asks the device for an available FB4/PG pair; the two values become the last two
        // arguments of the pool job, and null means none is available (result 5).
        int[] fb4PG = ChassisArrayGroup.getAvailableFB4PG(device.getRMIObject());
        if(null != fb4PG)
        {
            CreateModifyNormalPool cmP = new CreateModifyNormalPool(
                device.getSerialNumber(),
                mHandle.getProperty("javax.wbem.provider.Principal"),
                pOwningSrvc.getHost(), pOwningSrvc, pdevInfos, raidLvlInt,
                fb4PG[0], fb4PG[1]);
            CIM_ConcreteJob job = cmP.submitJob();
            if(job != null)
            {
                mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                    new Object[]{job.getInstanceID(), cmP.toString()});
                CIMObjectPath coPath = (CIMObjectPath) job
                    .getCIMObjectPath(pOwningSrvc);
                pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                    new CIMDataType("CIM_ConcreteJob"), coPath);
                // On success the job path is in slot 0, and createNormalPool may add Size in slot
                // 1.
                ret = ProviderConstants.UINT32_4096;
            }
            else
            {
                ret = ProviderConstants.UINT32_FOUR;
            }
        }
        else
        {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.log(Level.SEVERE, "Could not find an available FB4/PG");
        }
        return ret;
    }

    /**
     * Shared by both volume-creation extrinsics: validates the pool class, ElementType and pool
     * state, checks the size, then submits one job that creates a volume for each entry of
     * elementNames. Argument errors are thrown as IllegalArgumentException, which both callers
     * turn into code 5.
     */
    private UnsignedInteger32 createStorageVolumes(
        CIMObjectPath pOwningSrvc, CIMObjectPath pInPool,
        UnsignedInteger16 pElementType, UnsignedInteger64 size,
        String[] elementNames, CIMObjectPath pGoal, CIMArgument<?>[] pOutArgs)
        throws WBEMException, IllegalArgumentException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pOwningSrvc, "SystemName");
        boolean thin = false;
        String errMsg = null;
        // Any class other than the storage pool class is treated as thin; a class that is neither
        // pool type also gets an error message, so it is rejected before thin is used.
        if(!pInPool.getObjectName().equalsIgnoreCase("HITACHI_StoragePool"))
        {
            if(!pInPool.getObjectName().equalsIgnoreCase("HITACHI_"
                + "ThinProvisioningPool"))
            {
                errMsg = String.format("%s must be of type %s or %s but a %s "
                    + "was passed in", "InPool", "HITACHI_StoragePool",
                    "HITACHI_ThinProvisioningPool", pInPool.getObjectName());
            }
            thin = true;
        }
        if(null == errMsg)
        {
            // ElementType 2 is accepted for both pool kinds; otherwise thin pools accept only 5
            // and normal pools only 7.
            if (pElementType == null)
            {
                errMsg = ERROR_INVALID_ARG +"ElementType";
            }
            else if (thin)
            {
                if (pElementType.intValue() != 2 && pElementType.intValue() != 5)
                {
                    errMsg = String.format("%s parameter can only be 2 or 5"
                        + " for pool %s, passed in was %d", "ElementType",
                        pInPool.getObjectName(), Integer.valueOf(pElementType.intValue()));
                }
            }
            else if(pElementType.intValue() != 2
                && pElementType.intValue() != 7)
            {
                errMsg = String.format("%s parameter can only be 2 or 7 for" +
                    " pool %s, passed in was %d", "ElementType",
                    pInPool.getObjectName(), Integer.valueOf(pElementType.intValue()));
            }
        }
        if(null != errMsg)
        {
            throw new IllegalArgumentException(errMsg);
        }
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        ChassisArrayGroup cag = null;
        ThinPool tp = null;
        // A normal pool is resolved to its ChassisArrayGroup through the InstanceID key; a group
        // that is restricted, external, has an Fb4 above 44 or whose volumes are not open is
        // rejected with an exception.
        if(!thin)
        {
            cag = getCAG(device, pInPool);
            if(cag != null)
            {
                if(!ResourceRestriction.isPoolUsable(cag))
                {
                    errMsg = String.format("pInPool(%s) is Restricted", pInPool);
                }
                else if(cag.isExternalVol())
                {
                    errMsg = String.format(
                        "pInPool(%s) references an external pool which is not allowed",
                        pInPool);
                }
                else if(cag.getFb4() > 44)
                {
                    errMsg = String.format("pInPool(%s) has a Chassis ID (Fb4) of %d " +
                        "which is not valid (must be between 1 & 44)",
                        pInPool, cag.getFb4());
                }
                else if(!cag.isContainedDNsOpenVolume())
                {
                    errMsg = String.format("%s is not an OPEN pool",
                        pInPool);
                }
                if(null != errMsg)
                {
                    throw new IllegalArgumentException(errMsg);
                }
            }
        }
        else
        {
            // A restricted thin pool clears tp, which leads to the "Unable to find pool" branch
            // below and result 5.
            tp = ProviderLibs.getThinPool(pInPool);
            if(!ResourceRestriction.isPoolUsable(tp, true))
            {
                errMsg = String.format("pInPool(%s) is Restricted", tp.getPoolID());
                tp = null;
            }
        }
        if(cag != null || tp != null)
        {

            // A goal, when given, must match the resolved pool; a mismatch yields 5 and skips job
            // creation.
            if(pGoal != null)
            {
                if(!thin)
                {
                    if(!ProviderLibs.checkSettingGoal(pGoal, cag, mHandle))
                    {
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
                else
                {
                    if(!ProviderLibs.checkSettingGoal(pGoal, tp, mHandle))
                    {
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
            }
        }
        else
        {
            if(ret.intValue() == 0)
            {
                String msg = "Unable to find pool: " + pInPool;
                mLogger.severe(msg);
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        if(ret.intValue() == 0)
        {
            int emulationTypeVal;
            if(!thin)
            {
                // The normal-pool check uses the number of names as the volume count, because each
                // name stands for one volume.
                emulationTypeVal = isSizeValid(
                    cag, size, elementNames.length, pOutArgs);
            }
            else
            {
                emulationTypeVal = isSizeValid(tp, size, pOutArgs);
            }
            // A non-negative result is the emulation type to create the volumes with; a negative
            // one is an error code mapped by the switch below.
            if(emulationTypeVal >= 0)
            {
                AbstractJobImpl action;
                if(thin)
                {
                    action = new CreateModifyThinVolume(
                        mHandle.getProperty("javax.wbem.provider.Principal"),
                        pOwningSrvc.getHost(), pOwningSrvc, tp, size
                            .longValue(), emulationTypeVal, elementNames);
                }
                else
                {
                    action = new CreateModifyNormalVolume(
                        mHandle.getProperty("javax.wbem.provider.Principal"),
                        pOwningSrvc.getHost(), pOwningSrvc, pInPool, cag, size
                            .longValue(), emulationTypeVal, elementNames);
                }
                CIM_ConcreteJob job = action.submitJob();
                if(job != null)
                {
                    mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                        new Object[]{job.getInstanceID(), action.toString()});
                    // Unlike the pool jobs, the Job reference here is built against the pool path.
                    CIMObjectPath coPath = (CIMObjectPath) job
                        .getCIMObjectPath(pInPool);
                    pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                        new CIMDataType("CIM_ConcreteJob"), coPath);
                    ret = ProviderConstants.UINT32_4096;
                }
                else
                {
                    ret = ProviderConstants.UINT32_FOUR;
                }
            }
            else
            {
                // Maps the negative codes from isSizeValid to results: -4 becomes 4, -4097 becomes
                // 4097, -5 becomes 5, and any other negative value becomes 2 with a log entry.
                switch(emulationTypeVal)
                {
                default:
                    ret = ProviderConstants.UINT32_TWO;
                    mLogger.log(Level.SEVERE,
                        "isSizeValid returned an unknown value: {0}",
                        Integer.valueOf(emulationTypeVal));
                    break;
                case -4:
                    ret = ProviderConstants.UINT32_FOUR;
                    break;
                case -4097:
                    ret = ProviderConstants.UINT32_4097;
                    break;
                case -5:
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Sets the label of a volume by submitting a job
     * 
     * @param pService CIMObjectPath of the service
     * @param pInArgs the "TargetVolume" and "Label" arguments
     * @param pOutArgs receives the Job
     * @return the response code
     */
    private Object createVolumeLabel(CIMObjectPath pService,
        CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // Reads TargetVolume and Label from the arguments, validates the label with limit 32 and
        // resolves the volume by its DeviceID. If the volume is usable, it submits a
        // CreateModifyVolumeLabel job whose path is placed in slot 0.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pService, "SystemName");
        // Stays 2 when a valid label arrives without a TargetVolume, since none of the branches
        // below runs in that case.
        Object ret = ProviderConstants.UINT32_TWO;
        String label = null;
        CIMObjectPath volume = null;
        // Argument names match case-insensitively, and a repeated name keeps the last value.
        for(CIMArgument<?> arg : pInArgs)
        {
            if("TargetVolume".equalsIgnoreCase(arg.getName()))
            {
                volume = (CIMObjectPath) arg.getValue();
            }
            else if("Label".equalsIgnoreCase(arg.getName()))
            {
                label = (String) arg.getValue();
            }
        }
        if(null == label)
        {
            mLogger.log(Level.WARNING, "{0} label can not be null",
                "CreateOrModifyVolumeLabel");
            ret = ProviderConstants.UINT32_FIVE;
        }
        else if(!ProviderLibs.isElementNameValid(label, 32))
        {
            mLogger.log(Level.WARNING, "{0} label is invalid, label: {1}",
                new Object[]{"CreateOrModifyVolumeLabel", label});
            ret = ProviderConstants.UINT32_FIVE;
            label = null;
        }

        if(label != null && volume != null)
        {
            if(ProviderLibs.isElementNameValid(label, 32))
            {
                CIMProperty<?> cpDevID = volume.getKey("DeviceID");
                if(cpDevID != null)
                {
                    String strDevID = (String) cpDevID.getValue();
                    if(strDevID != null)
                    {
                        try
                        {
                            RMIObjectCache rmiObj = device.getRMIObject();
                            DeviceNumber dn = DeviceNumber.find(strDevID,
                                rmiObj);
                            if(dn != null)
                            {
                                // Volumes whose usage is restricted are refused with 5 before any
                                // job is built.
                                if (ResourceRestriction.isVolumeUsageUsable(dn))
                                {
                                    CreateModifyVolumeLabel cvl =
                                        new CreateModifyVolumeLabel(
                                            mHandle.getProperty("javax.wbem.provider.Principal"),
                                            pService.getHost(), pService, dn,
                                            label, volume);
                                    CIM_ConcreteJob job = cvl.submitJob();
                                    if(job != null)
                                    {
                                        mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                                            new Object[]{job.getInstanceID(), cvl.toString()});
                                        pOutArgs[0] = new CIMArgument<CIMObjectPath>(
                                            "Job", new CIMDataType("CIM_ConcreteJob"),
                                            job.getCIMObjectPath(volume));
                                        ret = ProviderConstants.UINT32_4096;
                                    }
                                    else
                                    {
                                        mLogger.severe("Failed to create job to to set label ("
                                            + label + ") for Volume "
                                            + dn.getDNAsString());
                                        ret = ProviderConstants.UINT32_FOUR;
                                    }
                                }
                                else
                                {
                                    mLogger.log(Level.SEVERE, "Volume {0} is in a restricted pool",
                                        Long.valueOf(dn.getDn()));
                                    ret = ProviderConstants.UINT32_FIVE;
                                }
                            }
                            else
                            {
                                mLogger.info("DeviceNumber.find(" + strDevID
                                    + ") failed to find object");
                                ret = ProviderConstants.UINT32_FIVE;
                            }
                        }
                        catch(WBEMException we)
                        {
                            mLogger.log(Level.INFO, "DeviceNumber.find(" + strDevID
                                + ") received exception: " + we, we);
                            ret = ProviderConstants.UINT32_FOUR;
                        }
                    }
                    else
                    {
                        mLogger.info("CreateOrModifyVolumeLabel invalid "
                            + "param. TargetVolume has invalid DeviceID: "
                            + volume);
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
                else
                {
                    mLogger.info("CreateOrModifyVolumeLabel invalid param. Label: "
                        + label + " " + "TargetVolume" + ": " + volume);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
            else
            {
                mLogger.info("Passed in label is not valid, must be alpha-numeric, label: "
                    + label);
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        return ret;
    }

    /**
     * Delete a normal storage Pool
     *
     * @param cag the ChassisArrayGroup that has the specific information
     *        regarding the pool and the normal volume pool id.
     * @param opPool the CIMObjectPath that is added to the job
     * @param pOutArgs The argument used to hold the return value,
     *                 in this case the Job.
     * @param err optional, err[0] receives the failure message if any
     * @return an UnsignedInteger32 that holds the response code:
     *         UINT32_FOUR - A job was not created.
     *         UINT32_SIX - The pool was not deleted because it has existing
     *                volumes, is a thin pool, is external or is FICON
     *         UINT32_4096 - The delete job was started
     * @throws WBEMException
     */
    private UnsignedInteger32 deletePool(ChassisArrayGroup cag,
        CIMObjectPath opPool, CIMArgument<?>[] pOutArgs, String[] err)
        throws WBEMException
    {
        // Deletes a normal pool only if its group has no volumes and is not AOU, external or FICON
        // DM; otherwise it returns 6 with a reason in err[0]. WBEMException passes through
        // unchanged, and every other Throwable is wrapped as CIM_ERR_FAILED.
        String msg = null;
        UnsignedInteger32 ret;
        try
        {
            if(cag.getContainedDNs().size() == 0 && !cag.isAouVol()
                && !cag.isExternalVol() && !cag.isFICONDMVol())
            {
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
                device.getRMIObject();
                DeleteNormalPool dtp = new DeleteNormalPool(mHandle.getProperty(
                    "javax.wbem.provider.Principal"), opPool.getHost(), opPool, cag);
                CIM_ConcreteJob job = dtp.submitJob();
                if(job != null)
                {
                    mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                        new Object[]{job.getInstanceID(), dtp.toString()});
                    pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                        new CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath(opPool));
                    ret = ProviderConstants.UINT32_4096;
                }
                else
                {
                    mLogger.severe("Failed to create job to to delete ThinPool.");
                    ret = ProviderConstants.UINT32_FOUR;
                }
            }
            else
            {
                // The reason names the first failing condition in the order volumes, AOU,
                // external, FICON; e.g. a group that has volumes and is also external is reported
                // as "has existing volumes".
                msg = String.format("%s can not be deleted, it %s.", opPool, 0 != cag
                    .getContainedDNs().size() ? "has existing volumes" : cag.isAouVol() ? "is a thinPool"
                    : cag.isExternalVol() ? "is external" : "is FICON");
                ret = ProviderConstants.UINT32_SIX;
            }
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable t)
        {
            msg = " Exception occurred during pool deletion: ";
            if(t instanceof SANRmiException)
            {
                // A SANRmiException contributes its English error text; other Throwables
                // contribute their toString.
                msg = msg.concat(((SANRmiException) t).getErrMsgEn());
            }
            else
            {
                msg = msg.concat(t.toString());
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, t);
        }
        // err[0] is written even on success, so a null there means no failure message.
        if(err != null && err.length > 0)
        {
            err[0] = msg;
        }
        return ret;
    }

    /**
     * Delete a thin pool
     *
     * @param pOp the ObjectPath to add to the job
     * @param tp the ThinPool that is to be deleted
     * @param opPool the CIMObjectPath of the pool to delete
     * @param pOutArgs The argument used to hold the return value,
     *                 in this case the Job.
     * @param err optional, err[0] receives the failure message if any
     * @return an UnsignedInteger32 that holds the response code:
     *         UINT32_FOUR - A job was not created.
     *         UINT32_SIX - The pool was not deleted because it
     *                contains volumes
     *         UINT32_4096 - The delete job was started
     * @throws WBEMException
     */
    private UnsignedInteger32 deletePool(CIMObjectPath pOp, ThinPool tp,
        CIMObjectPath opPool, CIMArgument<?>[] pOutArgs, String[] err)
        throws WBEMException
    {
        // Deletes a thin pool only when no AOU volumes are found in it. The volumes are gathered
        // for the pool ID through a list callback; an empty list leads to a DeleteThinPool job,
        // and any volume makes the result 6.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String msg = null;
        try
        {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
                tp.getSerialNumber());
            RMIObjectCache rmiObj = device.getRMIObject();
            CommonClassAsList<DeviceNumber> callback =
                new CommonClassAsList<DeviceNumber>();
            // The callback collects the matching DeviceNumbers, and its getReturnValue list is
            // read right after the call.
            DeviceNumber.getDNs(rmiObj, callback, tp.getPoolID(), false,
                VolumeTypeEnum.AOUVOL);
            LinkedList<DeviceNumber> dns = callback.getReturnValue();
            callback = null;
            if(dns.size() < 1)
            {
                DeleteThinPool dtp = new DeleteThinPool(mHandle.getProperty(
                    "javax.wbem.provider.Principal"), pOp.getHost(), pOp, tp);
                CIM_ConcreteJob job = dtp.submitJob();
                if(job != null)
                {
                    mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                        new Object[]{job.getInstanceID(), dtp.toString()});
                    pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                        new CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath(pOp));
                    ret = ProviderConstants.UINT32_4096;
                }
                else
                {
                    mLogger.severe("Failed to create job to to delete ThinPool.");
                    ret = ProviderConstants.UINT32_FOUR;
                }
            }
            else
            {
                ret = ProviderConstants.UINT32_SIX;
                StringBuilder msgBlder = new StringBuilder("Can not delete ThinPool(");
                msgBlder.append(tp.getPoolID());
                msgBlder.append(") because it contains volumes");
                msg = msgBlder.toString();
            }
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable t)
        {
            msg = " Exception occurred during thin pool deletion: ";
            if(t instanceof SANRmiException)
            {
                msg = msg.concat(((SANRmiException) t).getErrMsgEn());
            }
            else
            {
                msg = msg.concat(t.toString());
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, t);
        }
        // Unlike the normal-pool overload, err[0] is only written when there is a message.
        if(msg != null && err != null && err.length > 0)
        {
            err[0] = msg;
        }
        return ret;
    }

    /**
     * Enumerate the instances
     * 
     * @param iter - this must be a closeable iterator or null, on error the
     *        exception is set on it and it is closed.
     * @param propertyList - the properties to keep in the returned instances
     * @param filterQueryLanguage - can be null
     * @param filterQuery - can be null
     * @param continueOnError - not used here
     * @param isObjectPath - if true return ObjectPaths instead of instances
     * @param expectedValues - Known properties and the values the caller
     *        expects if an instance returned had these properties it must equal
     *        these values.
     * @param refInfo - if this is not null, then just add the "current" object
     *        path to it.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath,
        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        // Resolves the devices selected by the SystemName key and the expected values, then adds
        // one entry per device: a path to refInfo when given, else a path or a full instance
        // depending on isObjectPath.
        List<RMIObjectMapping> devices;
        devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
        try
        {
            for(RMIObjectMapping device : devices)
            {
                if(null != refInfo)
                {
                    refInfo.addReference(iter,
                        generateObjectPath(op, device.getRMIObject()));
                }
                else
                {
                    if(isObjectPath)
                    {
                        iter.add(generateObjectPath(op, device.getRMIObject()));
                    }
                    else
                    {
                        iter.add(
                            generateInstance(op, propertyList, device.getRMIObject()));
                    }
                }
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
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // done() is called only after all devices were added without error.
        if(null != iter)
        {
            iter.done();
        }
    }

    /**
     * CreateElementsFromStoragePools
     * 
     * @param pOwningSrvc CIMObjectPath for StorageConfiguration from the 
     *        service in question for this
     * @param pInArgs Array of CIMArguments containing references to the pools
     *        and the profile record
     * @param pOutArgs Array containing a reference to the job id
     * @return UNIT32_ZED completed successfully, UNIT32_FOUR reports an internal
     *         call resulted in failure, UINT32_4096 reports that the job is
     *         running.
     */
    private Object extrinsic_createElementsFromStoragePools(
        CIMObjectPath pOwningSrvc, CIMArgument<?>[] pInArgs,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // Parses the batch volume-creation arguments, checks ElementCount and ElementNames against
        // each other and delegates to createStorageVolumes with one name slot per volume.
        // ElementType and Size go through unchanged.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String[] elementNames = null;
        CIMObjectPath goal = null;
        UnsignedInteger64 size = null;
        CIMObjectPath inPool = null;
        UnsignedInteger16 elementType = null;
        long elementCount = -1L;
        for(CIMArgument<?> arg : pInArgs)
        {
            if("ElementNames".equalsIgnoreCase(arg.getName()))
            {
                elementNames = (String[]) arg.getValue();
            }
            else if("ElementCount".equalsIgnoreCase(arg.getName()))
            {
                UnsignedInteger64 u64 = (UnsignedInteger64) arg.getValue();
                if (null != u64)
                {
                    elementCount = u64.longValue();
                    // Accepted counts are 1 through 63232 inclusive; e.g. 0 or 63233 fail with 5.
                    if (elementCount < 1 || elementCount > 63232)
                    {
                        mLogger.log(Level.WARNING, "{0}is {1} "
                            + "it must be greater "
                            + "then 1 but less then 63232", new Object[]{"ElementCount",
                                Long.valueOf(elementCount)});
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
                else
                {
                    mLogger.log(Level.WARNING, "{0} must have a value", "ElementCount");
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
            else if("ElementType".equalsIgnoreCase(arg.getName()))
            {
                elementType = (UnsignedInteger16) arg.getValue();
            }
            else if("Goal".equalsIgnoreCase(arg.getName()))
            {
                goal = (CIMObjectPath) arg.getValue();
            }
            else if("Size".equalsIgnoreCase(arg.getName()))
            {
                size = (UnsignedInteger64) arg.getValue();
            }
            else if("InPools".equalsIgnoreCase(arg.getName()))
            {
                // Only the first entry of InPools is used; an empty or null array leaves no pool,
                // which createStorageVolumes cannot resolve.
                CIMObjectPath[] tmp = (CIMObjectPath[]) arg.getValue();
                if(null != tmp && tmp.length > 0)
                {
                    inPool = tmp[0];
                }
                else
                {
                    inPool = null;
                }
            }
            // Checked after every argument, so parsing stops at the first ElementCount error.
            if(ProviderConstants.UINT32_ZED != ret)
            {
                break;
            }
        }
        if(ret == ProviderConstants.UINT32_ZED && null != elementNames)
        {
            // elementCount stays -1 when ElementCount was not passed, so any ElementNames array
            // without a matching count fails here. Example: three names with ElementCount 3 pass;
            // three names without ElementCount fail with 5.
            if(elementCount == elementNames.length)
            {
                // All names are checked, so each invalid one is logged before the result of 5 is
                // returned.
                for(String elementName : elementNames)
                {
                    if(!ProviderLibs.isElementNameValid(elementName, 32))
                    {
                        mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }

            }
            else
            {
                mLogger.log(Level.WARNING, "{0} is {1}, however {2} "
                    + "{3} where provided, these must match", new Object[]{"ElementCount",
                        Long.valueOf(elementCount), Integer.valueOf(elementNames.length),
                        "ElementNames"});
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        else if(ret == ProviderConstants.UINT32_ZED)
        {
            // Without ElementNames, ElementCount volumes (one without ElementCount) are created
            // without names.
            elementNames = new String[elementCount > 0 ? (int) elementCount : 1];
        }
        if(ret == ProviderConstants.UINT32_ZED)
        {
            //Create the Jobs
            try
            {
                ret = createStorageVolumes(pOwningSrvc, inPool, elementType, size,
                    elementNames, goal, pOutArgs);
            }
            catch(IllegalArgumentException iae)
            {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.log(Level.SEVERE, "CreateElementsFromStoragePools: "
                    + iae.getMessage(), iae);
            }
        }
        return ret;
    }

    /**
     * CreateOrModifyElementFromStoragePool
     * 
     * @param pOwningSrvc CIMObjectPath for StorageConfiguration from the service in
     *                 question for this
     * @param pElementName the name of the new element, may be null
     * @param pElementType the type of element to create
     * @param pGoal the setting goal, may be null
     * @param pSize the size of the element, must not be null
     * @param pInPool the pool to create the element in, must not be null
     * @param pTheElement must be null, modification is not supported
     * @param pOutArgs Array containing a reference to the job id
     * @return UNIT32_ZED completed successfully, UNIT32_FOUR reports an internal
     *         call resulted in failure, UINT32_4096 reports that the job is
     *         running.
     */
    private UnsignedInteger32 extrinsic_CreateOrModifyElementFromStoragePool(
        CIMObjectPath pOwningSrvc, String pElementName,
        UnsignedInteger16 pElementType, CIMObjectPath pGoal,
        UnsignedInteger64 pSize, CIMObjectPath pInPool,
        CIMObjectPath pTheElement, CIMArgument<?>[] pOutArgs)
        throws WBEMException
    {
        // Rejects a null Size or InPool and any non-null TheElement with 5, then creates a single
        // volume by passing the possibly null name as a one-element array.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        if(ProviderConstants.UINT32_ZED == ret)
        {
            if(pSize == null)
            {
                mLogger.log(Level.WARNING, ERROR_INVALID_ARG + "Size");
                return ProviderConstants.UINT32_FIVE;
            }
        }
        if(ProviderConstants.UINT32_ZED == ret)
        {
            if(pInPool == null)
            {
                mLogger.log(Level.WARNING, ERROR_INVALID_ARG + "InPool");
                return ProviderConstants.UINT32_FIVE;
            }
        }
        if(ProviderConstants.UINT32_ZED == ret)
        {
            if(pTheElement != null)
            {
                mLogger.log(Level.WARNING, "TheElement must be null.");
                return ProviderConstants.UINT32_FIVE;
            }
        }
        if(ProviderConstants.UINT32_ZED == ret)
        {
            //Create the jobs
            try
            {
                ret = createStorageVolumes(pOwningSrvc, pInPool, pElementType,
                    pSize, new String[]{pElementName}, pGoal, pOutArgs);
            }
            catch(IllegalArgumentException iae)
            {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.log(Level.SEVERE, "CreateOrModifyElementFromStoragePool: "
                    + iae.getMessage(), iae);
            }
        }
        return ret;
    }

    /**
     * Create or expand a thin pool, or create a concrete pool
     *
     * @param pOp the CIMObjectPath to the service
     * @param pInArgs The parameters to the call, the following parameters can
     *        be set - "ElementName", "InPools", "InExtents", "Size", "Goal"
     *        and "Pool"
     * @param pOutArgs If the return is 4096 then the job will be set to
     *                 "Job", CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath()
     * @return
     *         UNIT32_ZED - Success
     *         UINT32_FOUR - A job was not created.
     *         UINT32_FIVE - One of the input parameters has an error
     *         UINT32_4097 - Size passed in is illegal
     *         4096 - A standard job was started.
     * @throws WBEMException
     */
    private Object extrinsic_CreateStoragePool(CIMObjectPath pOp,
        CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
        throws WBEMException
    {
        // Collects the pool-creation arguments, then routes to a thin pool create or expand when
        // InExtents lists volumes, and to a concrete pool when no Pool is given. A Pool argument
        // together with disk extents is rejected.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pOp, "SystemName");
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        CIMObjectPath goal = null;
        UnsignedInteger64 size = null;
        CIMObjectPath inPool = null;
        List<CIMObjectPath> inExtents = new ArrayList<CIMObjectPath>();
        CIMObjectPath pool = null;
        boolean thinPool = false;
        String elementName = null;
        for(CIMArgument<?> arg : pInArgs)
        {
            // A null ElementName is allowed; only a non-null name is checked against the limit of
            // 32.
            if("ElementName".equalsIgnoreCase(arg.getName()))
            {
                elementName = (String)arg.getValue();
                if(null != elementName
                    && !ProviderLibs.isElementNameValid(elementName, 32))
                {
                    mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                    return ProviderConstants.UINT32_FIVE;
                }
            }
            else if(arg.getName().equalsIgnoreCase("InPools"))
            {
                // A null data type is accepted, and only a declared type other than string array
                // is rejected.
                if(arg.getDataType() != null
                    && arg.getDataType() != CIMDataType.STRING_ARRAY_T)
                {
                    mLogger.severe("InPools is not a string array");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                }
                String[] tempStr = (String[]) arg.getValue();
                if(tempStr != null)
                {
                    // Exactly one primordial pool path is accepted, and it must parse to a path of
                    // the primordial pool class.
                    if (tempStr.length != 1)
                    {
                        mLogger.severe("InPools more then 1 pool specified, there"
                            + " is only 1 primordial pool");
                        ret = ProviderConstants.UINT32_FIVE;
                        break;
                    }
                    List<CIMObjectPath> inPools =
                        new ArrayList<CIMObjectPath>();
                    ret = createObjectPathArrayFromStringArray(inPools,
                        tempStr, "HITACHI_StoragePoolPrimordial");
                    if (ProviderConstants.UINT32_ZED != ret)
                    {
                        ret = ProviderConstants.UINT32_FIVE;
                        break;
                    }
                    else
                    {
                        inPool = inPools.get(0);
                        thinPool = false;
                    }
                }
            }
            else if(arg.getName().equalsIgnoreCase("InExtents"))
            {
                // The one-element array lets processInExtentsParam report back whether the first
                // extent is a volume (thin pool) or a disk extent.
                boolean[] temp = {false};
                ret = processInExtentsParam(arg, inExtents, temp);
                thinPool = temp[0];
            }
            else if(arg.getName().equalsIgnoreCase("Size"))
            {
                size = (UnsignedInteger64) arg.getValue();
            }
            else if(arg.getName().equalsIgnoreCase("Goal"))
            {
                goal = (CIMObjectPath) arg.getValue();
            }
            else if(arg.getName().equalsIgnoreCase("Pool"))
            {
                //must be a thinProvisioning Pool
                pool = (CIMObjectPath) arg.getValue();
                // Pool identifies a thin pool to expand, so only the thin provisioning pool class
                // is accepted.
                if (pool != null &&
                    !pool.getObjectName().equalsIgnoreCase("HITACHI_"
                    + "ThinProvisioningPool"))
                {
                    mLogger.severe("Pool must be a HITACHI_ThinProvisioningPool"
                        + " but a " + (null == pool ? "null" : pool
                        .getObjectName()) + " was passed in");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                }
            }
        }
        if(ret.compareTo(ProviderConstants.UINT32_ZED) == 0)
        {
            if (thinPool)
            {
                ret = createOrModifyThinPool(pOp, goal, size, inExtents, pool,
                    elementName, pOutArgs);
            }
            else if (pool == null)
            {
                ret = createNormalPool(device, pOp, goal, size, inExtents,
                    inPool, pOutArgs);
            }
            else
            {
                //A concrete Pool is being created it must have a null "Pool" parameter
                mLogger.log(Level.SEVERE, "{0} parameter must be null for concrete pool creation", "Pool");
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        return ret;
    }
    
    /**
     * Process Delete Pool external call
     *
     * @param pOp the objectPath of the service
     * @param pInArgs the array of CIM Arguments, valid arguments are "Pool"
     * @param pOutArgs The argument used to hold the return value,
     *                 in this case the Job.
     * @return UINT32_FOUR - A job was not created.
     *         UINT32_FIVE - The specified pool was not valid
     *         UINT32_SIX - The pool was not deleted due to it
     *                has existing volumes or is not in an appropriate state.
     *         4096 - The delete job was started
     * @throws WBEMException
     */
    private Object extrinsic_DeleteStoragePool(CIMObjectPath pOp,
        CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // A null ret means "no error yet"; it carries into the deletion step only while still
        // null.
        UnsignedInteger32 ret = null;
        CIMObjectPath opPool = null;
        boolean thinPool = false;
        String msg = null;
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pOp, "SystemName");
        // Exactly one argument, named Pool, is accepted. Its class decides the kind: storage pool
        // means normal, thin provisioning pool means thin, and anything else gives 5.
        if(pInArgs.length == 1)
        {
            //Determining if the object is thin or normal takes time
            //so the params being processed are based on the assumption that the
            //user is passing in a pool.
            if(pInArgs[0].getName().equalsIgnoreCase("Pool"))
            {
                opPool = (CIMObjectPath) pInArgs[0].getValue();
                if(!opPool.getObjectName().equalsIgnoreCase("HITACHI_StoragePool"))
                {
                    if(opPool.getObjectName().equalsIgnoreCase("HITACHI_"
                        + "ThinProvisioningPool"))
                    {
                        thinPool = true;
                    }
                    else
                    {
                        msg = "Pool param must be a HITACHI_StoragePool or "
                            + "HITACHI_ThinProvisioningPool however a "
                            + opPool.getObjectName()
                            + " was passed in.";
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
            }
            else
            {
                msg = "Pool is required";
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        else
        {
            msg = "Pool must have only 1 parameter.";
            ret = ProviderConstants.UINT32_FIVE;
        }

        if(null == ret)
        {
            if(!thinPool)
            {
                // A normal pool is resolved through its InstanceID; the normal deletePool overload
                // is handed the service path, and its failure text comes back through err.
                ChassisArrayGroup cag = getCAG(device, opPool);
                if(cag != null)
                {
                    String[] err = new String[1];
                    ret = deletePool(cag, pOp, pOutArgs, err);
                    msg = err[0];
                }
                else
                {
                    msg = opPool + " does not exist.";
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
            else
            {
                ThinPool tp = ProviderLibs.getThinPool(opPool);
                if(tp != null)
                {
                    // A thin pool must pass the usability check before its volume count is
                    // examined.
                    if(ResourceRestriction.isPoolUsable(tp, true))
                    {
                        String[] err = new String[1];
                        ret = deletePool(pOp, tp, opPool, pOutArgs, err);
                        msg = err[0];
                    }
                    else
                    {
                        msg = opPool + " is restricted.";
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
                else
                {
                    msg = opPool + " not found";
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
        }
        // Results 0 and 4096 are not logged; others log the collected message or a generic one.
        if(ret.intValue() != 4096 && ret.intValue() != 0)
        {
            String logMsg = msg != null ? msg
                : "A failure occurred.";
            mLogger.severe(logMsg);
        }
        return ret;
    }

    /**
     * ReturnToStoragePool - deletes the given StorageVolume
     */
    private UnsignedInteger32 extrinsic_ReturnToStoragePool(
        CIMObjectPath pOwningSrvc, CIMObjectPath pTheElement,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // Deletes one StorageVolume through an asynchronous job after checking its class, usage
        // restriction, open state and paths. AOU volumes get a DeleteThinVolume job, other volumes
        // a DeleteVolume job. WBEMException passes through, and other Throwables are wrapped as
        // CIM_ERR_FAILED.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            pOwningSrvc, "SystemName");
        try
        {
            UnsignedInteger32 ret;
            if(pTheElement == null
                || !pTheElement.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume"))
            {
                mLogger.log(Level.WARNING, "Expected a StorageVolume got: "
                    + (pTheElement == null ? "null" : pTheElement.getObjectName()));
                ret = ProviderConstants.UINT32_FIVE;
            }
            else
            {
                RMIObjectCache rmiobj = device.getRMIObject();
                CIMProperty<?> key = pTheElement.getKey("DeviceID");
                String keyVal = (String) key.getValue();
                // The volume is looked up by its DeviceID key; a null result gives 5.
                DeviceNumber dn = DeviceNumber.find(keyVal, false, rmiobj);
                if(dn != null)
                {
                    boolean usable = ResourceRestriction.isVolumeUsageUsable(dn);
                    if(!usable)
                    {
                        mLogger.log(Level.SEVERE, "Specified Volume {0} is in a restricted pool",
                            Long.valueOf(dn.getDn()));
                        return ProviderConstants.UINT32_FIVE;
                    }
                    // must be OPEN and have no paths
                    else if(!dn.isOpenVolume())
                    {
                        mLogger.log(Level.WARNING, "Specified LDEV( " + dn.getDNAsString()
                            + " is not an OPEN volume");
                        return ProviderConstants.UINT32_FIVE;
                    }
                    else if(dn.hasPaths())
                    {
                        mLogger.log(Level.WARNING, "Specified LDEV( " + dn.getDNAsString()
                            + ") has paths");
                        return ProviderConstants.UINT32_SIX;
                    }
                    AbstractJobImpl action;
                    if(dn.isAOUVol())
                    {
                        mLogger.info("Setting up to delete an AOU volume: " + dn.getDNAsString());
                        action = new DeleteThinVolume(
                            mHandle.getProperty("javax.wbem.provider.Principal"),
                            pTheElement.getHost(), pOwningSrvc, dn);
                    }
                    else
                    {
                        mLogger.info("Setting up to delete a normal volume: " + dn.getDNAsString());
                        // Normal volumes that are pool volumes, system disks or command devices
                        // are refused with 5 before a job is built.
                        if (dn.isVolumeIsPool() || dn.isSystemDisk() ||
                            dn.isCommandDevice())
                        {
                            mLogger.severe("DN: " + dn.getDNAsString()
                                + " can not be deleted.\n"
                                + "isVolumeIsPool: " + dn.isVolumeIsPool()
                                + " isSystemDisk: " + dn.isSystemDisk()
                                + " isCommandDevice: " + dn.isCommandDevice());
                            return ProviderConstants.UINT32_FIVE;
                        }
                        action = new DeleteVolume(mHandle.getProperty(
                            "javax.wbem.provider.Principal"), pOwningSrvc
                                .getHost(), pOwningSrvc, dn);
                    }
                    CIM_ConcreteJob job = action.submitJob();
                    if(job != null)
                    {
                        mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                            new Object[]{job.getInstanceID(), action.toString()});
                        // The Job reference is built against the volume path.
                        pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                            new CIMDataType("CIM_ConcreteJob"),
                            job.getCIMObjectPath(pTheElement));
                        ret = ProviderConstants.UINT32_4096;
                    }
                    else
                    {
                        mLogger.severe("Failed to create job to delete " + dn);
                        ret = ProviderConstants.UINT32_FOUR;
                    }
                }
                else
                {
                    mLogger.log(Level.WARNING, "No such StorageVolume: "
                        + pTheElement);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
            return ret;
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable t)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                t.toString(), null, t);
        }
    }

    /**
     * Attempts to find PDEV for available inExtents
     * 
     * @param rmiObj the device to look up
     * @return the set of PDEVInfoEntries
     * @throws WBEMException if something goes horribly wrong
     */
    private Set<PDEVInfoEntry> findAvailableInExtents(RMIObjectCache rmiObj) throws WBEMException
    {
        // Builds the default disk set for a concrete pool. It loads every PDEVInfoEntry into an
        // iterator, groups them with populateSpecCapaMap and takes the first group, in HashMap
        // iteration order, that holds enough disks for the default RAID level. With no such group
        // the result is empty.
        Set<PDEVInfoEntry> inExtents = new HashSet<PDEVInfoEntry>();
        ClosableAddableIteratorCB<PDEVInfoEntry> cb =
            new ClosableAddableIteratorCB<PDEVInfoEntry>();
        // The callback's wrapped iterator receives the entries that getPDEVInfoEntry delivers
        // through cb, and populateSpecCapaMap reads them from it.
        CloseableAddableIterator<PDEVInfoEntry> iter =
            cb.getWrappedCloseableAddableIter();
        PDEVInfoEntry.getPDEVInfoEntry(rmiObj, cb);
        // only the default raid level is used
        int numDisks = ProviderLibs.getNumDisksInRaid(
            StoragePoolPrimordialInstrumentation.getDefaultRaidLevel());
        Map<String, List<PDEVInfoEntry>> specCapaMap =
            new HashMap<String, List<PDEVInfoEntry>>();
        StoragePoolPrimordialInstrumentation.populateSpecCapaMap(iter,
            specCapaMap);
        // take the first group that has enough disks
        Set<String> keys = specCapaMap.keySet();
        for(String key : keys)
        {
            List<PDEVInfoEntry> pdevList = specCapaMap.get(key);
            // Only the first numDisks entries of the chosen group are taken; e.g. with numDisks 4
            // and a group of 6 disks, the first 4 are used.
            if(pdevList.size() >= numDisks)
            {
                inExtents.addAll(pdevList.subList(0, numDisks));
                break;
            }
        }
        return inExtents;
    }

    /**
     * Generates a CIMInstance view of a StorageConfiguration
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, final Object... o)
        throws Exception
    {
        // keys[0] to keys[3] rely on generateObjectPath producing exactly four keys in this order.
        CIMObjectPath retOP = generateObjectPath(op, o);
        CIMProperty<?>[] keys = retOP.getKeys();
        // Apart from the keys, every property is fixed: the service is reported started, enabled
        // and OK. Caption, Description and ElementName all strip the eight-character prefix from
        // the class name, leaving StorageConfigurationService.
        CIMProperty<?>[] retProps = {
            keys[0], keys[1], keys[2], keys[3],
            new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false),
            new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false),
            new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
                ProviderConstants.UINT16_FIVE, false),
            new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
                ProviderConstants.UINT16_TWELVE, false),
            new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
                ProviderConstants.UINT16_TWO, false),
            new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
                CIMDataType.UINT16_ARRAY_T,
                new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
            new CIMProperty<String[]>("StatusDescriptions",
                CIMDataType.STRING_ARRAY_T, new String[]{
                    ProviderConstants.getOpStatusDescription(
                        ProviderConstants.OP_STATUS_INDEX.OK)}, false),
            new CIMProperty<UnsignedInteger16>("HealthState",
                CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T,
                "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T,
                "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false)};
        // filterProperties reduces the instance to the names in propList.
        return new CIMInstance(retOP, retProps).filterProperties(propList);
    }

    /**
     * Generates the CIMObjectPath of this service for the RMIObjectCache
     * passed in as the only variable argument
     * 
     * @param op - a CIMObjectPath that must talk to the hitachi Device
     * @param o a single RMIObjectCache
     * @return the CIMObjectPath of this service object
     * @throws Exception if the arguments are not valid
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, final Object... o) throws Exception
    {
        // Requires exactly one variable argument of type RMIObjectCache; validateVARArgs is the
        // gate that makes the cast below sound.
        ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class},
            o, "HITACHI_StorageConfigurationService");
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        // Only SystemName varies by device; it comes from the cache's mapping container, while the
        // other three keys are constants.
        CIMProperty<?>[] keys = {
            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
                "HITACHI_StorageConfigurationService", true),
            new CIMProperty<String>("SystemCreationClassName",
                CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
            new CIMProperty<String>("Name", CIMDataType.STRING_T,
                "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
                rmiObj.getSMISMappingContainer().getStorageSystemName(), true)};
        // Scheme, host, port, namespace and schema name come from the caller's path, so the result
        // addresses the same CIM server.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
            op.getNamespace(), "HITACHI_StorageConfigurationService",
            keys, op.getXmlSchemaName());
    }

    /**
     * @param device the device to look up
     * @param pInPool the pool object path, its InstanceID is used
     * @return the ChassisArrayGroup or null if not found
     */
    private ChassisArrayGroup getCAG(RMIObjectMapping device,
        CIMObjectPath pInPool)
    {
        // Returns null when the path has no InstanceID key, and also when the lookup throws, after
        // logging the exception as a warning.
        ChassisArrayGroup ret = null;
        CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
        if(cpInstID != null)
        {
            String instID = (String) cpInstID.getValue();
            try
            {
                ret = ChassisArrayGroup.find(device.getRMIObject(), false,
                    instID);
            }
            catch(WBEMException e)
            {
                mLogger.log(Level.WARNING, "ChassisArrayGroup find failed: "
                    + pInPool, e);
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
        throws WBEMException
    {
        // Returns an instance only when CreationClassName matches exactly (case-sensitive) and
        // SystemName equals the device's storage system name; otherwise it throws
        // CIM_ERR_NOT_FOUND. Unexpected Throwables are wrapped as CIM_ERR_FAILED.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
            op, "SystemName");
        try
        {
            CIMProperty<?> cpCCN = op.getKey("CreationClassName");
            String ccName = null != cpCCN ? (String) cpCCN.getValue() : null;
            if(null != ccName
                && ccName.equals("HITACHI_StorageConfigurationService"))
            {
                String sysName = device.getStorageSystemName();
                String sysNameVal = null != op.getKey("SystemName") ? (String) op
                    .getKey("SystemName").getValue()
                    : null;
                if(null != sysNameVal && sysNameVal.equals(sysName))
                {
                    return generateInstance(op, propertyList,
                        device.getRMIObject());
                }
                else
                {
                    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                        op.toString());
                }
            }
            else
            {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                    op.toString());
            }
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                th.toString(), null, th);
        }
    }

    /**
     * for concreate pools
     */
    private String getRaidLevelFromGoal(CIMObjectPath goal)
        throws WBEMException
    {
        // Two goal classes are understood: a generated setting is looked up by InstanceID and
        // supplies its RAID level, while a disk-layout setting carries the level as the end of its
        // InstanceID. Any other class gives "UNKNOWN", and a null goal gives the primordial pool's
        // default level.
        String raidLvl;
        if(null != goal)
        {
            String goalClz = goal.getObjectName();
            if(goalClz.equalsIgnoreCase(
                "HITACHI_GeneratedStorageSettingOfPrimordialPool"))
            {
                String instID = (String) goal.getKeyValue("InstanceID");
                GeneratedStorageSettingsIMPL actual =
                    GeneratedStorageSettingsIMPL.lookUpSetting(
                        instID);
                raidLvl = actual.getRaidLevel();
            }
            else if(goalClz.equalsIgnoreCase(
                "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool"))
            {
                String instID = (String) goal.getKeyValue("InstanceID");
                raidLvl = ProviderLibs.getEndString(instID);
            }
            else
            {
                mLogger.log(Level.SEVERE,
                    "{0} is not a valid setting for concrete pools",
                    goalClz);
                raidLvl = "UNKNOWN";
            }
        }
        else
        {
            raidLvl = StoragePoolPrimordialInstrumentation.getDefaultRaidLevel();
        }
        return raidLvl;
    }

    /**
     * Invoke an extrinsic method
     * 
     * @param pOp - CIMObjectPath for this service.
     * @param pMethodName - name of the extrinsic method
     * @param pInArgs - Input parameters for the call.
     * @param pOutArgs - receives the output parameters
     * @return status value
     * @throws WBEMException if something goes horribly wrong
     */
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs,
        CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // Every method needs at least one argument, so an empty call is rejected with 5 before
        // dispatch.
        if(pInArgs == null || pInArgs.length == 0)
        {
            mLogger.log(Level.WARNING, "input arguments are null or empty");
            return ProviderConstants.UINT32_FIVE;
        }

        Object oRet = null;
        // Method names match case-insensitively; an unknown name raises CIM_ERR_METHOD_NOT_FOUND
        // rather than returning a code.
        if("CreateOrModifyStoragePool".equalsIgnoreCase(pMethodName))
        {
            oRet = extrinsic_CreateStoragePool(pOp, pInArgs, pOutArgs);
        }
        else if("CreateOrModifyElementFromStoragePool".equalsIgnoreCase(pMethodName))
        {
            String elementName = null;
            UnsignedInteger16 elementType = null;
            CIMObjectPath goal = null;
            UnsignedInteger64 size = null;
            CIMObjectPath inPool = null;
            CIMObjectPath theElement = null;
            // For CreateOrModifyElementFromStoragePool the arguments are unpacked here; an invalid
            // ElementName stops the call with 5 before any other check.
            for(CIMArgument<?> arg : pInArgs)
            {
                if("ElementName".equalsIgnoreCase(arg.getName()))
                {
                    elementName = (String) arg.getValue();
                    if(null != elementName
                        && !ProviderLibs.isElementNameValid(elementName, 32))
                    {
                        mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                        return ProviderConstants.UINT32_FIVE;
                    }
                }
                else if("ElementType".equalsIgnoreCase(arg.getName()))
                {
                    elementType = (UnsignedInteger16) arg.getValue();
                }
                else if("Goal".equalsIgnoreCase(arg.getName()))
                {
                    goal = (CIMObjectPath) arg.getValue();
                }
                else if("Size".equalsIgnoreCase(arg.getName()))
                {
                    size = (UnsignedInteger64) arg.getValue();
                }
                else if("InPool".equalsIgnoreCase(arg.getName()))
                {
                    inPool = (CIMObjectPath) arg.getValue();
                }
                else if("TheElement".equalsIgnoreCase(arg.getName()))
                {
                    theElement = (CIMObjectPath) arg.getValue();
                }
            }
            oRet = extrinsic_CreateOrModifyElementFromStoragePool(pOp,
                elementName, elementType, goal, size, inPool, theElement,
                pOutArgs);
        }
        else if("DeleteStoragePool".equalsIgnoreCase(pMethodName))
        {
            oRet = extrinsic_DeleteStoragePool(pOp, pInArgs, pOutArgs);
        }
        else if("ReturnToStoragePool".equalsIgnoreCase(pMethodName))
        {
            CIMObjectPath theElement = null;
            // Only TheElement is read; if it is missing, extrinsic_ReturnToStoragePool receives
            // null and returns 5.
            for(CIMArgument<?> arg : pInArgs)
            {
                if("TheElement".equalsIgnoreCase(arg.getName()))
                {
                    theElement = (CIMObjectPath) arg.getValue();
                }
            }
            oRet = extrinsic_ReturnToStoragePool(pOp, theElement, pOutArgs);
        }
        else if("CreateOrModifyVolumeLabel".equalsIgnoreCase(pMethodName))
        {
            oRet = createVolumeLabel(pOp, pInArgs, pOutArgs);
        }
        else if("CreateElementsFromStoragePools".equalsIgnoreCase(pMethodName))
        {
            oRet = extrinsic_createElementsFromStoragePools(pOp, pInArgs, pOutArgs);
        }
        else
        {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
                "StorageConfigurationService doesn't know the method: " + pMethodName);
        }
        return oRet;
    }

    /**
     * Checks whether the volume can be used as a component of a thin pool
     * 
     * @param dn the volume to check
     * @return null if usable, otherwise the reason it can not be used
     */
    private String isDNValid4ThinElement(DeviceNumber dn) throws WBEMException
    {
        // A volume qualifies only when its usage value is 2, it has no paths and it holds at least
        // 8 GiB; exactly 8,589,934,592 bytes passes. A null usage is reported as "null".
        String msg = null;
        UnsignedInteger16 usage = dn.getUsageValue();
        if(usage != null && usage.intValue() == 2)
        {
            if(dn.hasPaths())
            {
                msg = "LDEV: " + dn.getDNAsString()
                    + " can not be used it has paths assigned to it";
            }
            else if(dn.getNumOfBytes() < MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL)
            {
                msg = "LDEV: " + dn.getDNAsString() + " can not be used it is "
                    + dn.getNumOfBytes() + " bytes and the minimum allowed is "
                    + MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL + " bytes";
            }
            else
            {
                mLogger.info("LDEV: " + dn.getDNAsString() + " can be used " +
                    "it is " + dn.getNumOfBytes() + " bytes" + ", usage is " +
                    usage + " and has no paths");
            }
        }
        else
        {
            msg = "LDEV: " + dn.getDNAsString()
                + " can not be used for a Thin Element, usage is: "
                + (usage == null ? "null" : usage.toString());
        }
        return msg;
    }

    /**
     * Verify Size is between minPoolSize and the poolSize
     * 
     * @param cag the pool the volumes are created in
     * @param pSize the size of each volume
     * @param numberOfElements the number of volumes
     * @param pOutArgs receives the suggested Size on failure
     * @return the emulation type value if valid, otherwise a negative error code
     */
    private int isSizeValid(ChassisArrayGroup cag, final UnsignedInteger64 pSize,
        int numberOfElements, CIMArgument<?>[] pOutArgs)
    {
        // Returns the emulation type when the size fits, otherwise a negative code: -4097 for
        // out-of-range sizes with a suggested Size in slot 0, -4 when the minimum size cannot be
        // retrieved, and -5 when the group's first volume is not open.
        int ret = 0;
        int emulationTypeVal = -1;
        long largestFreeSize = -1L;
        long maxVolSize = 0;
        // The group's first contained volume supplies the emulation type and maximum volume size;
        // an empty group falls back to the defaults below.
        List<BaseDeviceNumber> dns = cag.getContainedDNs();
        if(dns != null && dns.size() > 0)
        {
            BaseDeviceNumber bdn = dns.get(0);
            if(bdn.isOpenVolume())
            {
                emulationTypeVal = bdn.getEmulationTypeVal();
                maxVolSize = BaseDeviceNumber.getMaxPoolSize(bdn.getEmulationType());
            }
            else
            {
                mLogger.log(Level.SEVERE, "LDEV(" + bdn + ") is not OPEN.");
                ret = -5;
            }
        }
        else
        {
            // OPEN-V is 625 the default behavior for pools
            emulationTypeVal = 625;
            maxVolSize = BaseDeviceNumber.getMaxPoolSize(
                "OPEN-V");
        }
        long size = pSize.longValue();
        // The total is one volume's size times the volume count, compared later against the
        // largest contiguous free space.
        long totalSize = size * numberOfElements;
        // Exceeding the per-volume maximum yields -4097 and suggests the maximum as Size.
        if(size > maxVolSize)
        {
            mLogger.log(Level.SEVERE, "Size({0}) is too big, must be {1} or smaller.",
                new Object[]{pSize, Long.valueOf(maxVolSize)});
            pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                CIMDataType.UINT64_T,
                new UnsignedInteger64(BigInteger.valueOf(maxVolSize)));
            ret = -4097;
        }
        if(ret == 0)
        {
            // A failure to read the minimum size is logged with the English error text when it is
            // a GetRmiException.
            long minSize = -1L;
            try
            {
                minSize = BaseDeviceNumber.getMinPoolSize(
                    BaseDeviceNumber.getEmulationTypeStr(emulationTypeVal));
            }
            catch(Throwable e)
            {
                String msg = "Exception retrieving LDEV emulation type: ";
                if(e instanceof GetRmiException)
                {
                    msg = msg.concat(((GetRmiException) e).getErrMsgEn());
                }
                else
                {
                    msg = msg.concat(e.toString());
                }
                mLogger.log(Level.SEVERE, msg);
                ret = -4;
            }
            if(ret == 0 && size >= minSize)
            {
                // Free space is converted from blocks to bytes. Example: 10 GiB (10,737,418,240
                // bytes) times 3 volumes is 32,212,254,720 bytes; with 70,000,000 free 512-byte
                // blocks (35,840,000,000 bytes) it fits and the emulation type is returned.
                largestFreeSize =
                    cag.getLargestFreeSpace().longValue()
                        * cag.getBlockSize().longValue();
                if(totalSize > 0 && totalSize <= largestFreeSize)
                {
                    ret = emulationTypeVal;
                }
                else
                {
                    String msg = "Size (" + totalSize
                        + ") is larger then largest available freespace: "
                        + largestFreeSize;
                    mLogger.log(Level.SEVERE, msg);
                    // When the total does not fit, the suggested Size is the emulation type's
                    // minimum size, not the free space.
                    pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                        CIMDataType.UINT64_T,
                        new UnsignedInteger64(BigInteger.valueOf(minSize)));
                    ret = -4097;
                }
            }
            else
            {
                String msg = "Size(" + pSize + ") is too small, must be "
                    + minSize + " or larger.";
                mLogger.log(Level.SEVERE, msg);
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(minSize)));
                ret = -4097;
            }
        }
        return ret;
    }

    /**
     * Compares the requested pool size with the combined volume bytes and writes Size into slot 1,
     * because slot 0 is kept for the job. Example: 20 GiB of volumes with 25 GiB requested returns
     * -1 and suggests 20 GiB; 15 GiB requested returns 0 and echoes 15 GiB. A null size returns 0
     * and writes nothing.
     */
    private int isSizeValid(long volSize, UnsignedInteger64 size,
        CIMArgument<?>[] pOutArgs)
    {
        int ret = 0;
        if(size != null)
        {
            long requestedSize = size.longValue();
            mLogger.info("Checking size parameter is valid for extents, requested: "
                + requestedSize + ", extents size: " + volSize);
            if(volSize - requestedSize < 0)
            {
                pOutArgs[1] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(volSize)));
                ret = -1;
            }
            else
            {
                pOutArgs[1] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T, size);
            }
        }
        return ret;
    }

    /**
     * @param tp the thin pool the volume is created in
     * @param pSize the requested size
     * @param pOutArgs receives the suggested Size on failure
     * @return 625 (OPEN-V) if valid, otherwise -4097
     */
    private int isSizeValid(ThinPool tp, final UnsignedInteger64 pSize,
        CIMArgument<?>[] pOutArgs)
    {
        // Bounds are inclusive on both ends; a size between them returns 625, and a size outside
        // them returns -4097 with the violated bound suggested as Size in slot 0.
        int ret = 0;
        if(pSize.compareTo(ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE) >= 0)
        {
            if(pSize.compareTo(ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE) <= 0)
            {
                ret = 625; // open-V
            }
            else
            {
                String msg = "Size (" + pSize
                    + ") is larger then max allowed size: "
                    + ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE;
                mLogger.log(Level.SEVERE, msg);
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE);
                ret = -4097;
            }
        }
        else
        {
            String msg = "Size(" + pSize + ") is too small, must be "
                + ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE
                + " or larger.";
            mLogger.log(Level.SEVERE, msg);
            pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                CIMDataType.UINT64_T,
                ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE);
            ret = -4097;
        }
        return ret;
    }

    /**
     * Converts the InExtents string array to object paths and reports through isThinPool[0]
     * whether a thin pool is meant. The first entry's class decides: volumes mean a thin pool,
     * disk extents a concrete pool, and anything else gives 5.
     */
    private UnsignedInteger32 processInExtentsParam(CIMArgument<?> arg,
        List<CIMObjectPath> inExtents, boolean[] isThinPool)
    {
        // A null data type is accepted; any declared type other than string array gives 5.
        if(arg.getDataType() != null
            && arg.getDataType() != CIMDataType.STRING_ARRAY_T)
        {
            mLogger.severe("InExtents is not a string array");
            return ProviderConstants.UINT32_FIVE;
        }
        String[] tempStr = (String[]) arg.getValue();
        UnsignedInteger32 ret;
        if(tempStr != null && tempStr.length > 0)
        {
            // the class of the first entry decides whether a thin pool
            // (StorageVolumes) or a concrete pool (DiskExtents) is created
            String temp1 = tempStr[0].toUpperCase();
            if (temp1.contains("HITACHI_StorageVolume".toUpperCase()))
            {
                isThinPool[0] = true;
                ret = createObjectPathArrayFromStringArray(
                    inExtents, tempStr, "HITACHI_StorageVolume");
            }
            else if (temp1.contains("HITACHI_DiskExtent".toUpperCase()))
            {
                // Disk extent counts must appear in numDiskExtents; e.g. 5 extents pass, 6 fail
                // with 5 because binarySearch returns a negative value for absent entries.
                if (Arrays.binarySearch(numDiskExtents, tempStr.length) > -1)
                {
                    isThinPool[0] = false;
                    ret = createObjectPathArrayFromStringArray(
                        inExtents, tempStr, "HITACHI_DiskExtent");
                }
                else
                {
                    mLogger.log(Level.SEVERE, "{0} parameter contains {1} elements, but " +
                        "it must contain one of the following number of elements {2}",
                        new Object[]{"InExtents", Integer.valueOf(tempStr.length), Arrays.toString(numDiskExtents)});
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
            else
            {
                mLogger.log(Level.SEVERE, "{0} parameter can only contain {1} or {2} objects " +
                    "but it contained {3}",
                    new Object[]{"InExtents", "HITACHI_StorageVolume",
                        "HITACHI_DiskExtent", Arrays.toString(tempStr)});
                ret = ProviderConstants.UINT32_FIVE;
            }
            if(null == inExtents)
            {
                mLogger.log(Level.SEVERE, "{0}: Unable to convert {1} to objectpaths",
                    new Object[]{"InExtents", Arrays.toString(tempStr)});
                ret = ProviderConstants.UINT32_FIVE;
            }
        }
        else
        {
            mLogger.log(Level.SEVERE, "{0} parameter can not be null or empty", "InExtents");
            ret = ProviderConstants.UINT32_FIVE;
        }

        return ret;
    }
}
