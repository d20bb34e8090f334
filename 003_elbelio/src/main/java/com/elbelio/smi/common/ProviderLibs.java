/*
 * Static helpers for a CIM storage provider that turn back-end device data into CIM values and
 * back. They split dot-separated instance IDs and object-path keys to find the managed device
 * mapping, map RAID-level strings to setting values, build volume identifiers and read back-end
 * tables. Most lookup tables are fetched from every managed device through doGetDataChangeTable
 * and kept in static fields that are loaded on first use under the class lock. getSSIDInfo
 * refreshes a shared SSID list that getSubSystemID reuses only for the same device.
 * modifyElementName submits a label job and blocks in waitForJob until the job ends.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_ChangeDataInt;
import lanvivan.common.Robj_interface_ChangeDataObject;
import lanvivan.common.Robj_interface_ChangeDataOneLine;
import lanvivan.common.Robj_interface_ChangeDataString;
import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiSSIDInfo;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public final class ProviderLibs {

    /**
     * Last SSID list fetched by getSSIDInfo. Its monitor guards both this list and ssidInfoOwner,
     * and getSubSystemID copies from it instead of calling the back end again.
     */
    private static LinkedList<Robj_interface_RJiSSIDInfo> ssidInfoList = new LinkedList<>();
    /**
     * The device whose result ssidInfoList holds; access is synchronized on ssidInfoList.
     */
    private static RMIObjectCache ssidInfoOwner = null;
    /**
     * Emulation ID to name table. Unlike the volatile caches, it is read and written only inside
     * the synchronized getSupportedEmulation, which is also the only place that can discard and
     * reload it.
     */
    private static Hashtable<Integer, String> emulationID = null;
    /**
     * Emulation name to value table, loaded once by getEmulationType with double-checked locking.
     * It is volatile so that a thread that sees the reference also sees the filled table.
     */
    private static volatile Hashtable<String, Integer> emulationType = null;
    /**
     * Maps an emulation type group number to the list of emulation names allowed in that group.
     * getETypeInfo parses it from a single device and isEmulationTypeGroup reads it.
     */
    private static volatile Hashtable<Integer, ArrayList<String>> e_TypeGroupData = null;
    private static final String IMP_NAMESPACE = "root/hitachi/smis";
    private static final String INTEROP_NAMESPACE = "interop";
    /**
     * RAID level code to name table from the "RAIDLEVEL" data-change table, loaded once by
     * getSupportedRaidLevels and read by getRaidLevelAsString.
     */
    private static volatile Hashtable<Integer, String> raidLevel = null;
    /**
     * Prefixes matched by getRaidLevelFromString and used to build names in
     * getRaidLevelByNumDisks. Matching uses case-sensitive startsWith, so "raid5" is not
     * recognised.
     */
    private static final String RAIDLEVEL0 = "RAID0";
    private static final String RAIDLEVEL1 = "RAID1";
    private static final String RAIDLEVEL10 = "RAID10";
    private static final String RAIDLEVEL3 = "RAID3";
    private static final String RAIDLEVEL5 = "RAID5";
    private static final String RAIDLEVEL6 = "RAID6";
    /**
     * Maps a port number to text of the form "<identifier> (<type>)". getFibreAddressInfo loads it
     * once and lookupFibreAddressInfo splits each entry.
     */
    private static volatile Hashtable<Integer, String> fibreAddress = null;
    private final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    public static final String NORMAL_VOLUMEDIVISORSIZE_VAL = "1048576";

    /**
     * This method will add each of the CIMProperty entries to the given List.
     * <p>
     * 
     * @param keys
     * @param props
     *            the list the keys are added to.
     */
    public static final void addKeysToProperties(CIMProperty<?>[] keys,
            List<CIMProperty<?>> props) {

        // Copies keys into props in array order. props must be mutable, and a null keys array
        // throws NullPointerException from the loop.
        for (CIMProperty<?> prop : keys) {
            props.add(prop);
        }
    }

    /**
     * The HashSet drops duplicates, so the set can be smaller than the array; for example {"a",
     * "b", "a"} gives two elements.
     */
    public static <T> HashSet<T> arrayToSet(T[] objArray) {
        HashSet<T> ret = new HashSet<>();
        for (T obj : objArray) {
            ret.add(obj);
        }

        return ret;
    }

    /**
     * Counts the snapshot pairs in the pool and converts the used size to bytes by multiplying by
     * 1024*1024, then rounds it down to a multiple of that count. With isPoolRMS the result is
     * capacity minus that used figure; otherwise it is the used share per pair, or 0 when the pool
     * has no pairs. Example: used 10 gives 10485760 bytes, and with 3 pairs that becomes 10485759,
     * so a capacity of 20971520 yields 10485761, or 3495253 per pair.
     */
    public static UnsignedInteger64 calcCTPRMS4Snapshot(ThinPool tp,
            boolean isPoolRMS) throws WBEMException {
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(tp
                .getSerialNumber());
        RMIObjectCache rmiObj = mapping.getRMIObject();

        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<>();
        // getSnapshotInfo fills the callback's queue for the pool, and only the size of that queue
        // is used below.
        SnapshotInfo.getSnapshotInfo(rmiObj, callback, tp.getPoolID(), true);

        Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

        long numVols = pairDataList.size();

        // Only the count is needed, so the queue reference is dropped before the arithmetic.
        pairDataList = null;

        long tms = tp.getPoolCapaAsBytes();
        long tus = tp.getPoolUsed() * 1024L * 1024L;

        // Dividing by numVols and multiplying back truncates the remainder, so the per-pair share
        // times the count does not exceed the total. The guard avoids a division by zero when the
        // pool has no pairs.
        if (numVols > 0) {
            tus = (tus / numVols) * numVols;
        }

        BigInteger tRet;

        if (isPoolRMS) {
            long rms = tms - tus;

            tRet = BigInteger.valueOf(rms);
        } else {
            long tVal = numVols > 0 ? tus / numVols : 0;

            tRet = BigInteger.valueOf(tVal);
        }

        UnsignedInteger64 ret = new UnsignedInteger64(tRet);
        return ret;
    }

    /**
     * Looks up the port and host group that luPath names on its device. It makes up to six
     * attempts with a five-second pause before each retry, so a miss costs about 25 seconds before
     * the WBEMException. A ctrID of -1 passes null for the controller argument; other values are
     * passed as decimal strings.
     */
    public static PortandHostGroupInfo checkForPortNHostGrp(short ctrID,
            LUPathObject luPath) throws WBEMException {
        PortandHostGroupInfo pghi = null;
        int numTries = 0;
        // retry the lookup a few times before giving up
        while (null == pghi && numTries < 6) {
            if (numTries > 0) {
                try {
                    // if not found, sleep for 5 seconds and try again
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
            pghi = PortandHostGroupInfo.find(luPath.getSerialNumber(), null, (-1 == ctrID) ? null:Short.toString(ctrID), Short.toString(luPath.getSPort()), Short.toString(luPath.getSHostGrp()), null, false, null);
            numTries++;
        }
        
        if(null == pghi) {
            throw new WBEMException("Could not find PortAndHostGroup usig: " + luPath);
        }
        return pghi;
    }

    /**
     * Walks the properties of currentInst and compares each with the same-named value in
     * modifiedInst, skipping any property whose modified value is null. A scalar counts as changed
     * when the values differ by equals. Changing a key property throws at once; other changes are
     * returned in property order. Example: current ElementName "a", Size 5 and modified
     * ElementName "b", Size 6 give [ElementName, Size].
     */
    public static List<String> CheckModifiedProperties(CIMInstance currentInst,
            CIMInstance modifiedInst, String[] propertyList,
            String[] allowed2BeModified, List<String> invalidChangedProps)
            throws WBEMException {

        List<String> changed = new ArrayList<>();

        // A null allowed list means no restriction: the check below is skipped and every changed
        // non-key property is returned.
        List<String> allowed = (null == allowed2BeModified) ? Collections.emptyList():Arrays.asList(allowed2BeModified);

        if (null == currentInst || null == modifiedInst) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Instances can not be null, current: " + currentInst + ", modified: " + modifiedInst);
        }

        /*
         * Check properties and flag changed properties and key properties
         */
        for (CIMProperty<?> cProp : currentInst.getProperties()) {
            // Properties are matched by the names in currentInst, so a property present only in
            // modifiedInst is never examined.
            Object mPropVal = modifiedInst.getPropertyValue(cProp.getName());
            if (mPropVal != null) {
                if (cProp.getDataType().isArray()) {
                    // array property, changes to it are not recorded
                    Object[] cPropArr = (Object[]) cProp.getValue();
                    Object[] mPropArr = (Object[]) mPropVal;
                    // Both arrays are sorted before Arrays.equals so that a reordering alone
                    // compares equal. Arrays of length 0 or 1 need no sort.
                    if (null != cPropArr && cPropArr.length > 1 && mPropArr.length > 1) {
                        Arrays.sort(cPropArr);
                        Arrays.sort(mPropArr);
                    }
                    if (!Arrays.equals(cPropArr, mPropArr)) {

                    }// if
                } else {
                    Object cPropVal = cProp.getValue();
                    boolean isValEqual;
                    // A property with no current value is treated as unchanged, so supplying a
                    // value for it is neither recorded nor rejected, even when it is a key.
                    if (null == cPropVal) {
                        isValEqual = true;
                    } else {
                        isValEqual = mPropVal.equals(cPropVal);
                    }
                    if (!isValEqual) {
                        if (cProp.isKey()) {
                            throw new WBEMException(
                                    WBEMException.CIM_ERR_INVALID_PARAMETER,
                                    "\"" + cProp + "\" is a key and can not be modified.");
                        } else {
                            changed.add(cProp.getName());
                        }
                    }
                }
            }
        }//for
        // Names are matched ignoring case. Without invalidChangedProps, the first disallowed name
        // throws. With it, every disallowed name is collected and one exception lists them all.
        // Example: changed [ElementName, Size] with allowed {"elementname"} collects [Size] and
        // throws "[Size] can not be modified".
        if (0 != allowed.size()) {
            for (String changedProp : changed) {
                boolean matched = false;
                for (int x = 0; x < allowed.size() && !matched; x++) {
                    String allowedProp = allowed.get(x);
                    if (allowedProp.equalsIgnoreCase(changedProp)) {
                        matched = true;
                    }
                }// for-allowed

                // we didn't match the property name from the changed
                // properties list to the allowed properties list.
                if (!matched) {
                    if (null != invalidChangedProps) {
                        invalidChangedProps.add(changedProp);
                    } else {
                        throw new WBEMException(
                                WBEMException.CIM_ERR_INVALID_PARAMETER,
                                "\"" + changedProp + "\" can not be modified");
                    }
                }
            }// for

            // Entries the caller put in invalidChangedProps beforehand also reach this check, so a
            // non-empty list passed in makes the method throw even when every change is allowed.
            if (null != invalidChangedProps && 0 != invalidChangedProps.size()) {
                throw new WBEMException(
                        WBEMException.CIM_ERR_INVALID_PARAMETER,
                        invalidChangedProps + " can not be modified");
            }

        }// if - null == allowed

        return changed;
    }

    /**
     * checkSettingGoal - Check the settings in the goal and return an indication of whether the back end will support them.
     * <p>
     * @param goal - the incoming goal
     * @param target - the array group to use as a basis for the goal.
     * @param pHandle
     * @return <code>boolean</code> indication whether the goal is valid.
     */
    public static boolean checkSettingGoal(CIMObjectPath goal,
            ChassisArrayGroup target, ProviderHandle pHandle) {
        return checkSettingGoal(goal, target.getRaidLevel(), pHandle);
    }

    /**
     * checkSettingGoal - Check the settings in the goal and return an indication of whether the back end will support them.
     * <p>
     * @param goal - the incoming goal
     * @param dn - the device number to use as a basis for the goal.
     * @param pHandle
     * @return <code>boolean</code> indication whether the goal is valid.
     */
    public static boolean checkSettingGoal(CIMObjectPath goal, DeviceNumber dn,
            ProviderHandle pHandle) {
        return checkSettingGoal(goal, dn.getRaidLevel(), pHandle);
    }

    /**
     * checkSettingGoal - Check the settings in the goal and return an indication of whether the back end will support them.
     * <p>
     * The expected values are derived from the RAID level of the target only.
     * @param goal - the incoming goal
     * @param targetRaidLevel - the raid level of the target.
     * @param pHandle
     * @return <code>boolean</code> indication whether the goal is valid.
     */
    public static boolean checkSettingGoal(CIMObjectPath goal,
            String targetRaidLevel, ProviderHandle pHandle) {
        // The goal passes only if all five checks accept the values derived from targetRaidLevel.
        // They run in the order data redundancy, delta reservation, extent stripe length, package
        // redundancy and parity layout, and the first failure is logged at INFO and ends the
        // chain. Example for "RAID5(3D+1P)": redundancy 1, stripe length 4, package redundancy 1,
        // parity layout UINT16_TWO. A WBEMException while reading the goal is logged and gives
        // false.
        boolean ret = false;
        if (goal == null) {

            //no goal supplied, so any setting is acceptable
            ret = true;
        } else {
            try {
                UnsignedInteger16 u16Val;
                GoalStorageSettingValues theGoal = new GoalStorageSettingValues(goal, pHandle);

                // Data redundancy = number of complete copies of the data.
                // Exact value depends on RAID level.
                u16Val = new UnsignedInteger16(getDataRedudancy(targetRaidLevel));
                if (theGoal.checkDataRedundancy(u16Val)) {

                    // The delta reservation is checked against the fixed
                    // ProviderConstants.UINT8_100 whatever the RAID level.
                    if (theGoal.checkDeltaReservation(ProviderConstants.UINT8_100)) {
                        // Extent stripe length = number of extent that make up a stripe
                        u16Val = new UnsignedInteger16(getExtentStripeLen(targetRaidLevel));
                        if (theGoal.checkExtentStripeLength(u16Val)) {

                            // Number of disks that can fail without losing data
                            // E.g. RAID5 can loose 1 disk, RAID6 2, RAID0 0, etc...
                            u16Val = new UnsignedInteger16(getPackageRedudancy(targetRaidLevel));

                            if (theGoal.checkPackageRedundancy(u16Val)) {

                                // Parity layout, only set for RAID5 and RAID6
                                u16Val = getParityLayout(targetRaidLevel);
                                if (theGoal.checkParityLayout(u16Val)) {
                                    ret = true;
                                } else {
                                    mLogger.log(Level.INFO, "ParityLayout invalid, target: {0}", new Object[] {u16Val});
                                }
                            } else {
                                mLogger.log(Level.INFO, "PackageRedundancy invalid, target: {0}", new Object[] {u16Val});
                            }
                        } else {
                            // u16Val still holds the stripe length here, because it is reassigned
                            // only after this check passes; the other failure logs rely on the
                            // same ordering.
                            mLogger.log(Level.INFO, "ExtentStripLength invalid, target: {0}", new Object[] {u16Val});
                        }
                    } else {
                        mLogger.log(Level.INFO, "DeltaReservation invalid, target: {0}", new Object[] {ProviderConstants.UINT8_100});
                    }
                } else {
                    mLogger.log(Level.INFO, "DataRedundancy invalid, target: {0}", new Object[] {u16Val});
                }
            } catch (WBEMException e) {
                mLogger.log(Level.SEVERE, "Goal is not valid: " + goal + " error: " + e, e);
            }

        }
        return ret;
    }

    public static boolean checkSettingGoal(CIMObjectPath goal, ThinPool target,
            ProviderHandle pHandle) {
        return checkSettingGoal(goal, target.getRAIDLevel(), pHandle);
    }

    public static String collapseSpaces(String pString) {
        // Each run of whitespace, including tabs and newlines, becomes one space before trimming;
        // for example " a\t\n b " gives "a b". A null argument throws NullPointerException.
        return pString.replaceAll("\\s+", " ").trim();
    }

    /**
     * consistsOf - this method uses a static method
     * <code>PGInfo.find</code> and checks the parms in it.
     * 
     * @param rmiObj
     *            handle to the back end
     * @param fb4
     *            the FB address
     * @param pg
     *            the PG
     * @return
     */
    public static UnsignedInteger16 consistsOf(RMIObjectCache rmiObj, int fb4, int pg) {
        
        // Classifies the parity group at fb4/pg. It is external when the back end marks it as an
        // external volume or fb4 lies in the isFICONDM range, and internal otherwise. The found
        // element must echo the same fb4 and pg before it is used. A lookup error is logged rather
        // than thrown, and like a missing or mismatched entry it yields UINT16_ZED.
        UnsignedInteger16 ret = null;
        boolean internal = false;
        boolean external = false;
        PGInfo element = null;
        try {
            element = PGInfo.find(rmiObj, fb4, pg);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Error finding PGinfo for consistsOf",
                    e);
        }
        if (element != null && element.getFB4() == fb4
                && element.getPG() == pg) {
            if (element.isExternalVolume() || isFICONDM(fb4)) {
                external = true;
            } else {
                internal = true;
            }
        }
        if (internal && external) {
            ret = ProviderConstants.UINT16_THREE; //Mixed Drives
        } else if (internal) {
            ret = ProviderConstants.UINT16_ONE; //Internal HDDs
        } else if (external) {
            ret = ProviderConstants.UINT16_TWO; //External Volume
        } else {
            ret = ProviderConstants.UINT16_ZED; //Unknown
        }
        return ret;
    }

    public static UnsignedInteger16 consistsOf(String serialNumber, int fb4,
            int pg) throws WBEMException {
        // This overload declares WBEMException for resolving the device by serial, while the
        // overload it calls only logs its own lookup errors.
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
                serialNumber).getRMIObject();

        return consistsOf(rmiObj, fb4, pg);
    }

    /**
     * Creates the instance id for any instances that are composed of a system name, chassis array group, and others.
     * <p>
     * @param prefix the first part of the id, may be null.
     * @param sysName serial and model
     * @param fb4 the address
     * @param agOrDevNum 
     * @param postFix last thing in the list
     * @return 
     * @throws WBEMException 
     */
    public static final String createInstanceID(String prefix, String sysName, Integer fb4, BigInteger agOrDevNum, String postFix) throws WBEMException {
        // Joins the non-null parts with '.' in the order prefix, sysName, fb4, agOrDevNum,
        // postFix. sysName and agOrDevNum are required and their absence throws; postFix is
        // appended only after agOrDevNum. Example: ("P", "M.123", 5, 7, "X") gives
        // "P.M.123.5.7.X", and (null, "M.123", null, 7, null) gives "M.123.7".
        StringBuilder ret = new StringBuilder();
        if (prefix != null) {
            ret.append(prefix);
            ret.append(".");
        }

        if (sysName != null) {
            ret.append(sysName);
            ret.append(".");
            if (fb4 != null) {
                ret.append(fb4);
                ret.append(".");
            }
            if (agOrDevNum != null) {
                ret.append(agOrDevNum);
                if (postFix != null) {
                    ret.append(".");
                    ret.append(postFix);
                }
                return ret.toString();
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "InstanceID requires Sequence, Array Group or Device number.");
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "InstanceID requires a system name (model.serial).");
        }
    }
    
    /**
     * Widens the Integer to BigInteger but keeps null, so the other overload reports the missing
     * number.
     */
    public static final String createInstanceID(String prefix, String sysName, Integer fb4, Integer seqNumOrArrayGrp, String postFix) throws WBEMException {
        return createInstanceID(prefix, sysName, fb4, (seqNumOrArrayGrp==null)?null:BigInteger.valueOf(seqNumOrArrayGrp), postFix);
    }

    /**
     * createSSID - help the caller determine a Subsytem ID for a volume of the pass in CU value
     * <p>
     * @param ssIDInfos the returned object from getSSIDinfo
     * @return an available subsystem ID (4 - 65534), or -1 if none is left.
     */
    private static int createSSID(Robj_interface_RJiSSIDInfo[] ssIDInfos) {
        // Sorts the used IDs in ascending order and walks a candidate up from 4. It returns the
        // first candidate that does not equal the used ID at its position. Example: used {4, 5, 7}
        // returns 6, and used {4, 5} runs off the end and also returns 6. When the candidate ends
        // beyond 65534 the result is -1.
        final int MIN_SSID = 4;
        final int MAX_SSID = 65534;
        
        ArrayList<Integer> usedSSIDList = new ArrayList<>();
        
        for(Robj_interface_RJiSSIDInfo ssIDinfo : ssIDInfos) {
            usedSSIDList.add(ssIDinfo.getISSID());
        }
        
        Collections.sort(usedSSIDList);
        int ssid = MIN_SSID;
        for(Integer usedSSID : usedSSIDList) {
            if(ssid != usedSSID) {
                return ssid;
            }
            ssid++;
        }
        
        if(ssid <= MAX_SSID) {
            return ssid;
        }
        
        return -1;
    }
    
    public static short[] dencodeCULDEVNumber(int value) {

        // Splits a combined number into its quotient and remainder by 256, the CU and the LDEV,
        // reversing encodeCULDEVNumber. Example: 1000 gives CU 3 and LDEV 232, since 3*256 + 232 =
        // 1000. Values below 256 give CU 0.
        short cu = (short) ((value >= 256) ? value / 256 : 0);
        short ldev = (short) ((value - cu * 256));
        short[] ret = new short[] { cu, ldev };

        return ret;
    }

    public static Robj_interface_RJiLDEVIndex[] deviceNumbersToLDEVIndexArray(
            RMIObjectCache rmiObj, List<? extends BaseDeviceNumber> dns)
            throws WBEMException, SANRmiException, RemoteException {

        // Creates one back-end index object per device number through rmiObj, in list order, so
        // the result lines up with dns by position. A null list gives an empty array, never null.
        Robj_interface_RJiLDEVIndex[] ldevs = null;
        if (null != dns) {
            ldevs = new Robj_interface_RJiLDEVIndex[dns.size()];
            int i = 0;
            for (BaseDeviceNumber dn : dns) {
                Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) rmiObj
                        .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
                ldev.setLDEVIndex(dn.getLdkc(), dn.getCu(), dn.getLdev());
                ldevs[i++] = ldev;
            }
        }
        
        if (null == ldevs) {
            ldevs = new Robj_interface_RJiLDEVIndex[0];
        }
        return ldevs;
    }

    private static List<Robj_interface_ChangeDataObject> doGetDataChangeTable(
            String tableName) throws RemoteException, GetRmiException,
            WBEMException {

        // Asks every managed device for the named data-change table and concatenates the rows in
        // device order. Only the first element of each device's reply is read, and it must be an
        // array of change-data objects. With no managed devices the result is empty, and
        // getEmulationType, getFibreAddressInfo and getSupportedRaidLevels would then keep that
        // empty table.
        List<Robj_interface_ChangeDataObject> ret = new ArrayList<>();
        
        Collection<RMIObjectMapping> devices = RMIObjectMapping
                .getAllRMIObjectMappings();
        for (RMIObjectMapping device : devices) {
            RMIObjectCache rmiObj = device.getRMIObject();
            ArrayList<String> table = new ArrayList<>();
            table.add(tableName);

            @SuppressWarnings("unchecked")
            ArrayList<?> retArray = rmiObj.getDataChangeTable(table);
            Robj_interface_ChangeDataObject[] datas = (Robj_interface_ChangeDataObject[]) retArray
                    .get(0);
            ret.addAll(Arrays.asList(datas));
        }
        return ret;
    }

    /**
     * encodeCULDEVNumber -
     * <p>
     * @param cu CU value of device.
     * @param ldev LDEV value of device
     * @returns <code>integer</code> the CULDEV value based on the inputs.
     * 
     */
    public static int encodeCULDEVNumber(short cu, short ldev) {

        // Example: CU 3 and LDEV 232 give 3*256 + 232 = 1000. The result decodes back through
        // dencodeCULDEVNumber only when LDEV is in 0..255.
        return ((cu * 256) + ldev);
    }

    /**
     * enumerateCIMOMInstances - Perform an EnumerateInstances on the CIMOM.
     * <p>
     * The instances are fetched in pages until the CIMOM reports the end of the enumeration.
     * @param opNS opath used to set the namespace
     * @param retIter iterator to hold the data
     * @param cimomHandle handle to the cimom, used to do the enumeration
     * @throws WBEMException 
     * 
     */
    public static void enumerateCIMOMInstances(CIMObjectPath opNS,
            CloseableAddableIterator<CIMInstance> retIter,
            ProviderHandle cimomHandle) throws WBEMException {
        // Opens an enumeration that returns pages of up to ProviderConstants.UINT32_100 instances.
        // It keeps pulling with the returned context until the CIMOM reports the end, and appends
        // every instance to retIter in arrival order.
        try {
            CloseableIterator<CIMInstance> iter;
            EnumerateResponse<CIMInstance> response = cimomHandle.enumerateInstances(opNS, null, null, null, null, false, ProviderConstants.UINT32_100);

            // remember to do at least once
            boolean gotFirst = false;

            // gotFirst forces the first page to be drained even when the opening response already
            // reports the end. Each later pass fetches the next page before draining it.
            while (!gotFirst || !response.isEnd()) {

                if (true == gotFirst) {
                    response = cimomHandle.getInstancesWithPath(opNS, response.getContext(), ProviderConstants.UINT32_100);
                } else {
                    gotFirst = true;

                }

                iter = response.getResponses();

                while (iter.hasNext()) {
                    retIter.add(iter.next());
                }
            }//while
        } finally {
            // Runs on success and on failure, so a consumer of retIter sees the end of data unless
            // the iterator was already closed or finished.
            if (!retIter.isClosed() && !retIter.isDone()) {
                retIter.done();
            }//if
        }//finally
    }//method

    /**
     * Builds the VPD page 83 type 3 (NAA) identifier of a volume.
     *
     * @param rDN
     * @param vDN
     * @return
     * @throws WBEMException
     */
    public static String generateVPD83Type3(BaseDeviceNumber rDN, VirtualLDEV vDN) throws WBEMException {
        // Builds a 32 hex-digit identifier from these parts in order: the fixed eight-digit
        // prefix, a digit u set by the serial range, a model digit, four hex digits of the serial,
        // a model-dependent middle part, the serial again, four zeros, and the CU plus LDEV. The
        // virtual device's number and model replace the real ones when vDN is given; otherwise a
        // default model string is used.
        BaseDeviceNumber dn = ((null == vDN) ? rDN : vDN.getVirtLDEVInfo());
        String serialVal = dn.getSerialNumber();
        String vVal = ((null == vDN) ? "HM800" : vDN.getVModelName());
        Integer yyyyyInt;
        // A serial longer than five characters keeps only its last five. A non-numeric serial
        // throws NumberFormatException, which is not converted to WBEMException.
        if(serialVal.length() <= 5) {
            yyyyyInt = Integer.parseInt(serialVal);
        } else {
            yyyyyInt = Integer.parseInt(serialVal.substring(serialVal.length() - 5));
        }

        String yyyyy;
        // Three model strings format the serial as '3' followed by five hex digits; every other
        // model uses six hex digits. In both cases vvvv drops the first two characters and keeps
        // the last four.
        if("Raid800".equalsIgnoreCase(vVal) || "HM700".equalsIgnoreCase(vVal) || vVal.startsWith("HM800")) {
            yyyyy = String.format("3%05X", yyyyyInt);
        } else {
            yyyyy = String.format("%06X", yyyyyInt);
        }
        String vvvv = yyyyy.substring(2);
        String zzzz = String.format("%02X%02X", dn.getCu(), dn.getLdev()); // concatenate CU and LDEV.

        StringBuilder builder = new StringBuilder("60060E80");
        int u;
        // A serial of 0 throws. u is 1 for serials up to 65535 and 2 above, and some model
        // branches below lower it by one.
        if(1 <= yyyyyInt && yyyyyInt <= 65535) {
            u = 1;
        } else if(65535 <= yyyyyInt && yyyyyInt <= 99999) {
            u = 2;
        } else {
            throw new WBEMException("Serial ID is invalid: " + yyyyyInt);
        }

        String betweenUandV;
        String betweenVandY;
        // Each branch sizes its parts so that the total stays 32. The branches that keep the
        // six-digit serial use a four-digit middle, and the others trim the serial to five digits
        // and use a five-digit middle. An unlisted model is logged and falls back to the layout
        // whose middle part ends in 3.
        switch (vVal) {
            case "Raid500":
                betweenUandV = "4";
                betweenVandY = String.format("00%02X", dn.getLdkc());
                u--;
                break;
            case "Raid600":
                betweenUandV = "5";
                betweenVandY = String.format("00%02X", dn.getLdkc());
                u--;
                break;
            case "Raid700":
                betweenUandV = "6";
                betweenVandY = String.format("00%02X", dn.getLdkc());
                u--;
                break;
            case "HM700":
                betweenUandV = "3";
                betweenVandY = "00502";
                yyyyy = yyyyy.substring(1);
                break;
            case "Raid800":
                betweenUandV = "7";
                betweenVandY = String.format("00%02X3", dn.getLdkc());
                yyyyy = yyyyy.substring(1);
                u--;
                break;
            case "HM800 (M Model)":
            case "HM800 (H Model)":
            case "HM800 (S Model)":
            case "HM800":
                betweenUandV = "2";
                betweenVandY = "00504";
                yyyyy = yyyyy.substring(1);
                break;
            default: {
                mLogger.log(Level.WARNING, "Model, {0}, not recognized - defaulting to {1}", new Object[]{vVal, "Raid800"});
                betweenUandV = "7";
                betweenVandY = String.format("00%02X3", dn.getLdkc());
                yyyyy = yyyyy.substring(1);
                break;
            }
        }

        // Example with vDN null, serial "10123", CU 0x01 and LDEV 0x2A: 10123 is 278B in hex, so
        // yyyyy is "30278B", vvvv is "278B", zzzz is "012A" and u is 1. The default-model branch
        // adds "2" and "00504" and trims yyyyy to "0278B", giving
        // "60060E8012278B005040278B0000012A".
        builder.append(u);
        builder.append(betweenUandV);
        builder.append(vvvv);
        builder.append(betweenVandY);
        builder.append(yyyyy);
        builder.append("0000");
        builder.append(zzzz);

        // Any part that formats wider than planned, such as a CU, LDEV or LDKC above 255, changes
        // the length, and that case is reported here instead of returning a malformed identifier.
        if (builder.length() != 32) {
            throw new WBEMException("Failed to create valid VPD83Type3 value: " + builder.toString() + ", serial: " + serialVal + ", DN: " + dn);
        }

        return builder.toString();
    }

    public static String getAllButEndString(String pString, char pSeparator) {
        // Returns the text before the last separator, or "" when the separator is missing, first
        // or last. Example: "1.2.3" with '.' gives "1.2", while ".3" and "1." give "".
        String ret = "";
        if (null != pString) {
            int index = pString.lastIndexOf(pSeparator);
            if (index > 0 && index < pString.length() - 1) {
                ret = pString.substring(0, index);
            }
        }
        return ret;
    }

    /**
     * Reads the numbers after the last two dots of InstanceID as chassis and array group, and
     * takes the second dot-separated token as the serial, then searches that device. It returns
     * null for an imported primordial ID, a missing or null InstanceID, an unmanaged serial, or no
     * match, and logs every case except the first. Unparsable numbers throw WBEMException.
     */
    public static ChassisArrayGroup getCAGFromOp(CIMObjectPath op) throws WBEMException {
        ChassisArrayGroup cag = null;
        CIMProperty<?> idProp = op.getKey("InstanceID");
        if (idProp != null) {
            String instanceID = (String) idProp.getValue();
            if(instanceID != null) {
                if(instanceID.contains("ImportedPrimordial")) {
                    return null;
                }
                Integer[] ints = ProviderLibs.getInstanceIDInts(instanceID);
                int chassis = ints[0];
                int ag = ints[1];
                String serial = getSerialFromString(instanceID);
                RMIObjectMapping mapping;
                if(null != serial && null != (mapping = RMIObjectMapping.getRMIObjectMapping(serial))) {
                    cag = ChassisArrayGroup.find(mapping.getRMIObject(), null, chassis, ag, false);
                    if (cag == null) {
                        mLogger.log(Level.WARNING, "Could not match CAG: {0}", new Object[]{ instanceID});
                    }
                } else {
                    mLogger.log(Level.SEVERE, "Serial number is or a device not currently being managed: {0}", new Object[]{ op });
                }
            } else {
                mLogger.log(Level.WARNING, "InstanceID is null: {0}", new Object[]{ op });
            }
        } else {
            mLogger.log(Level.SEVERE, "Passed in OP doesn't have an InstanceID property: {0}", new Object[]{ op });
        }
        return cag;
    }

    /**
     * get integers that represent the chassis, array group and sequence number from a device ID
     * <p>
     *
     * @param instID String value of the associated instanceID
     * @return array of integers that represent the chassis, array group and sequence number.
     * @throws WBEMException
     */
    public static final Integer[] getChassisAndArrayGroupFromDeviceID(String instID) throws WBEMException {
        // Splits on the last two dots: everything before the second-last dot is the chassis,
        // followed by the array group and the sequence number. Example: "5.12.3" gives {5, 12, 3}.
        // "x.5.12.3" throws because "x.5" is not a number, and an ID with fewer than two dots
        // throws as invalid.
        Integer[] ret = {-1, -1, -1};
        try {
            int fsIdx = instID.lastIndexOf(".");
            int agIdx = (-1 == fsIdx) ? -1 : instID.lastIndexOf(".", fsIdx - 1);

            if (fsIdx == -1 || agIdx == -1) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Device ID is not valid: " + instID);
            }

            String fb4Str = instID.substring(0, agIdx);
            Integer chassis = new Integer(fb4Str);
            String agStr = instID.substring(agIdx + 1, fsIdx);
            Integer arrayGroup = new Integer(agStr);
            String fsStr = instID.substring(fsIdx + 1);
            Integer fsIndex = new Integer(fsStr);

            ret[0] = chassis;
            ret[1] = arrayGroup;
            ret[2] = fsIndex;

        } catch (NumberFormatException nfe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string (" + instID + ")to Integer", null, nfe);
        }
        return ret;

    }

    /**
     * getChassisArrayIDInts - get integers that represent the chassis and array group from a device ID
     * <p>
     * @param instID String value of the associated object's instanceID
     * @return array of integers that represent the chassis and array group.
     * @throws WBEMException
     */
    public static Integer[] getChassisArrayIDInts(String instID) throws WBEMException {
        // Uses the first two dot-separated fields, whereas getInstanceIDInts uses the last two.
        // Example: "5.12.7" gives {5, 12}, and so does "5.12". An ID without a dot returns {-1,
        // -1} instead of throwing.
        Integer[] ret = {-1, -1};

        int fb4Idx = instID.indexOf(".");
        if (fb4Idx != -1) {
            String fb4 = instID.substring(0, fb4Idx);
            int agIdx = instID.indexOf(".", fb4Idx + 1);
            String ag;
            if (agIdx != -1) {
                ag = instID.substring(fb4Idx + 1, agIdx);
            } else {
                ag = instID.substring(fb4Idx + 1);
            }
            try {
                ret[0] = Integer.valueOf(fb4).intValue();
                ret[1] = Integer.valueOf(ag).intValue();
            } catch (NumberFormatException nfe) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, nfe.toString(), null, nfe);
            }
        }
        return ret;
    }

    /**
     * get the stripe length based on the RAID level that is passed in.
     * <p>
     * getCompositeStripeLen - same value as getExtentStripeLen for the RAID level.
     * 
     * @param rl
     *            raid level as a sting
     * @return value representing length of strip
     */
    public static final int getCompositeStripeLen(String rl) {
        return getExtentStripeLen(rl);
    }

    public static String getCUImage(DeviceNumber dn) {
        // Volume flags 1 and 2 give the CU in decimal. Flag 3 and unknown flags give null, and
        // unknown flags are also logged.
        String cuImage = null;
        switch (dn.getVolumeFlag()) {
            case 1:
            case 2:
                cuImage = String.valueOf(dn.getCu());
                break;
            case 3:
                cuImage = null;
                break; 
            default:
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});
        }
        return cuImage;
    }

    private static final Hashtable<String, Integer> getDataChangeTableInt(
            String tableName) throws WBEMException {
        // Keys each row by its MIB string and stores its first change value. When several devices
        // have rows with the same key, the device read last wins. Every row must be an int-type
        // change object; otherwise the cast throws ClassCastException, which is not wrapped here.
        Hashtable<String, Integer> hash = new Hashtable<>(20);
        try {
            List<Robj_interface_ChangeDataObject> datas = doGetDataChangeTable(tableName);
            for (Robj_interface_ChangeDataObject t : datas) {
                Robj_interface_ChangeDataInt data = (Robj_interface_ChangeDataInt) t;
                hash.put(data.getStrMibData(), new Integer(data.getNChangeData1()));
            }
        } catch (RemoteException re) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught Remote Exception: " + re, null, re);
        } catch (GetRmiException gre) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught Get RMI Exception: " + gre.getErrMsgEn(), null, gre);
        } catch (WBEMException we) {
            throw we;
        }
        return hash;
    }

    private static final Hashtable<Integer, String> getDataChangeTableStr(
            String tableName) throws WBEMException {
        // Keys each row by its numeric MIB value and keeps its first change string; when keys
        // repeat across devices, the last one read wins. Unlike the int variant, any other
        // throwable, a failed cast included, is wrapped in WBEMException.
        Hashtable<Integer, String> hash = null;
        try {
            List<Robj_interface_ChangeDataObject> datas = doGetDataChangeTable(tableName);
            hash = new Hashtable<>(datas.size());
            for (Robj_interface_ChangeDataObject t : datas) {
                Robj_interface_ChangeDataString data = (Robj_interface_ChangeDataString) t;
                hash.put(data.getNMibData(), data.getStrChangeData1());
            }
            return hash;
        } catch (RemoteException re) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught Remote Exception: " + re, null, re);
        } catch (GetRmiException gre) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught Get RMI Exception: " + gre.getErrMsgEn(), null, gre);
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught throwable: " + t, null, t);
        }
    }

    /**
     * What should the value for data redundancy be based on the RAID LEVEL that was passed in?
     * 
     * @param rl
     * @return 2 for RAID1, 1 for every other RAID level
     */
    public static final int getDataRedudancy(String rl) {

        // Only a string that resolves to the plain RAID1 level gives 2, such as "RAID1(2D+2D)".
        // The string "RAID10" resolves to a separate enum value and gets the default of 1.
        int ret = 0;
        switch (getRaidLevelFromString(rl)) {
            case RAID0:
            case UNKNOWN:
                ret = 1;
                break;
            case RAID1:
                ret = 2;
                break;
            case RAID5:
            case RAID6:
                ret = 1;
                break;
            default:
                ret = 1;
        }
        return ret;
    }

    /**
     * Returns null unless the path names the storage volume class (compared ignoring case) and
     * carries a DeviceID. The device is chosen by the second dot-separated token of SystemName.
     */
    public static DeviceNumber getDeviceNumberFromOP(CIMObjectPath op)
            throws WBEMException {
        String deviceIDKeyVal = (String) op
                .getKeyValue("DeviceID");
        DeviceNumber ret;
        if(null != deviceIDKeyVal && "HITACHI_StorageVolume".equalsIgnoreCase(op.getObjectName())) {
            RMIObjectMapping device = RMIObjectMapping
                    .getRMIObjectMapping(getSerialFromString((String) op
                            .getKeyValue("SystemName")));
            ret = DeviceNumber.find(deviceIDKeyVal, true,
                    device.getRMIObject());
        } else {
            ret = null;
        }
        
        return ret;
    }

    /**
     * Formats, in decimal, the unique number built from LDKC, CU and LDEV. A null index gives
     * null.
     */
    public static String getDNString(Robj_interface_RJiLDEVIndex ldevIndex) {
        String ret = null;
        if (null != ldevIndex) {
            ret = String.valueOf(BaseDeviceNumber.makeUniqueDN(
                    ldevIndex.getSLDKC(), ldevIndex.getSCU(),
                    ldevIndex.getSLDEV()));
        }
        return ret;
    }

    /**
     * getEmulatedDevice - the emulated device type of a volume.
     * 
     * @param dn -
     *            the volume.
     * @return - always null.
     */
    public static String getEmulatedDevice(DeviceNumber dn) {
        String ret = null;

        return ret;
    }

    public static final Hashtable<String, Integer> getEmulationType()
            throws RemoteException, GetRmiException, WBEMException {
        // Double-checked locking: the volatile read skips the lock once the table is loaded, and
        // the second read under the class lock stops two threads from loading it twice. Once set,
        // the table is not reloaded by any method here.
        Hashtable<String, Integer> t = emulationType;
        if (null == t) {
            synchronized (ProviderLibs.class) {
                t = emulationType;
                if (null == t) {
                    t = emulationType = getDataChangeTableInt("Emulationtype");
                }
            }
        }
        return t;
    }
    
    public static String getEndString(String pString) {
    	return getEndString(pString, ProviderConstants.ID_SEPERATOR_AS_CHAR);
    }
    

    public static String getEndString(String pString, char pSeparator) {
        // Returns the text after the last separator, or "" when it is missing, first or last.
        // Example: "1.2.3" with '.' gives "3", while "3." and ".3" give "".
        String ret = "";
        if (null != pString) {
            int index = pString.lastIndexOf(pSeparator);
            if (index > 0 && index < pString.length() - 1) {
                ret = pString.substring(index + 1);
            }
        }
        return ret;
    }


    private static void getETypeInfo(RMIObjectCache rmiObj) throws RemoteException,
            SANRmiException, GetRmiException, WBEMException {
        // Loads the group table from the given device only, under the class lock, and rechecks for
        // null so that concurrent callers parse it once. Each row has the form
        // "index,name,name,...", so "7,A,B" maps 7 to [A, B]. A row holding only an index adds no
        // entry, and a later row with the same index replaces the earlier list.
        synchronized (ProviderLibs.class) {
            if (null == e_TypeGroupData) {
                ArrayList<String> table = new ArrayList<>();
                table.add("e_typegroup"); // emulation type group

                @SuppressWarnings("unchecked")
                ArrayList<?> retArray = rmiObj.getDataChangeTable(table);
                Robj_interface_ChangeDataOneLine[] datas = (Robj_interface_ChangeDataOneLine[]) retArray
                        .get(0);
                Hashtable<Integer, ArrayList<String>> groups = new Hashtable<>();
                for (Robj_interface_ChangeDataOneLine data : datas) {
                    StringTokenizer toker = new StringTokenizer(data.getStrData(), ",");
                    int count = toker.countTokens();
                    ArrayList<String> list = new ArrayList<>(count);
                    Integer index = Integer.parseInt(toker.nextToken());
                    while (toker.hasMoreTokens()) {
                        String val = toker.nextToken();
                        if (val != null) {
                            list.add(val);
                            groups.put(index, list);
                        }
                    }
                }
                e_TypeGroupData = groups;
            }
        }
    }
    
    /**
     * getExtentStripeLen - RAID0 returns the number of disks (at least 2),
     * RAID5 and RAID6 return the number of disks (at least 3), every other
     * RAID level returns 1.
     * 
     * @param rl
     * @return
     */
    public static final int getExtentStripeLen(String rl) {
        // Disk counts come from the layout in parentheses, so "RAID5(3D+1P)" gives 4. "RAID5" with
        // no layout, for which getNumDisksInRaid returns 0, gives the floor of 3. RAID0 uses a
        // floor of 2.
        int ret = 0;
        int n = -1;
        switch (getRaidLevelFromString(rl)) {
            case RAID0:
                n = getNumDisksInRaid(rl);
                ret = (n > 2) ? n:2;
                break;
            case RAID1:
                ret = 1;
                break;
            case RAID5:
            case RAID6:
                n = getNumDisksInRaid(rl);
                ret = (n > 3) ? n:3;
                break;
            default:
                ret = 1;
        }
        return ret;
    }

    /**
     * getExtentType - the extent type of a volume, based on its volume flag.
     * 
     * @param dn
     * @return the extent type, or null for an unknown volume flag
     */
    public static UnsignedInteger16 getExtentType(DeviceNumber dn) {
        // Maps volume flags 1, 2 and 3 to ProviderConstants FOUR, THREE and TWO. Any other flag is
        // logged and gives null.
        UnsignedInteger16 extentType = null;
        switch (dn.getVolumeFlag()) {
            case 1:
                extentType = ProviderConstants.UINT16_FOUR;
                break;
            case 2:
                extentType = ProviderConstants.UINT16_THREE;
                break;
            case 3:
                extentType = ProviderConstants.UINT16_TWO;
                break;
            default:
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});
                break;
        }
        
        return extentType;
    }

    public static final Integer[] getFBPGFromDeviceID(String deviceID)
            throws WBEMException {
        // Parses the last two dot-separated numbers of the ID with getInstanceIDInts; for example
        // "S.5.12" gives {5, 12}.
        Integer[] FB4AG = getInstanceIDInts(deviceID);
        int fb4 = FB4AG[0];
        int ag = FB4AG[1];
        int pg = ag; // the array group number is used as the PG
        return new Integer[] { new Integer(fb4), new Integer(pg) };
    }


    public static final Hashtable<Integer, String> getFibreAddressInfo()
            throws RemoteException, GetRmiException, WBEMException {
        // Same once-only loading as getEmulationType, from the "fibreaddress" table.
        Hashtable<Integer, String> t = fibreAddress;
        if (null == t) {
            synchronized (ProviderLibs.class) {
                t = fibreAddress;
                if (null == t) {
                    t = fibreAddress = getDataChangeTableStr("fibreaddress");
                }
            }
        }
        return t;
    }

    public static Robj_interface_ODGDgetGuardRetention getGuardRetention(RMIObjectCache rmiobj, DeviceNumber deviceNumber)
            throws Exception {

        // Only LDKC 0 with a CU below 255 is queried. Anything else, a null deviceNumber, or an
        // empty reply throws CIM_ERR_INVALID_PARAMETER. The CU is sent as a 256-bit mask held in
        // eight ints: CU 40 gives index 1 and bit 8, so element 1 is 1 << 23 and the other
        // elements stay 0. Only the first returned record is used.
        if (null != deviceNumber) {
            short ldkc = deviceNumber.getLdkc();
            short cu = deviceNumber.getCu();
            if ((0 == ldkc) && (255 > cu)) {
                int[] cuUndexArray = new int[8];
                int arrayIndex = cu / 32;
                int bitIndex = cu - (arrayIndex * 32);

                // set the bit that represents the CU, counted from the highest bit
                cuUndexArray[arrayIndex] = 1 << (31 - bitIndex);

                Robj_interface_ODGDgetGuardRetention[] guardRetentions = rmiobj.getGuardRetention((byte) ldkc, cuUndexArray);

                if (guardRetentions.length > 0) {
                    return guardRetentions[0];
                }
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER);
    }

    /**
     * getHealthState4CAG - Determines the health of an array group by going through
     * the volumes in it, stopping at the first one that is not OK.
     * 
     * @param serialNum
     * @param fb4
     * @param pg
     * @return the health state, or 0 (unknown) if the volumes could not be read
     */
    public static UnsignedInteger16 getHealthState4CAG(String serialNum, int fb4, int pg) {

        // Starts from UINT16_FIVE and reads the volumes in the group while the result still equals
        // five. It therefore returns the state of the first volume that differs, or five when
        // every volume matches or the group has none. Any throwable, a failed device lookup
        // included, gives UINT16_ZED.
        UnsignedInteger16 ret = ProviderConstants.UINT16_FIVE;
        DeviceNumber dn;
        ClosableAddableIteratorCB<DeviceNumber> ldevs = new ClosableAddableIteratorCB<>();

        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

            DeviceNumber.getDNs(rmiObj, ldevs, false, true, null, fb4, pg, -1);
            CloseableAddableIterator<DeviceNumber> ldevIter = ldevs.getWrappedCloseableAddableIter();
            while (ldevIter.hasNext() && ProviderConstants.UINT16_FIVE.intValue() == ret.intValue()) {
                dn = ldevIter.next();
                ret = dn.getHealthState();
            }
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Exception getting volume data", e);
            ret = ProviderConstants.UINT16_ZED;
        }
        return ret;
    }

    public static final String getHexString(byte[] val) {
        String result = "";
        for (byte element : val) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x0A
            // becomes "10a" and then "0A". Example: {0x0A, 0xFF} gives "0AFF", and an empty array
            // gives "".
            result += Integer.toString((element & 0xff) + 0x100, 16).substring(1).toUpperCase();
        }
        return result;
    }

    public static String[] getIdentifyingDescriptions(DeviceNumber dn) throws WBEMException {

        String[] ret = null;
        // For each flag this array has the same length as the one getOtherIdentifyingInfo returns:
        // one entry for flag 1 and two for flags 2 and 3. Unknown flags are logged and give null.
        switch (dn.getVolumeFlag()) {
            case 1:
                ret = new String[]{ "RawIdentifier" };
                break;
            case 2:
                ret = new String[]{"CUNumber+DeviceNumber", "RawIdentifier"};
                break;
            case 3:
                ret = new String[]{"VPD83Type3;NAA", "RawIdentifier"};
                break;
            default:
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});
        }

        return ret;
    }

    public static final String getImplementationNamespace() {
        return IMP_NAMESPACE;
    }
    
    public static Integer[] getInstanceIDInts(String instID)
            throws WBEMException {
        // Takes the numbers after the last and the second-last dots. With a single dot, the whole
        // text before it is the first number. Example: "S.5.12" gives {5, 12}, and "5.12" does
        // too. "12" throws as invalid, and "S.x.12" throws on conversion.
        Integer[] ret = { -1, -1 };
        try {
            int agIdx = instID.lastIndexOf(".");
            int fb4Idx = (-1 == agIdx) ? -1 : instID.lastIndexOf(".", agIdx - 1);
            if (agIdx == -1 && fb4Idx == -1) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Instance ID is not valid: " + instID);
            }
            String fb4 = instID.substring(fb4Idx + 1, agIdx);
            String ag = instID.substring(agIdx + 1);
            ret[0] = Integer.valueOf(fb4).intValue(); 
            ret[1] = Integer.valueOf(ag).intValue(); 
        } catch (NumberFormatException nfe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Failed to convert string (" + instID + ")to Integers", null, nfe);
        }
        return ret;
    }

    public static final String getInteropNamespace() {
        return INTEROP_NAMESPACE;
    }

    public static RMIObjectMapping getManagedDeviceFromObjectPath(
            CIMObjectPath op, String propertyName) throws WBEMException {
        return getManagedDeviceFromObjectPath(op, propertyName, ".", 1);
    }

    public static RMIObjectMapping getManagedDeviceFromObjectPath(CIMObjectPath op, String propertyName, String separator, int index) throws WBEMException {
        // Requires exactly one mapping: several mappings throw CIM_ERR_NOT_FOUND with the count,
        // and none or a null mapping also throw. A missing key yields every managed device, so a
        // path without the property succeeds only when a single device is managed.
        List<RMIObjectMapping> devices = getManagedDevicesFromObjectPath(op, propertyName, separator, index);
        
        if( null != devices && 1 == devices.size() ) {
            RMIObjectMapping temp = devices.get(0);
            if( null != temp ) {
                return temp;
            }
        } else if(null != devices && devices.size() > 1) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Found " + devices.size() + " managed device using '" + propertyName + "' in " + op);
        }
        
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Could not find any devices using " + propertyName + " in " + op);
        
    }

    public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, Map<String, Object> expectedValues) throws WBEMException {
        // Without association values the device comes from keyName in op; with them, it comes from
        // the second dot-separated token of the SystemName value.
        return getManagedDevices(op, keyName, ".", 1, expectedValues, "SystemName", ".", 1);
    }

    public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, Map<String, Object> expectedValues, String valuesKey) throws WBEMException {
        return getManagedDevices(op, keyName, ".", 1, expectedValues, valuesKey, ".", 1);
    }

    public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, Map<String, Object> expectedValues, String[] values) throws WBEMException {
        // Uses the first name in values, in array order, that is a key of expectedValues. If none
        // is present the SystemName form is used, which throws when expectedValues has no
        // SystemName entry. Example: values {"Antecedent", "Dependent"} with only "Dependent"
        // present reads the serial from the Dependent value.
        String lookUp = null;
        if (null != expectedValues) {
            for (int x = 0; x < values.length && null == lookUp; x++) {
                if (expectedValues.containsKey(values[x])) {
                    lookUp = values[x];
                }
            }
        }
        
        List<RMIObjectMapping> ret;
        if (null != lookUp) {
            ret = getManagedDevices(op, keyName, expectedValues, lookUp);
        } else {
            //null == lookUp so we'll use whatever keyName is worried about;
            ret = getManagedDevices(op, keyName, expectedValues);
        }
        return ret;
    }

    public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, String seperator, int index, Map<String, Object> expectedValues, String valuesKey, String valuesSeperator, int valuesIndex) throws WBEMException {
        List<RMIObjectMapping> devices;
        // Association values take priority over the object path. The named value must be present
        // and must resolve to a managed device, which gives a one-element list; otherwise the path
        // is parsed. An empty result throws.
        if (null == expectedValues) {
            devices = getManagedDevicesFromObjectPath(op, keyName, ".", 1);
        } else {
            String expValue = (String) expectedValues.get(valuesKey);
            if (null == expValue) {
                throw new WBEMException("Provider called with association parmeters, but " + valuesKey + " was not provided: " + expectedValues);
            }
            String serialNum = getSerialFromString(expValue, valuesSeperator, valuesIndex);
            RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(serialNum);
            if (null == mapObj) {
                throw new WBEMException("Could not find a device with name " + expValue);
            }
            devices = new ArrayList<>(1);
            devices.add(mapObj);
        }
        
        if (devices.isEmpty()) {
            throw new WBEMException("No devices to manage.");
        }
        
        return devices;
    }

    public static List<RMIObjectMapping> getManagedDevicesFromObjectPath(
            CIMObjectPath op, String propertyName) throws WBEMException {
        return getManagedDevicesFromObjectPath(op, propertyName, ".", 1);
    }
    public static List<RMIObjectMapping> getManagedDevicesFromObjectPath(CIMObjectPath op, String propertyName, String separator, int index) throws WBEMException {
        
        // A key that is present must hold a string with at least index+1 tokens, or WBEMException
        // is thrown; for example "M.123" with "." and index 1 selects "123". A missing key returns
        // a new list holding all managed devices. The single looked-up mapping is added as
        // returned, and getManagedDeviceFromObjectPath rejects a null one.
        if (null != op && null != propertyName && null != separator) {
            String serial = null;
            CIMProperty<?> cpValue = op.getKey(propertyName);
            if (null != cpValue) {
                String strVal = (String) cpValue.getValue();
                if (null == strVal) {
                    throw new WBEMException("Property, " + propertyName + " is null in the passed in objectpath: " + op);
                }
                serial = ProviderLibs.getSerialFromString(strVal, separator, index);
                if (null == serial) {
                    throw new WBEMException("Property, " + propertyName + " does not have " + index + " seperators ('" + separator + "'): " + strVal);
                }
            }
            ArrayList<RMIObjectMapping> ret;
            if (null == serial) {
                //ok the look up value was not found, lets get all the devices then.
                Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
                ret = new ArrayList<>(devs);
            } else {
                RMIObjectMapping map = RMIObjectMapping.getRMIObjectMapping(serial);
                ret = new ArrayList<>(1);
                ret.add(map);
            }

            return ret;
        } else {
            String msg = String.format("Parameter can not be null, op: %s, propertyName: %s, seperator: %s", op, propertyName, separator);
            throw new WBEMException(msg);
        }

    }

    public static UnsignedInteger16 getNameFormat(byte volFlag) {
        
        UnsignedInteger16 ret = null;

        // Flag 1 gives UINT16_ONE and flags 2 and 3 give UINT16_ELEVEN. Any other flag gives null
        // and is not logged.
        switch (volFlag) {
            case 1: {
                ret = ProviderConstants.UINT16_ONE;
                break;
            }
            case 2:
            case 3: { 
                ret = ProviderConstants.UINT16_ELEVEN;
                break;
            }
        }    
        return ret;
   
    }

    public static UnsignedInteger16 getNameNameSpace(RMIObjectMapping mapping, byte volFlag) {
        
        UnsignedInteger16 ret = null;
        // Flag 1 gives UINT16_ONE. Flags 2 and 3 give UINT16_FOUR or UINT16_ONE depending on the
        // mapping's system check, so mapping is read only for those flags. Other flags give null.
        switch (volFlag) {
            case 1: {
                ret = ProviderConstants.UINT16_ONE;
                break;
            }
            case 2:
            case 3: {
                if(mapping.isHitachiSystem()) {
                    ret = ProviderConstants.UINT16_FOUR;
                } else {
                    ret = ProviderConstants.UINT16_ONE;
                }
            }
        }
        
        return ret;
    }

    public static final int getNumDisksInRaid(String str) {
        // Adds the two numbers of the "(xD+yP)" form: "RAID5(3D+1P)" gives 3 + 1 = 4 and
        // "RAID1(2D+2D)" gives 4. The second number ends one character before ')', which drops the
        // trailing letter. A string not starting with "RAID" returns 0 silently. A RAID string
        // without the layout, or with non-numeric parts, is logged and returns 0.
        int ret = 0;
        // e.g. "RAID5(3D+1P)" gives 3 + 1
        if(str.startsWith("RAID") ) {
        
            int parenIdx = str.indexOf("(");
            int dIdx = str.indexOf("D+");
            int closeParenIdx = str.indexOf(")");

            if(parenIdx != -1 && dIdx != -1 && closeParenIdx != -1 && parenIdx < dIdx && dIdx < closeParenIdx) {
                String dStr = str.substring(parenIdx + 1, dIdx);
                String pStr = str.substring(dIdx+2,closeParenIdx-1);

                try {
                    int d = Integer.parseInt(dStr);
                    int p = Integer.parseInt(pStr);
                    ret = d + p;
                } catch (NumberFormatException nfe) {
                    mLogger.log(Level.SEVERE, "parseInt failed for: {0}" + str, nfe);
                }

            } else {
                mLogger.log(Level.SEVERE, "string ({0}) does not start with RAID", new Object[]{ str});
            }
        }
        return ret;
    }

    public static String[] getOtherIdentifyingInfo(DeviceNumber dn, VirtualLDEV vDN, String volName) throws WBEMException 
    {
        String[] ret = null;
        
        
        // The CU and device number come from the virtual device when vDN is given, but the flag is
        // always read from dn. Flags 1 and 2 give the CU in decimal, a '+' and the device number
        // string. Flag 3 gives the VPD83 type 3 identifier. Flags 2 and 3 add volName as a second
        // entry.
        BaseDeviceNumber bdn = ((null != vDN) ? vDN.getVirtLDEVInfo() : dn);
        
        switch (dn.getVolumeFlag())
        {                    
            case 1: 
            {
                ret = new String[] { String.valueOf(bdn.getCu()) + "+" + bdn.getDNAsString() };                        
                break;
            }
            case 2:
            {
                ret = new String[]{String.valueOf(bdn.getCu()) + "+" + bdn.getDNAsString(), volName};
                break;
            }
            case 3: {
                ret = new String[]{generateVPD83Type3(dn, vDN), volName};
                break;
            }
            default: {
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});
            }
        }
        return ret;
    }

    public static String getOtherNameFormat(DeviceNumber dn) {
        
        String ret = null;
        // Flag 1 gives "CUNumber+DeviceNumber", flag 3 gives "NAA" and flag 2 gives null. Unknown
        // flags are logged and also give null.
        switch (dn.getVolumeFlag()) {
            case 1: {
                ret = "CUNumber+DeviceNumber";
                break;
            }
            case 2: {
                ret = null;
                break;
            }
            case 3: {
                ret = "NAA";
                break;
            }
            default: {
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});

            }
        }
        return ret;
    }
    
    public static int getPackageRedudancy(String rl) {
        // Only the plain RAID1, RAID5 and RAID6 levels give nonzero values. RAID3, RAID10 and the
        // other combined levels fall to the default of 0.
        int ret = 0;
        switch (getRaidLevelFromString(rl)) {
            case RAID0:
            case UNKNOWN:
                ret = 0;
                break;
            case RAID1:
            case RAID5:
                ret = 1;
                break;
            case RAID6:
                ret = 2;
                break;
            default:
                ret = 0;
        }
        return ret;
    }

    public static UnsignedInteger16 getParityLayout(String rl) {
        // Returns UINT16_TWO for RAID5 and RAID6 and null for every other level. RAID0 and RAID1
        // leave ret unset.
        UnsignedInteger16 ret = null;
        switch (getRaidLevelFromString(rl)) {
            case RAID0:
            case RAID1:
                break;
            case RAID5:
            case RAID6:
                ret = ProviderConstants.UINT16_TWO;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    public static short[] getPortAndHostFromProtocolController(
            CIMObjectPath pProtocolController) {

        short[] ret = null;

        // Splits DeviceID at the last ProviderConstants.ID_SEPERATOR_AS_CHAR into port and host
        // group and parses both as shorts. A missing part, non-numeric text or a value outside the
        // short range gives null instead of an exception, so the port part must itself be a plain
        // number.
        if (null != pProtocolController) {
            String cpvDeviceID = (String) pProtocolController
                    .getKeyValue("DeviceID");

            if (null != cpvDeviceID) {

                String portID = getAllButEndString(cpvDeviceID,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);
                String hostGroup = getEndString(cpvDeviceID,
                        ProviderConstants.ID_SEPERATOR_AS_CHAR);

                try {
                    Short sPortID = new Short(portID);
                    Short sHostGroup = new Short(hostGroup);
                    ret = new short[2];
                    ret[0] = sPortID.shortValue();
                    ret[1] = sHostGroup.shortValue();
                } catch (Exception e) {
                    // if the value isn't parse'able, then we can just return
                    // null
                }

            }
        }
        return ret;
    }

    public static Hashtable<Short, Byte> getPortKindHash(RMIObjectCache rmiObj)
            throws WBEMException {

        // Maps each port number to its kind byte; a port listed twice keeps the later kind. Any
        // throwable from the back end or the loop is wrapped as CIM_ERR_FAILED.
        Hashtable<Short, Byte> ret = new Hashtable<>();

        try {
            Robj_interface_RJiPortAttributeInfoDetail[] infos = rmiObj.getPortAttributeInfoDetail();

            for (Robj_interface_RJiPortAttributeInfoDetail info : infos) {
                byte portKind = info.getByPortKind();
                short sPort = info.getSPort();
                ret.put(new Short(sPort), new Byte(portKind));
            }//for
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        return ret;

    }

    public static Integer getRAIDLevel(RMIObjectCache rmiobj, int fb4, int pg)
            throws WBEMException {
        // Returns the numeric RAID code of the parity group. A group that cannot be found throws
        // instead of returning null.
        Integer ret = null;
        PGInfo details = PGInfo.find(rmiobj, fb4, pg);
        if (details != null) {
            ret = new Integer(details.getRaidLevel());
        } else {
            throw new WBEMException("Unable to locate details for PGinfo " + fb4 + ":" + pg);
        }
        return ret;
    }

    public static final String getRaidLevelAsString(RMIObjectCache rmiobj,
            Integer rlIntVal) throws RemoteException, GetRmiException,
            WBEMException {
        // Names come from the cached RAIDLEVEL table built from all managed devices. A missing
        // code, or a name that does not start with "RAID", gives "UNKNOWN".
        String ret = null;
        Hashtable<Integer, String> supRaids = ProviderLibs.getSupportedRaidLevels();
        ret = supRaids.get(rlIntVal);
        if (ret == null || !ret.startsWith("RAID")) {
            ret = "UNKNOWN";
        }

        return ret;
    }

    public static String getRaidLevelByNumDisks(int numDisks) {

        // Accepts the same disk counts as the count-only path of getRaidLevelValue (4, 5, 7, 8, 14
        // and 16) and returns the matching layout string. Any other count is logged and gives
        // null.
        String ret;
        switch (numDisks) {
            case 4: // 3D+1P
                ret = ProviderLibs.RAIDLEVEL5 + "(3D+1P)";
                break;
            case 5: // 4D+1P
                ret = ProviderLibs.RAIDLEVEL5 + "(4D+1P)";
                break;
            case 7: // 6D+1P
                ret = ProviderLibs.RAIDLEVEL5 + "(6D+1P)";
                break;
            case 8: // 6D+2P
                ret = ProviderLibs.RAIDLEVEL6 + "(6D+2P)";
                break;
            case 14: // 12D+2P
                ret = ProviderLibs.RAIDLEVEL6 + "(12D+2P)";
                break;
            case 16: // 14D+2P
                ret = ProviderLibs.RAIDLEVEL6 + "(14D+2P)";
                break;
            default:
                mLogger.log(Level.SEVERE, "Number of disks specified, {0}, does not match a supported RAID level ", numDisks);
                ret = null;
        }

        return ret;
    }

    public static final ProviderConstants.RAID_Level getRaidLevelFromString(String raidLvlStr) {
        // Matches by case-sensitive prefix, so a layout such as "RAID5(3D+1P)" resolves to RAID5.
        // A string starting with the RAID1 prefix is first compared whole, ignoring case, with the
        // RAID1_0 name and with "RAID10", and only then falls back to RAID1. A null string throws
        // NullPointerException, and anything unmatched is UNKNOWN.
        ProviderConstants.RAID_Level ret = ProviderConstants.RAID_Level.UNKNOWN;
        if (raidLvlStr.startsWith(RAIDLEVEL0)) {
            if (raidLvlStr.compareToIgnoreCase(ProviderConstants.RAID_Level.RAID0_1.toString()) == 0) {
                ret = ProviderConstants.RAID_Level.RAID0_1;
            } else {
                ret = ProviderConstants.RAID_Level.RAID0;
            }
        } else if (raidLvlStr.startsWith(RAIDLEVEL1)) {
            if (raidLvlStr.compareToIgnoreCase(ProviderConstants.RAID_Level.RAID1_0.toString()) == 0) {
                ret = ProviderConstants.RAID_Level.RAID1_0;
            } else if (raidLvlStr.compareToIgnoreCase(RAIDLEVEL10) == 0) {
                ret = ProviderConstants.RAID_Level.RAID10;
            } else {
                ret = ProviderConstants.RAID_Level.RAID1;
            } 
        } else if (raidLvlStr.startsWith(RAIDLEVEL3)) {
            ret = ProviderConstants.RAID_Level.RAID3;
        } else if (raidLvlStr.startsWith(RAIDLEVEL5)) {
            ret = ProviderConstants.RAID_Level.RAID5;
        } else if (raidLvlStr.startsWith(RAIDLEVEL6)) {
            ret = ProviderConstants.RAID_Level.RAID6;
        }
        return ret;
    }

    /**
     * getRaidLevelValue - Get the back end value for the RAID level that was passed
     * in. If no RAID level is given, it is chosen from the number of disks.
     * 
     * @param raidLvl -
     *            the raid level that was passed in as a string, may be null
     * @param numDisks -
     *            the number of disks
     * @return - the back end value of the RAID level, or -1 if it is not supported
     */
    public static int getRaidLevelValue(String raidLvl, int numDisks) {
        // When a level name is given, numDisks must equal the count parsed from it and the name
        // must match one case exactly. Example: ("RAID6(6D+2P)", 8) gives 0x2007, while
        // ("RAID5(3D+1P)", 5) fails the count and gives -1. Without a name the count alone picks
        // the value, so 8 disks give the RAID6 value and the 7D+1P layout can be reached only by
        // name.
        int ret = -1;

        if (null != raidLvl) {
            int numDisksReq = getNumDisksInRaid(raidLvl);
            if (numDisks != numDisksReq) {
                mLogger.log(Level.SEVERE, "{0} disks specified but {1} requires {2} disks", new Object[] { numDisks, raidLvl, numDisksReq });
                ret = -1;
            } else {
                switch (raidLvl) {
                    case "RAID1(2D+2D)":
                        ret = 0x2002;
                        break;
                    case "RAID5(3D+1P)":
                        ret = 0x2005;
                        break;
                    case "RAID5(4D+1P)":
                        ret = 0x200A;
                        break;
                    case "RAID5(6D+1P)":
                        ret = 0x2004;
                        break;
                    case "RAID5(7D+1P)":
                        ret = 0x2006;
                        break;
                    case "RAID6(6D+2P)":
                        ret = 0x2007;
                        break;
                    case "RAID6(12D+2P)":
                        ret = 0x2010;
                        break;
                    case "RAID6(14D+2P)":
                        ret = 0x2008;
                    break;
                    default:
                        mLogger.log(Level.SEVERE, "Specified RAID level, {0}, is invalid.", raidLvl);
                    ret = -1;
                    break;
                }
            }
        } else {
            switch (numDisks) {
                case 4: //RAID5(3D+1P)
                    ret = 0x2005; //8197
                    break;
                case 5: //RAID5(4D+1P)
                    ret = 0x200A; //8202
                    break;
                case 7: //RAID5(6D+1P)
                    ret = 0x2004; //8196
                    break;
                case 8: //RAID6(6D+2P)
                    ret = 0x2007; //8199
                    break;
                case 14: //RAID6(12D+2P)
                    ret = 0x2010; //8208
                    break;
                case 16: //RAID6 (14D+2P)
                    ret = 0x2008; //8200
                    break;
                default:
                    mLogger.log(Level.SEVERE, "Number of disks specified, {0}, does not match a supported RAID level ", numDisks);
                    ret = -1;
                    break;
            }
        }
        return ret;
    }

    public static Robj_interface_RJiLDEVIndex getRJiLDEVIndex(RMIObjectCache rmiObj, DeviceNumber dn) {
        // Builds the same index object as deviceNumbersToLDEVIndexArray, for one device only.
        // Back-end errors are logged and give null instead of being thrown, and a null dn also
        // gives null.
        Robj_interface_RJiLDEVIndex ret = null;
        if (null != dn) {
            try {
                ret = (Robj_interface_RJiLDEVIndex) rmiObj
                        .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
                if(null != ret) {
                    ret.setLDEVIndex(dn.getLdkc(), dn.getCu(), dn.getLdev());
                }
            } catch (SANRmiException se) {
                mLogger.log(Level.SEVERE, "SANRmiException trying to create Robj_interface_RJiLDEVIndex object: " + se.getErrMsgEn(), se);
            } catch (RemoteException re) {
                mLogger.log(Level.SEVERE, "RemoteException trying to create Robj_interface_RJiLDEVIndex object: " + re.getMessage(), re);
            }
        }
        
        return ret;
    }

    public static String getSerialFromString(String value) {
        return getSerialFromString(value, ".", 1);
    }

    public static String getSerialFromString(String value, String separator, int index) {
        // Returns the token at the zero-based index, or null when there are fewer tokens. Every
        // character of separator acts as a delimiter and empty tokens are skipped, so "M..123"
        // with "." and index 1 still gives "123". Null arguments are logged and give null.
        String ret = null;

        if (null != value && null != separator) {
            StringTokenizer tok = new StringTokenizer(value, separator, false);
            for (int count = 0; count <= index && tok.hasMoreTokens(); count++) {
                String t = tok.nextToken();
                if (count == index) {
                    ret = t;
                }//if
            }//inner for
        } else {
            mLogger.log(Level.SEVERE, "All parameters need a value, value: %s, seperator: %s", new String[] { value, separator });
        }

        return ret;
    }

    public static ThinPool getSnapShotPool(CIMObjectPath pInPool) throws WBEMException {

        // Accepts only the snapshot pool class. The serial is the second dot-separated token of
        // InstanceID, and the pool ID is the text after the last
        // ProviderConstants.ID_SEPERATOR_AS_CHAR. A bad pool ID or a failed lookup is logged and
        // gives null; another class also gives null, and so does a missing InstanceID key.
        ThinPool ret = null;
        
        if (pInPool.getObjectName().compareToIgnoreCase( "HITACHI_SnapshotPool") == 0) {
            CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
            if (cpInstID != null) {
                String instID = (String) cpInstID.getValue();
                String serialNum = ProviderLibs.getSerialFromString(instID);
                RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
                RMIObjectCache rmiObj = mapping.getRMIObject();
                try {
                    String poolID = ProviderLibs.getEndString(instID,
                            ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    ret = ThinPool.find(rmiObj, (short) Short
                            .parseShort(poolID),
                            ThinPool.ThinPoolType.QS);
                } catch (NumberFormatException nfe) {
                    java.util.logging.Logger logger = Logger
                            .getLogger("com.elbelio.smis.logger.provider");
                    logger.log(java.util.logging.Level.SEVERE,
                            "Invalid instance ID: " + instID, nfe);
                } catch (WBEMException e) {
                    java.util.logging.Logger logger = Logger
                            .getLogger("com.elbelio.smis.logger.provider");
                    logger.log(java.util.logging.Level.SEVERE,
                            "Could not find SnapShotPool (" + pInPool
                                    + ") on "
                                    + rmiObj.getSMISMappingContainer()
                                            .getSerialNumber(), e);
                }
            }
        } else {
            java.util.logging.Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(java.util.logging.Level.SEVERE, "ObjectPath: " + pInPool
                    + " is not for a SnapShotPool");
        }
        return ret;
    }

    /**
     * Gets all the subsystem ID information from the back end.
     * 
     * @param rmiObj -
     *            handle to the back end
     * @return - the subsystem ID information
     * @throws WBEMException
     */
    public static Robj_interface_RJiSSIDInfo[] getSSIDInfo(RMIObjectCache rmiObj) throws RemoteException, SANRmiException, WBEMException {
        return getSSIDInfo(rmiObj, null);
    }
    /**
     * Gets all the subsystem ID information from the back end, the return of this function
     * caches the ssid list object for use with getSubSystemID().
     * <p>
     * @param rmiObj handle to the back end.
     * @param retInfoDetail if not empty, its first element receives the detail object.
     *
     */
    public static Robj_interface_RJiSSIDInfo[] getSSIDInfo(
            RMIObjectCache rmiObj, 
            Robj_interface_RJiSSIDInfoDetail[] retInfoDetail) 
            throws RemoteException, SANRmiException, WBEMException 
    {
        // Always queries the back end, then replaces the shared list and its owner in one locked
        // step, so getSubSystemID never pairs one device's list with another owner. When the
        // caller passes a non-empty array, its first slot receives the detail object.
        Robj_interface_RJiSSIDInfoDetail ssIDs = rmiObj.getSSIDInfoDetail();
        Robj_interface_RJiSSIDInfo[] ssIDInfo = ssIDs.getObjSSID();
        if(null != retInfoDetail && retInfoDetail.length > 0) {
            retInfoDetail[0] = ssIDs;
        }

        synchronized (ssidInfoList) {
            ssidInfoList.clear();
            ssidInfoList.addAll(Arrays.asList(ssIDInfo));
            ssidInfoOwner = rmiObj;
        }

        return ssIDInfo;
    }

    public static UnsignedInteger16[] getStorageOpStatus(RMIObjectCache rmiObj) throws Exception {

        HashSet<UnsignedInteger16> set = new HashSet<>();

        // Collects the mapped status of each controller and disk-unit component into a set, so a
        // repeated value appears once and the array order is unspecified. A null status object
        // skips its part, and with no status data at all the result is empty.
        DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(rmiObj);
        
        if (null != dkInfo) {
            
            Robj_interface_DISKgetDKCStatusInfo infoDKC = dkInfo.getDKCStatusInfo();
            
            if (null != infoDKC) {
                set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWBattery())));
                set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWCache())));
                set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWFan())));
                set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWPS())));
            }
            Robj_interface_DISKgetDKUStatusInfo infoDKU = dkInfo.getDKUStatusInfo();
            
            if (null != infoDKU) {
                set.add(new UnsignedInteger16(parseDKStatus(infoDKU.getNDKCHWFan())));
                set.add(new UnsignedInteger16(parseDKStatus(infoDKU.getNDKUHWPS())));
            } else {
                mLogger.log(Level.SEVERE, "DKUStatusInfo is null!");
            }
        }
        return set.toArray(new UnsignedInteger16[set.size()]);
    }

    public static final Integer[] getStoragePoolChassisAndArrayGroup(String instID)
            throws WBEMException {
        // Same parsing as getInstanceIDInts: the numbers after the last two dots, so "S.5.12"
        // gives {5, 12}.
        Integer[] ret = { -1, -1 };
        try {
            int agIdx = instID.lastIndexOf(".");
            int fb4Idx = (-1 == agIdx) ? -1 : instID.lastIndexOf(".", agIdx - 1);
            if (agIdx == -1 && fb4Idx == -1) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Instance ID is not valid: " + instID);
            }
            String agStr = instID.substring(agIdx + 1);
            String fb4Str = instID.substring(fb4Idx + 1, agIdx);
            Integer chassis = new Integer(fb4Str);
            Integer arrayGroup = new Integer(agStr);

            ret[0] = chassis;
            ret[1] = arrayGroup;

        } catch (NumberFormatException nfe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Failed to convert string (" + instID + ")to Integer", null, nfe);
        }
        return ret;
    }

    /**
     * getSubsystemID - Get the subsystem id that the passed in LDEV is part of.
     * If the create flag is set, then do not use the cached information, make
     * the call to the back end.
     * 
     * @param cu -
     *            CU of the volume
     * @param ldev -
     *            LDEV of the volume
     * @param create -
     *            bool flag to pick a new subsystem id if none is found
     * @param serialNum -
     *            serial number of the device
     * @return - Subsytem ID for the device.
     * @throws WBEMException
     */
    public static int getSubSystemID(short cu, short ldev, boolean create, String serialNum) throws WBEMException {
        // Without create, a non-empty cached list is used when it came from the same device. The CU must match
        // and ldev must fall within the start and end LDEV, both inclusive; if several entries
        // match, the last one wins. A result of -1 means none was found and, with create, that no
        // free ID was left either.
        int ret = -1;
        try {
            Robj_interface_RJiSSIDInfo[] ssIDInfo;

            RMIObjectMapping map = RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache cache = map.getRMIObject();

            // isEmpty is read outside the lock; the device check and the copy below are taken under it.
            if (create || ssidInfoList.isEmpty()) {

                // With create, the list is fetched fresh because createSSID chooses against the
                // IDs listed in it.
                ssIDInfo = getSSIDInfo(cache);
            } else {
                // The copy lets the loop below run without the lock while another thread refreshes
                // the list. A list owned by another device is ignored and the back end is read
                // instead.
                synchronized (ssidInfoList) {
                    ssIDInfo = (cache == ssidInfoOwner) ? ssidInfoList.toArray(new Robj_interface_RJiSSIDInfo[ssidInfoList.size()]) : null;
                }
                if (null == ssIDInfo) {
                    ssIDInfo = getSSIDInfo(cache);
                }
            }

            for (Robj_interface_RJiSSIDInfo anSSID : ssIDInfo) {
                if ((anSSID.getSCU() == cu)
                        && (anSSID.getSStartLDEV() <= ldev)
                        && (anSSID.getSEndLDEV() >= ldev)) {
                    ret = anSSID.getISSID();
                }
            }
            
            if(create && ret < 0) {   //createSSID() only picks a free id, creating it is the responsibility of the caller.
                ret = createSSID(ssIDInfo);
            }
            
        } catch (SANRmiException e) {
            // A SANRmiException is logged before it is wrapped; every other throwable, unchecked
            // ones included, is wrapped without logging.
            java.util.logging.Logger logger = Logger
                    .getLogger("com.elbelio.smis.logger.provider");
            String msg = "SVP San Exception" + e.toString();
            logger.log(java.util.logging.Level.SEVERE, msg, e);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, e);
        } catch (Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Unexcepted error accessing back end" + e.toString(), null,
                    e);
        }
        return ret;
    }

    /**
     * getSubSystemString - Return the subsystem id of the volume.
     * <p>
     * 
     * @param dn
     * @return
     */
    public static String getSubSystemIDString(DeviceNumber dn) throws WBEMException {
        String ssid = null;
        // Flags 1 and 2 look up the SSID without creating one, so an unmatched volume gives "-1".
        // Flag 3 and unknown flags give null.
        switch(dn.getVolumeFlag())
        {
            case 1:        
            case 2:  
            {
                int ssidVal = ProviderLibs.getSubSystemID(dn.getCu(), dn.getLdev(), false, dn.getSerialNumber());
                ssid = String.valueOf(ssidVal);
                break;
            }
            case 3:
            {
                ssid = null;
                break;
            }
            default:
            { 
                mLogger.log(Level.SEVERE, "Unknown volume flag: {0}", new Object[]{dn.getVolumeFlag()});
            } 
        }
        return ssid;
    }

    public static final synchronized Hashtable<Integer, String> getSupportedEmulation(boolean forceRefresh) throws RemoteException, GetRmiException, WBEMException {
        // The synchronized static method holds the class lock, the same lock the other loaders
        // take, so a forced refresh cannot interleave with them. Passing true always refetches
        // from every managed device.
        if (forceRefresh) {
            emulationID = null;
        }
        
        if (null == emulationID) {
            emulationID = getDataChangeTableStr("EmulationID");
        }
        return emulationID;
    }

    public static final Hashtable<Integer, String> getSupportedRaidLevels()
            throws RemoteException, GetRmiException, WBEMException {
        // Same once-only loading as getEmulationType, from the "RAIDLEVEL" table.
        Hashtable<Integer, String> t = raidLevel;
        if (t == null) {
            synchronized (ProviderLibs.class) {
                t = raidLevel;
                if (t == null) {
                    t = raidLevel = getDataChangeTableStr("RAIDLEVEL");
                }
            }
        }
        return t;
    }

    public static ThinPool getThinPool(CIMObjectPath pInPool) throws WBEMException {
        
        // Follows the same steps as getSnapShotPool for the thin provisioning pool class, but
        // searches pools of type AOU instead of QS.
        ThinPool ret = null;
        
        if (pInPool.getObjectName().compareToIgnoreCase("HITACHI_ThinProvisioningPool") == 0) 
        {
            CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
            if (cpInstID != null) 
            {
                String instID = (String) cpInstID.getValue();
                String serialNum = ProviderLibs.getSerialFromString(instID);
                RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
                RMIObjectCache rmiObj = mapping.getRMIObject();
                try {
                    String poolID = ProviderLibs.getEndString(instID,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    ret = ThinPool.find(rmiObj,(short) Short.parseShort(poolID),ThinPool.ThinPoolType.AOU);
                } catch (NumberFormatException nfe) {
                    java.util.logging.Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                    logger.log(java.util.logging.Level.SEVERE, "Invalid instance ID: " + instID, nfe);
                } catch (WBEMException e) {
                    java.util.logging.Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                    logger.log(java.util.logging.Level.SEVERE,"Could not find ThinPool (" + pInPool + ") on "+ rmiObj.getSMISMappingContainer().getSerialNumber(), e);
                }
            }
        } else {
            java.util.logging.Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.log(java.util.logging.Level.SEVERE, "ObjectPath: " + pInPool + " is not for a ThinProvisioningPool" );
        }
        return ret;
    }

    public static String getTokenString(String pString, String pSeparator,
            int start, int end) {

        // Joins tokens start through end inclusive with pSeparator, then drops the last character
        // to remove the trailing separator. Example: "a.b.c.d" with ".", 1 and 2 gives "b.c". The
        // result is "" when end is less than start, when the string has end or fewer tokens, or
        // when pString is null.
        String ret = "";
        if (null != pString) {
            StringTokenizer st = new StringTokenizer(pString, pSeparator);

            if (end >= start && st.countTokens() > end) {
                for (int i = 0; i < start; i++) {
                    st.nextToken();
                }

                StringBuilder buf = new StringBuilder();
                for (int i = start; i < end + 1; i++) {
                    buf.append(st.nextToken());
                    buf.append(pSeparator);
                }

                ret = buf.substring(0, buf.length() - 1);
            }
        }

        return ret;
    }

    public static boolean isElementNameValid(String elementName, int maxNameLength) {
        // Null and empty names count as valid. Otherwise the first character must not be a space,
        // the length must not exceed maxNameLength, and every character must be a word character,
        // whitespace or one of the listed symbols. Inside the class, "+-\\." is a range from '+'
        // to '.', which also admits ','. Example with a limit of 32: "Vol_01 (a)" passes, while "
        // Vol" and "a/b" fail.
        boolean ret = false;
        if (null == elementName || elementName.isEmpty()) {
            ret = true;
        } else if (' ' != elementName.charAt(0)) { // do not accept the char space (' ') as initial char
            if (elementName.length() <= maxNameLength) { //do not accept anything longer than maxNameLength chars
                //\w matches [a-zA-Z_0-9]
                //\s matches all white spaces
                Pattern pattern = Pattern.compile("[\\w\\s!#@$%&'()+-\\.=@\\[\\]^`\\{\\}~]*");
                Matcher matcher = pattern.matcher(elementName);
                if (matcher.matches()) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     *  Check to see if the LDEV's Emulation Type is in the EmulationTypeGroup as
     * refered to by the subsystem's LDEV Info ID Emulation Value.
     * <p>
     * @param rmiObj handle to the back end.
     * @param ldevInfoIDEmulationVal LDEV info ID element to check
     * @param ldevEmulationType Emulation type of the LDEV.
     * @return <code>true</code> of the LDEV Emulation Type was allowed by the group, <code>false</code> otherwise.
     */
    public static boolean isEmulationTypeGroup(RMIObjectCache rmiObj,
            byte ldevInfoIDEmulationVal, int ldevEmulationType) {
        // Loads the group table from rmiObj on first use. It then looks up the group numbered by
        // the byte and checks whether that group lists the LDEV's emulation name from
        // lookupEmulationType. Back-end errors are logged and give false, as do an unknown group
        // and a name missing from it. An unknown emulation value is compared as "UNKNOWN".
        boolean ret = false;
        java.util.logging.Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        try {
            if (e_TypeGroupData == null) {
                getETypeInfo(rmiObj);
            }
            // Byte.toString keeps the sign, so a byte above 127, which reads as negative, looks up
            // a negative group number.
            Integer index = Integer.valueOf(Byte.toString(ldevInfoIDEmulationVal));
            ArrayList<String> supportedTypes = e_TypeGroupData.get(index);
            String ldevEmulation = lookupEmulationType(ldevEmulationType);

            if (null != supportedTypes && supportedTypes.contains(ldevEmulation)) {
                ret = true;
            }
        } catch (RemoteException e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception getting data from back end:"+ e, e);
        } catch (SANRmiException e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception getting data from back end:"+ e, e.getErrMsgEn());
        } catch (GetRmiException e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception getting data from back end:"+ e, e.getErrMsgEn());
        } catch (WBEMException e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception getting data from back end:"+ e, e);
        } 
        return ret;
    }

    public static boolean isFICONDM(int fb4) {
        // Inclusive range test on fb4; consistsOf treats addresses in this range as external.
        return ((16641 <= fb4) && (fb4 <= 17152));
    }

    public static boolean isLDevAllocated(DeviceNumber dn) throws WBEMException {
        // A volume with a flag other than 3 is allocated when it is not reserved. A flag 3 volume
        // counts as allocated when it has paths, or when it has none but its head LUSE device
        // does. A null dn is not allocated.
        boolean ret = false;

        if (null != dn) {
            if (3 != dn.getVolumeFlag()) {
                ret = !dn.isReserved();
            } else {
                if (dn.hasPaths()) {
                    ret = true;
                } else {
                    if(dn.getSLUSEElmCount() == 0) {
                        //if we have no paths, and the lusecount is 0 then 
                        //we'll want to get the head device and get the paths from that.
                        DeviceNumber headDN = DeviceNumber.findHeadLUSE(dn.getDNAsString(), RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
                        if(null != headDN && headDN.hasPaths()) {
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    final static byte isSameValues(int pFB4ToCheck, int pPGToCheck, int pVdevToCheck, int pCurFB4, int pCurPG, int pCurVdev) {
        
        // Compares fb4, then pg, then vdev, where -1 in a ToCheck argument matches anything. The
        // first differing field decides: 1 when the current fb4 or pg is larger, -1 when it is
        // smaller, and -1 for any vdev difference. Example: (5,-1,-1, 7,3,2) gives 1, (-1,3,-1,
        // 7,3,9) gives 0, and (-1,-1,4, 1,1,5) gives -1 even though 5 > 4.
        byte ret = 0;
        
        if (pFB4ToCheck != -1) {
            if (pCurFB4 != pFB4ToCheck) {
                if (pCurFB4 > pFB4ToCheck) {
                    ret = 1;
                } else {
                    ret = -1;
                }
            }// if fb4
        }
        if (ret == 0) {
            if (pPGToCheck != -1) {
                if (pCurPG != pPGToCheck) {
                    if (pCurPG > pPGToCheck) {
                        ret = 1;
                    } else {
                        ret = -1;
                    }
                }
            }//if pg
        }
        if (ret == 0) {
            if (pVdevToCheck != -1) {
                if (pCurVdev != pVdevToCheck) {
                    ret = -1;
                }
            }//if vdev
        }

        return ret;
    }

    /**
     * This method will convert a CustomCloseableIterator to an ArrayList.
     * <strong>NOTE:</strong>This method will consume the <em>iter</em>
     * parameter.
     * <p>
     * @param iter
     * @return 
     */
    public static <E extends Serializable> ArrayList<E> iteratorToArrayList(CustomCloseableIterator<E> iter) {
        // A null iterator gives an empty list. The iterator is drained but not closed here.
        ArrayList<E> retList = new ArrayList<>();
        if (null != iter) {
            while (iter.hasNext()) {
                E o = iter.next();
                retList.add(o);
            }
        }
        return retList;
    }

    /**
     * lookupEmulationType - Returns the Emulation type as a string, looked up
     * in the EmulationID data change table.
     * <p>
     * 
     * @param emulationTypeVal
     *            - int value that might uniquely identify a emulation type
     * @return - Emulation type as a string, "UNKNOWN" if it is not in the table
     * @throws WBEMException
     */
    public static String lookupEmulationType(int emulationTypeVal) throws RemoteException, GetRmiException, WBEMException 
    {
        // Reads the cached EmulationID table without forcing a refresh, so a value added after the
        // first load reports "UNKNOWN" until a caller passes true to getSupportedEmulation.
        Hashtable<Integer, String> emulationHash = ProviderLibs.getSupportedEmulation(false);

        String ret = emulationHash.get(emulationTypeVal);

        if (ret == null) {
            mLogger.log(Level.WARNING, "Could not find emulation type, {0}, in data change table", new Object[]{ emulationTypeVal});
            ret = "UNKNOWN";
        }
        return ret;
    }

    /**
     * lookupFibreAddressInfo
     * <p>
     * @param port
     * @return the first element is the known port identifier for the port from
     *         the device data change table. the second element is the address
     *         type as a string
     * @throws WBEMException
     */
    public static String[] lookupFibreAddressInfo(int port)
            throws RemoteException, GetRmiException, WBEMException {
        // Expects "<identifier> (<type>)". The identifier ends one character before '(' to drop
        // the space, and '(' must be past position 2 and come before ')'. Example: "AB1 (X)" gives
        // {"AB1", "X"}. A missing port or an unparsable string leaves both elements null. The
        // local table shadows the field of the same name.
        String[] ret = new String[2];
        Hashtable<Integer, String> fibreAddress = ProviderLibs
                .getFibreAddressInfo();
        String fibreAddressInfo = fibreAddress.get(port);
        if (null == fibreAddressInfo) {
            mLogger.log(Level.WARNING, "Could not find fibreaddess for port, {0}, in data change table", new Object[]{port});
            // leave the ret alone it will be returning null in both elements.
        } else {
            // expected format: "<identifier> (<address type>)"
            int index = fibreAddressInfo.indexOf('(');
            int endIndex = fibreAddressInfo.indexOf(')');
            if (index > 2 && index < endIndex) {
                ret[0] = fibreAddressInfo.substring(0, index - 1);// -1 to get
                // rid of the
                // space
                ret[1] = fibreAddressInfo.substring(index + 1, endIndex);
            } else {
                mLogger.log(Level.WARNING, "cannot parse fibreAddress string returned from" +
                        "data change table: {0}", new Object[]{fibreAddressInfo});
            }
        }

        return ret;
    }

    /**
     * Any change other than ElementName is rejected at once. The method then acts only when the
     * names differ ignoring case, so a change of case alone submits nothing. A differing name must
     * pass isElementNameValid with a 32-character limit. It is then applied by a
     * CreateModifyVolumeLabel job under the configuration service for the current path, and the
     * call blocks in waitForJob until the job ends.
     */
    public static void modifyElementName(CIMInstance currentInst, CIMInstance modifiedInst, AbstractBaseCommonObject obj, String user, String host, String affectedJobElement, String owningJobElement) throws WBEMException {
        // only the ElementName may be modified
        CheckModifiedProperties(currentInst, modifiedInst, null, new String[] { "ElementName" }, null);
        
        String mElementName = (String) modifiedInst.getPropertyValue("ElementName");
        if (null == mElementName) {
            mElementName = "";
        }
        String cElementName = (String) currentInst.getPropertyValue("ElementName");
        if (null == cElementName) {
            cElementName = "";
        }
        if (!mElementName.equalsIgnoreCase(cElementName)) {

            if (isElementNameValid(mElementName,32)) {
                //GET JOB and WAIT
                BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationServiceInstrumentation");
                RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(obj.getSerialNumber()).getRMIObject();
                CIMObjectPath owningService;
                try {
                    owningService = bi.generateObjectPath(currentInst.getObjectPath(), rmiObj);
                } catch (Exception e) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting configuration service", null, e);
                }
                CreateModifyVolumeLabel cml = new CreateModifyVolumeLabel(user, host, owningService, mElementName, currentInst.getObjectPath(), obj, affectedJobElement, owningJobElement);
                CIM_ConcreteJob job = cml.submitJob(false);
                job.setDescription("Modify ElementName for " + currentInst.getObjectPath());

                waitForJob(job);
            } else {
                throw new WBEMException("Element name \"" + mElementName + "\" is not valid");
            }// if valid element name
        }// if names are different
    }// modifyElement NAme

    private static int parseDKStatus(int pStatus) {
        // Translates back-end statuses 1 to 5 into 2, 6, 5, 4 and 11 in that order. Any other
        // value is logged and gives 0, which getStorageOpStatus still adds to its set.
        int ret;
        switch (pStatus) {
            case 1:
                ret = 2;
                break;
            case 2:
                ret = 6;
                break;
            case 3:
                ret = 5;
                break;
            case 4:
                ret = 4;
                break;
            case 5:
                ret = 11;
                break;
            default:
                mLogger.log(Level.SEVERE, "Unknown DKStatus: {0}", new Object[]{pStatus});
                ret = 0;
        }
        return ret;
    }

    public static String[] parseStorageCapabilitiesInstanceID(String instID) throws WBEMException {
        /* The '.' separated id has an optional leading part, then either
           four parts (two for each result element) or three parts
           (two for the first result element, one for the second).
         */
        String[] ret = new String[] {null, null};
        
        // Example: "P.a.b.c.d" gives {"a.b", "c.d"} and "a.b.c" gives {"a.b", "c"}. Other token
        // counts, or a null ID, give {null, null}.
        if(null != instID) {
            StringTokenizer tokenizer = new StringTokenizer(instID, ".");
            int tokCount = tokenizer.countTokens();
            if(5 == tokCount) {
                tokenizer.nextToken();
                tokCount--;
            }
            if (4 == tokCount) {
                ret[0] = tokenizer.nextToken() + "." + tokenizer.nextToken();
                ret[1] = tokenizer.nextToken() +"." + tokenizer.nextToken();
            } else if(3 == tokCount) {
                ret[0] = tokenizer.nextToken() + "." + tokenizer.nextToken();
                ret[1] = tokenizer.nextToken();
            }
        }
        return ret;
    }

    public static boolean shouldAdvertiseOnHM700(CIMInstance ci) throws WBEMException {
        // Reads InstanceID from the instance and hands it to the String overload, whose answer
        // does not depend on it.
        boolean ret = true;
        
        String instID = (String) ci.getPropertyValue("InstanceID");
        ret = shouldAdvertiseOnHM700(instID);
        
        return ret;
    }

    public static boolean shouldAdvertiseOnHM700(CIMObjectPath op) throws WBEMException {
        boolean ret = true;
        // A path without an InstanceID key passes null, which the String overload accepts.
        CIMProperty<?> cvInstID = op.getKey("InstanceID");
        String instID = ((null == cvInstID) ? null:(String) cvInstID.getValue());
        ret = shouldAdvertiseOnHM700(instID);
        
        return ret;
    }

    public static boolean shouldAdvertiseOnHM700(String profileName) throws WBEMException {
        
        // In embedded mode the mapping lookup runs and its result is discarded. Otherwise the
        // thread polls every 1.5 seconds while the device collection is empty, and an interruption
        // is logged at FINE while polling continues.
        boolean ret = true;
        
        // always advertises; only waits until a managed device is available
        if(ProviderProperties.isEmbedded()) {
            RMIObjectMapping.getEmbeddedRMIObjectMapping();
        } else {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            
            while(devices.isEmpty()) {
                mLogger.warning("There are no managed devices, waiting...");
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) { mLogger.log(Level.FINE, "waiting for devices was interuppted - this is OK", e); }
            }
            
            devices.iterator().next();
        }
        
        return true;
    }

    /**
     * This function will sort ONLY the list that is associated with <strong>every</strong> key.
     * <p>
     * For example: assume we have a hashtable of the following
     * 
     * key 1: value {1} 
     * key 2: value {2}
     * 
     * This functions ONLY affects the lists in the Map and NOT the keys with respect to each
     * other.
     * 
     * @param map - the map to sort the lists in.
     */
    public static void sortHashMapList(AbstractMap<Integer, List<Integer>> map) {
        // Sorts each value list in place into natural order. Null lists are skipped, and an empty
        // map does nothing.
        Set<Integer> keys = map.keySet();
        for (Integer key : keys) {
            List<Integer> list2Sort = map.get(key);
            if (list2Sort != null) {
                Collections.sort(list2Sort);
            }
        }
    }

    /**
     * toKBytes - Converts a count of 512 byte blocks into kilobytes (1000 bytes).
     * <p>
     * will round up an odd block count
     * @param numOfBytes
     */
    public static final long toKBytes(long numOfBytes) {
        // Halves the block count to get 1024-byte units, rounding an odd count up, then scales to
        // 1000-byte units with truncating division. Example: 1000 blocks give 500 * 1024 / 1000 =
        // 512, and 3 blocks give 2 * 1024 / 1000 = 2.
        if (numOfBytes % 2 == 0) {
            return ((numOfBytes / 2) * 1024) / 1000;
        } else {
            return (((numOfBytes + 1) / 2) * 1024) / 1000;
        }

    }
    
    /**
     * validateVARArgs - Verify that the var args that have been passed in, match what is expected.
     * <p>
     * @param expectedClz an array of classes that define what we expect to match the VARArgs list.
     * @param varArgs the VARArgs list passed in.
     * @param callerName the name of the function being called.
     * @throws IllegalArgumentException in the case that the callerName is expecting certain parameters, but doesn't receive them.
     */
    public static void validateVARArgs(Class<?>[] expectedClz, Object[] varArgs, String callerName) throws IllegalArgumentException {
        // Only the first expectedClz.length arguments are checked, so extra arguments pass. A null
        // entry in expectedClz accepts anything at that position, null included; otherwise the
        // argument must be non-null and an instance of the class. Example: expecting {String,
        // null}, the arguments ("a", 5, 6) pass, while (5) fails on the count.
        int numParams = expectedClz.length;
        
        if (null == varArgs || varArgs.length < expectedClz.length) {
            throw new IllegalArgumentException(callerName + " expected to get " + numParams + " argument but got " + ((null != varArgs) ? varArgs.length:"null"));
        } else {
            for (int x = 0; x < numParams; x++) {
                Class<?> clz = expectedClz[x];
                if (null != clz) {
                    if (null == varArgs[x] || !expectedClz[x].isInstance(varArgs[x])) {
                        throw new IllegalArgumentException(callerName + " parameter " + (x + 1) + " expected a " + clz.getSimpleName() + " but got " + ((null != varArgs[x]) ? varArgs[x].getClass().getSimpleName():"null"));
                    }
                } 
            }//for
        }//else
    }

    public static final boolean valueExist(UnsignedInteger16[] uint16Array, int value) {
        // Compares each non-null element with the value numerically. A null array or no match
        // gives false.
        if(null != uint16Array) {
            for(UnsignedInteger16 uint16 : uint16Array) {
                if(null != uint16) {
                    if(uint16.compareTo(new UnsignedInteger16(value)) == 0 ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final void waitForJob(CIM_ConcreteJob job) throws WBEMException {
        // Polls the job state every five seconds until its value is 7 or 10. It then requires both
        // 17 and 2 among the operational status values and otherwise throws with the job's error
        // description. An interrupted sleep is logged at FINEST and polling continues.
        boolean done = false;
        while (!done) {
            CIM_ConcreteJob.JobState state = job.getJobState();
            UnsignedInteger16 stateVal = state.getValue();
            if (stateVal.intValue() != 7 && stateVal.intValue() != 10) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    mLogger.log(Level.FINEST, "waitForJob sleep interrupted - this is OK", ie);
                }
            } else {
                done = true;
                boolean isJobComplete = false;
                boolean isNoError = false;
                UnsignedInteger16[] values = job.getOperationalStatus();
                
                for (UnsignedInteger16 value : values) {
                    if (value.intValue() == 17) {
                        isJobComplete = true;
                    } else if (value.intValue() == 2) {
                        isNoError = true;
                    }
                }
                if (!isJobComplete || !isNoError) {
                    throw new WBEMException("Operation failed, error: " + job.getErrorDescription());
                } else {
                    mLogger.log(Level.INFO, "Job {0} completed Successfully", job.getInstanceID());
                }
            }
        }
    }

    /**
     * Private so the class is used only through its static helpers and never instantiated.
     */
    private ProviderLibs() {
    }
}
