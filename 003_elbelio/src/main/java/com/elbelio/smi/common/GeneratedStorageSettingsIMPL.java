/*
 * Creates, caches, validates and persists generated storage settings, each derived from a storage
 * capabilities object and registered under an instance ID built from its system name, a sequence
 * number and its pool or group position. A setting is built either from a capabilities object path
 * (public createSetting) or by copying capabilities directly, then given the next sequence number
 * and placed in one of four static caches: imported primordial, primordial, thin, or general. Each
 * cache maps a device serial number to a table of settings keyed by instance ID. Every public
 * read, and each new registration, first runs restoreSettings, which loads the .ser files from the
 * data directory once per process. Every registration or removal queues tasks that rewrite those
 * files, keeping only settings whose changeable type is 2. setValue changes one field from a CIM
 * property, and checkGeneratedSettings checks the fields against the array's current capabilities.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Class: GeneratedStorageSettingsIMPL
 *
 * @see {@link StorageCapabilitiesIMPL}
 */
@SuppressWarnings("serial")
public final class GeneratedStorageSettingsIMPL extends StorageCapabilitiesIMPL
        implements Cloneable {

    /**
     * Names of the files the caches are saved to. Each name is appended directly to
     * ProviderConstants.getDatDirectory() with no separator added in this class.
     */
    private static final String GENERATED_IMPORTED_SETTINGS_SER = "GeneratedImportedSettings.ser";
    private static final String GENERATED_PRIMORDIAL_SETTINGS_SER = "GeneratedPrimordialSettings.ser";
    private static final String GENERATED_THIN_SETTINGS_SER = "GeneratedThinSettings.ser";
    private static final String GENERATED_SETTINGS_SER = "GeneratedSettings.ser"; // Only read on restore, before GENERATED_SETTINGS_SER2; settings are persisted to GENERATED_SETTINGS_SER2
    /**
     * The only file persistSettings writes for the general cache. restoreSettings reads it after
     * the legacy file, so for equal instance IDs its entries replace the legacy ones.
     */
    private static final String GENERATED_SETTINGS_SER2 = "GeneratedSettings2.ser";

    /** The map used to validate CIMProperties. */
    private final static HashMap<String, CIMDataType> map = new HashMap<String, CIMDataType>(21);
    /**
     * Each cache maps a device serial number to a table keyed by full instance ID. Hashtable locks
     * each single call but not a sequence of calls such as get-then-put.
     */
    private static final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> mImportedPrimordialSettings = new Hashtable<String, Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /** logger */
    private static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    /**
     * Holds primordial settings that are not imported; lookups send IDs containing
     * "ImportedPrimordial" to the cache above instead.
     */
    private static final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> mPrimordialSettings = new Hashtable<String, Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /** sequence number generator */
    private static AtomicLong mSeqNumberGenerator = new AtomicLong(0);
    /** Global cache of GeneratedStorageSettings for Thin pools */
    private static final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> mThinSettings = new Hashtable<String, Hashtable<String, GeneratedStorageSettingsIMPL>>();
    /** Global cache of GeneratedStorageSettings */
    private static final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> mSettings = new Hashtable<String, Hashtable<String, GeneratedStorageSettingsIMPL>>();

    /**
     * The .ser files hold serialized instances of this class. A changed value makes the existing
     * files fail with InvalidClassException, an IOException, which restoreSetting only logs, so
     * the stored settings would be lost.
     */
    private static final long serialVersionUID = 1L;

    /** flag to avoid multiple restores of the settings */
    private static Boolean settingsRestored = Boolean.FALSE;

    /**
     * The changeable type can be: 1: Changeable - transient 2: Changeable -
     * permanent 3: Changeable - Changes Applied 4: Not Changeable
     */
    protected UnsignedInteger16 mChangeableType;
    /**
     * The maximum length of the extent stripe length (## disks), that is stripe
     * length of one extent.
     */
    protected UnsignedInteger16 mExtentStripLengthMax;

    /**
     * The minimum length of the extent stripe length (## disks), that is stripe
     * length of one extent.
     */
    protected UnsignedInteger16 mExtentStripLengthMin;

    /**
     * Create a GeneratedStorageSetting for the passed in capabilities instance
     * ID.
     *
     * @param pCapObj
     * @param goal - The goal number of disks to base the stripe count upon
     * (used for maximum only)
     * @return the generated setting
     * @throws WBEMException
     */
    public static final GeneratedStorageSettingsIMPL createSetting(
            final CIMObjectPath pCapObj, final int goal) throws WBEMException {
        // Stays null only until a branch below assigns it. Every failure path throws, so a normal
        // return always carries a setting.
        GeneratedStorageSettingsIMPL ret = null;

        // A substring test, so any class name containing "StorageCapabilities" passes, including
        // the thin-pool variant tested further down.
        if (pCapObj.getObjectName().contains("StorageCapabilities")) {
            CIMProperty<?> instIDProp = pCapObj.getKey("InstanceID");
            if (instIDProp != null) {
                String instID = (String) instIDProp.getValue();

                if (instID != null) {
                    StorageCapabilitiesIMPL cap = null;
                    // The serial number taken from the instance ID chooses the device whose RMI
                    // object and system name are used for the lookup.
                    String serialNum = ProviderLibs.getSerialFromString(instID);
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);

                    // Branch order matters. An ID ending in "Primordial" goes to the primordial
                    // caps even if the class name also names a thin pool. Only otherwise does the
                    // class name pick thin pool versus RAID or block capabilities.
                    if (instID.endsWith("Primordial")) {
                        // It is for primordial storage capabilities
                        String sysName = null;
                        try {
                            sysName = device.getStorageSystemName();
                        } catch (WBEMException we) {
                            // A WBEMException from the device is rethrown unchanged. Any other
                            // failure is wrapped as CIM_ERR_FAILED with the original kept as
                            // cause.
                            throw we;
                        } catch (Exception e) {
                            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
                        }

                        // It is for the Primordial group
                        if (instID.contains("Imported")) {
                            cap = StorageCapabilitiesIMPL.getImportedPrimordialCaps(sysName);
                        } else {
                            cap = StorageCapabilitiesIMPL.getPrimordialCaps(sysName);
                        }

                        // Reads the same InstanceID key as above, so settingName equals instID.
                        // The check confirms that the caps found by system name carry exactly this
                        // ID; an ID naming a different system fails here.
                        CIMProperty<?> instIDKey = pCapObj.getKey("InstanceID");
                        if (instIDKey != null) {
                            String settingName = (String) instIDKey.getValue();
                            // check if the instanceID property of the passed in objectpath matches the one for capabilities
                            if (!cap.getInstanceID().equals(settingName)) {
                                throw new WBEMException(
                                        WBEMException.CIM_ERR_FAILED,
                                        "The passed in objectpaths InstanceID ("
                                        + settingName + ") does not"
                                        + " match the InstanceID ("
                                        + cap.getInstanceID()
                                        + ") of the stored capabilities");
                            }
                        }
                    } else if (pCapObj.getObjectName().contains("ThinProvisioningPool")) {
                        // Thin Pool - get the PoolID
                        String strThinPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        // The trailing part of instID after the ID separator is parsed as the pool
                        // number. Non-numeric text throws NumberFormatException, which is
                        // unchecked and not a WBEMException.
                        cap = StorageCapabilitiesIMPL.findThinPoolCapability(Short.parseShort(strThinPoolID), device.getRMIObject());
                    } else {
                        // It is for RAID or block storage
                        Integer[] array = ProviderLibs.getInstanceIDInts(instID);
                        // The first two integers of the ID are passed in the same positions that
                        // checkGeneratedSettings uses for mChassis and mArrayGroup.
                        cap = StorageCapabilitiesIMPL.findCapabilities(array[0],
                                array[1], device.getRMIObject());
                    }

                    if (cap != null) {
                        // Settings can only be generated from open-volume capabilities; anything
                        // else is rejected as an invalid parameter.
                        if (cap.isOpenVolume()) {
                            ret = createSetting(cap, goal);
                        } else {
                            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                                    "The passed in objectpath (" + pCapObj
                                    + ") is for a non-open volume");
                        }
                    } else {
                        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                                "The passed in objectpath (" + pCapObj
                                + ") does not match an existing capabilities");
                    }
                } else {
                    throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                            "InstanceID for objectpath (" + pCapObj
                            + ") is NULL");
                }
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                        "InstanceID for objectpath (" + pCapObj
                        + ") doesn't exist");
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                    "The passed in objectpath (" + pCapObj
                    + ") is not a StorageCapabilities");
        }

        return ret;
    }

    /**
     * Create a Generated Storage Setting.
     *
     * @param cap - The capabilities to base this storage setting on
     * @param goal - A goal (used to base the maximum Stripe Count)
     * @return the generated setting, or null if cap is null
     * @throws WBEMException
     */
    private final static GeneratedStorageSettingsIMPL createSetting(
            final StorageCapabilitiesIMPL cap, final int goal) throws WBEMException {
        // Returns null only for a null cap. The public overload never passes one, because it
        // throws first.
        GeneratedStorageSettingsIMPL ret = null;

        if (cap != null) {
            // The constructor copies the capability fields and sets defaults. addGeneratedSettings
            // then assigns the sequence number, which the instance ID depends on, and registers
            // the setting.
            ret = new GeneratedStorageSettingsIMPL(cap);
            ret.addGeneratedSettings();
        }

        return ret;
    }

    /**
     * Each getter restores first. It returns the live values view of that device's table, so later
     * cache changes show through, or an empty collection for an unknown serial.
     */
    public static Iterable<GeneratedStorageSettingsIMPL> getGeneratedImportedPrimordialStorageSettings(String serialNumber) {
        restoreSettings();
        Map<String, GeneratedStorageSettingsIMPL> settings = mImportedPrimordialSettings.get(serialNumber);
        if (null == settings) {
            settings = Collections.emptyMap();
        }
        return settings.values();
    }

    /**
     * Holds only non-imported primordial settings. Imported ones are read through
     * getGeneratedImportedPrimordialStorageSettings.
     */
    public static Collection<GeneratedStorageSettingsIMPL> getGeneratedPrimordialStorageSettings(String serialNumber) {
        restoreSettings();
        Map<String, GeneratedStorageSettingsIMPL> settings = mPrimordialSettings.get(serialNumber);
        if (null == settings) {
            settings = Collections.emptyMap();
        }
        return settings.values();
    }

    public static Collection<GeneratedStorageSettingsIMPL> getGeneratedStorageSettings(String serialNumber) {
        restoreSettings();
        Map<String, GeneratedStorageSettingsIMPL> settings = mSettings.get(serialNumber);
        if (null == settings) {
            settings = Collections.emptyMap();
        }
        return settings.values();
    }

    /**
     * Thin-pool settings, filed under the serial taken from each setting, as modifyOrCreateSetting
     * does.
     */
    public static Iterable<GeneratedStorageSettingsIMPL> getGeneratedThinStorageSettings(String serialNumber) {
        restoreSettings();
        Map<String, GeneratedStorageSettingsIMPL> settings = mThinSettings.get(serialNumber);
        if (null == settings) {
            settings = Collections.emptyMap();
        }
        return settings.values();
    }

    /**
     * Returns null for a null ID, an ID with no derivable serial, a serial with no table, or an
     * unknown ID.
     */
    public final static GeneratedStorageSettingsIMPL lookUpSetting(
            final String instID) {
        restoreSettings();
        GeneratedStorageSettingsIMPL ret = null;

        if (instID != null) {
            String serial = ProviderLibs.getSerialFromString(instID, ".", 2);
            if (null != serial) {
                Map<String, GeneratedStorageSettingsIMPL> theMap;
                // "ImportedPrimordial" must be tested before "Primordial" because it contains it.
                // Otherwise imported settings would be looked up in the wrong cache.
                if (instID.contains("ImportedPrimordial")) {
                    theMap = mImportedPrimordialSettings.get(serial);
                } else if (instID.contains("Primordial")) {
                    theMap = mPrimordialSettings.get(serial);
                } else if (instID.contains("ThinProvisioningPool")) {
                    theMap = mThinSettings.get(serial);
                } else {
                    theMap = mSettings.get(serial);
                }
                if (null != theMap) {
                    ret = theMap.get(instID);
                }
            } else {
                // No table is consulted when no serial can be taken from the ID; the warning is
                // logged and null is returned.
                mLogger.log(Level.WARNING, "Not managing requested device: {0}", instID);
            }
        }

        return ret;
    }

    /**
     * Rewrites one cache file from scratch as a bare run of serialized objects with no count or
     * header. restoreSetting reads the file until end-of-file.
     */
    private static void persistSetting(final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> deviceMap, final String fileName) {
        // Write out the changeable = permanent to disk for future reference
        if (!deviceMap.isEmpty()) {
            String dirName = ProviderConstants.getDatDirectory();
            String importedSettings = dirName + fileName;

            try (FileOutputStream fos = new FileOutputStream(importedSettings);
                    ObjectOutputStream out = new ObjectOutputStream(fos)) {
                Set<String> serials = deviceMap.keySet();
                for (String serial : serials) {
                    Hashtable<String, GeneratedStorageSettingsIMPL> t = deviceMap.get(serial);
                    if (null != t) {
                        // Serials with no current device mapping are skipped, so their settings
                        // drop out of the file on this rewrite.
                        if (null != RMIObjectMapping.getRMIObjectMapping(serial)) {
                            Iterator<GeneratedStorageSettingsIMPL> dev = t.values().iterator();
                            while (dev.hasNext()) {
                                GeneratedStorageSettingsIMPL setting = dev.next();

                                // Only write out changeable = permanent
                                if (setting.mChangeableType.intValue() == 2) {
                                    out.writeObject(setting);
                                }
                            }
                        }
                    }
                }

            } catch (IOException ex) {
                // Log an error and continue
                mLogger.log(Level.SEVERE, "Error trying to persist " + fileName,
                        ex);
            }
        }
    }

    // Persist Generated Settings to disk
    private static void persistSettings() {
        // Builds one task per cache. Each task rewrites its own file, and the general cache always
        // goes to GENERATED_SETTINGS_SER2, never the legacy file.
        Task getImportedSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mImportedPrimordialSettings, GENERATED_IMPORTED_SETTINGS_SER);
            }
        };
        Task getPrimordialSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mPrimordialSettings, GENERATED_PRIMORDIAL_SETTINGS_SER);
            }
        };
        Task getThinSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mThinSettings, GENERATED_THIN_SETTINGS_SER);
            }
        };
        Task getSettings = new Task() {
            @Override
            public void doTask() {
                persistSetting(mSettings, GENERATED_SETTINGS_SER2);
            }
        };

        // All four files are rewritten on every call, even when only one cache changed; execution
        // is left to ProcessTask.
        ProcessTask.addTask(getImportedSettings);
        ProcessTask.addTask(getPrimordialSettings);
        ProcessTask.addTask(getThinSettings);
        ProcessTask.addTask(getSettings);
    }

    /**
     * Removal routes by the same substring rules as lookUpSetting and returns the removed setting,
     * or null if none matched.
     */
    public static GeneratedStorageSettingsIMPL removeGenSettings(final String instID) {
        GeneratedStorageSettingsIMPL ret = null;

        if (instID != null) {
            String serial = ProviderLibs.getSerialFromString(instID, ".", 2);
            if (null != serial) {
                Map<String, GeneratedStorageSettingsIMPL> theMap;
                if (instID.contains("ImportedPrimordial")) {
                    theMap = mImportedPrimordialSettings.get(serial);
                } else if (instID.contains("Primordial")) {
                    theMap = mPrimordialSettings.get(serial);
                } else if (instID.contains("ThinProvisioningPool")) {
                    theMap = mThinSettings.get(serial);
                } else {
                    theMap = mSettings.get(serial);
                }
                if (null != theMap) {
                    ret = theMap.remove(instID);
                }
            }

            // Runs for any non-null ID, even when the serial could not be derived or nothing was
            // removed.
            persistSettings();
        }

        return (ret);
    }

    /**
     * Merges one file into deviceMap and raises the sequence generator above every restored
     * sequence number.
     */
    private static void restoreSetting(final Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> deviceMap, final String fileName) {
        String dirName = ProviderConstants.getDatDirectory();
        String settingsFile = dirName + fileName;
        File test = new File(settingsFile);

        // A missing file is normal, for example on first start, and is only logged at finest
        // level.
        if (test.exists()) {
            // An IOException other than end-of-file, from opening or from readObject, lands in the
            // outer catch. That skips the generator update while keeping entries already added.
            try (FileInputStream fin = new FileInputStream(test);
                    ObjectInputStream in = new ObjectInputStream(fin)) {
                int count = 0;
                GeneratedStorageSettingsIMPL value;
                long seqNumber = 0;

                try {
                    // The file has no record count, so reading stops only when readObject reaches
                    // end-of-stream and throws EOFException.
                    for (;;) // EOFException ends the loop
                    {
                        value = (GeneratedStorageSettingsIMPL) in.readObject();
                        String instID = value.getInstanceID();
                        String serial = value.getSerialNumber();
                        if (null != serial) {
                            // Settings for devices not currently mapped are not loaded; the next
                            // persist then leaves them out of the file as well.
                            if (null != RMIObjectMapping.getRMIObjectMapping(serial)) {
                                Hashtable<String, GeneratedStorageSettingsIMPL> settings = deviceMap.get(serial);
                                if (null == settings) {
                                    settings = new Hashtable<String, GeneratedStorageSettingsIMPL>();
                                    deviceMap.put(serial, settings);
                                }

                                // A later object with the same instance ID, whether later in this
                                // file or in a file read later, replaces the earlier one.
                                settings.put(instID, value);
                                // Tracks the highest restored sequence number, so new settings
                                // cannot reuse an instance ID already on disk.
                                if (seqNumber < value.mSeqNumber) {
                                    seqNumber = value.mSeqNumber;
                                }

                                count++;
                            }
                        }
                    }
                } catch (EOFException eof) {
                    // we have reached the end of file
                    mLogger.finest("Read in " + count + " settings from " + settingsFile);
                } catch (ClassNotFoundException cnfe) {
                    // Reading stops at the first unknown class. Objects read before it stay
                    // loaded, and the generator is still raised past them.
                    mLogger.log(Level.SEVERE,
                            "Exception attempting to read serialized settings", cnfe);
                }

                // Make sure we have the correct seq number generator
                if (mSeqNumberGenerator.get() <= seqNumber) {
                    mSeqNumberGenerator.getAndSet(++seqNumber);
                }
            } catch (IOException ex) {
                // Log an error and continue
                mLogger.log(Level.SEVERE, "Error trying to restore " + fileName,
                        ex);
            }
        } else {
            mLogger.finest(settingsFile + " doesn't exist, no stored settings restored");
        }
    }

    // Restore Generated Settings from disk
    private static void restoreSettings() {
        // Double-checked so that later calls skip the lock once the flag is TRUE. The flag is
        // compared by identity with Boolean.FALSE and only ever holds the two Boolean constants.
        if (settingsRestored == Boolean.FALSE) {
            synchronized (GeneratedStorageSettingsIMPL.class) {
                if (settingsRestored == Boolean.FALSE) // double check before we do this in case multiple threads caused us to enter here
                {
                    // Each file feeds the cache it was written from. Each call also raises the
                    // shared sequence generator, so its final value covers all five files.
                    restoreSetting(mImportedPrimordialSettings, GENERATED_IMPORTED_SETTINGS_SER);
                    restoreSetting(mPrimordialSettings, GENERATED_PRIMORDIAL_SETTINGS_SER);
                    restoreSetting(mThinSettings, GENERATED_THIN_SETTINGS_SER);
                    // The legacy general file is read before its successor, so entries in
                    // GENERATED_SETTINGS_SER2 win for equal instance IDs.
                    restoreSetting(mSettings, GENERATED_SETTINGS_SER);
                    restoreSetting(mSettings, GENERATED_SETTINGS_SER2);
                }
                // Set after all restores even if some file failed and was only logged, so a failed
                // file is not retried in this process.
                settingsRestored = Boolean.TRUE;
            }
        }
    }

    /**
     * Filled only through setValue. checkGeneratedSettings rejects a setting if any of the three
     * is non-null.
     */
    protected UnsignedInteger64 mUserDataStrip = null;
    protected UnsignedInteger64 mUserDataStripMax = null;
    protected UnsignedInteger64 mUserDataStripMin = null;
    /**
     * The data organization (optional): 1 = Mainframe RC Data 2 = Open Systems
     * RCData
     */
    protected UnsignedInteger16 mDataOrganization = null;
    /**
     * checkGeneratedSettings rejects any non-null CUImage, SubsystemID or EmulatedDevice.
     */
    protected String mCUImage = null;
    protected String mSubsystemID = null;
    protected String mEmulatedDevice = null;
    /**
     * Set to UINT16_EIGHT for thin settings by the copy constructor. checkGeneratedSettings needs
     * 8 or 9 when mThin is true.
     */
    protected UnsignedInteger16 mThinProvisionedPoolType = null;
    /**
     * Set to UINT64_ZED for non-primordial settings. The check needs 0 for settings that are
     * neither primordial nor imported.
     */
    protected UnsignedInteger64 mThinProvisionedInitialReserve = null;
    /**
     * Stays -1 until addGeneratedSettings assigns it. It is part of the instance ID, and it is
     * serialized so restoreSetting can move the generator past it.
     */
    private long mSeqNumber = -1;

    // Sets the default changeable type and loads the property type map on first use
    private GeneratedStorageSettingsIMPL() {
        // Both constructors pass through here, so every constructed setting starts with the
        // UINT16_ONE changeable type.
        super();
        mChangeableType = ProviderConstants.UINT16_ONE;
        // The shared property-type map is filled on the first construction. setValue ignores every
        // property until some instance has been constructed.
        if (map.isEmpty()) {
            // Load up the map for validating CIMProperties
            map.put("Caption", CIMDataType.STRING_T);
            map.put("Description", CIMDataType.STRING_T);
            map.put("ElementName", CIMDataType.STRING_T);
            map.put("InstanceID", CIMDataType.STRING_T);
            map.put("CUImage", CIMDataType.STRING_T);
            map.put("SubsystemID", CIMDataType.STRING_T);
            map.put("EmulatedDevice", CIMDataType.STRING_T);
            map.put("ThinProvisionedPoolType", CIMDataType.UINT16_T);
            map.put("ThinProvisionedInitialReserve", CIMDataType.UINT64_T);

            map.put("ChangeableType", CIMDataType.UINT16_T);
            map.put("DataOrganization", CIMDataType.UINT16_T);
            map.put("DataRedundancyGoal", CIMDataType.UINT16_T);
            map.put("DataRedundancyMax", CIMDataType.UINT16_T);
            map.put("DataRedundancyMin", CIMDataType.UINT16_T);
            map.put("ExtentStripeLength", CIMDataType.UINT16_T);
            map.put("ExtentStripeLengthMax", CIMDataType.UINT16_T);
            map.put("ExtentStripeLengthMin", CIMDataType.UINT16_T);
            map.put("PackageRedundancyGoal", CIMDataType.UINT16_T);
            map.put("PackageRedundancyMax", CIMDataType.UINT16_T);
            map.put("PackageRedundancyMin", CIMDataType.UINT16_T);
            map.put("ParityLayout", CIMDataType.UINT16_T);
            map.put("DeltaReservationGoal", CIMDataType.UINT8_T);
            map.put("DeltaReservationMax", CIMDataType.UINT8_T);
            map.put("DeltaReservationMin", CIMDataType.UINT8_T);
            map.put("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T);
            map.put("UserDataStripeDepth", CIMDataType.UINT64_T);
            map.put("UserDataStripeDepthMax", CIMDataType.UINT64_T);
            map.put("UserDataStripeDepthMin", CIMDataType.UINT64_T);
        }
    }

    /**
     * Takes the capabilities fields and then sets the defaults that checkGeneratedSettings tests.
     * A null argument is rejected with CIM_ERR_FAILED.
     */
    protected GeneratedStorageSettingsIMPL(
            final StorageCapabilitiesIMPL pCapabilities) throws WBEMException {
        this();

        if (null != pCapabilities) {
            // copy over the settings from pCapabilities
            mArrayGroup = pCapabilities.getArrayGroup();
            mChassis = pCapabilities.getChassis();
            mDataRedun = pCapabilities.getDataRedun();
            mDataRedunMax = pCapabilities.getDataRedunMax();
            mDataRedunMin = pCapabilities.getDataRedunMin();
            // A missing stripe length becomes UINT16_FOUR. The fixed min of four and max of 16
            // below keep it within the range the check requires.
            mExtentStripLength = (null != pCapabilities.getExtentStripLength())
                    ? pCapabilities.getExtentStripLength()
                    : ProviderConstants.UINT16_FOUR;
            // min is 4
            mExtentStripLengthMin = ProviderConstants.UINT16_FOUR;
            // max is 16
            mExtentStripLengthMax = new UnsignedInteger16(16);
            mNoSinglePointOfFailure = pCapabilities.isNoSinglePointOfFailure();
            mParityLayout = pCapabilities.getParityLayout();
            mPkgRedun = pCapabilities.getPkgRedun();
            mPkgRedunMax = pCapabilities.getPkgRedunMax();
            mPkgRedunMin = pCapabilities.getPkgRedunMin();
            // These flags are read directly from the capabilities object. getInstanceID and the
            // cache routing depend on mThin, mPrimordial and mImported, so they must match the
            // source.
            mImported = pCapabilities.mImported;
            mPrimordial = pCapabilities.mPrimordial;
            mRaidLevel = pCapabilities.mRaidLevel;
            mSystemName = pCapabilities.mSystemName;
            mThin = pCapabilities.mThin;
            mOpenVolume = pCapabilities.mOpenVolume;
            mAOUPool = pCapabilities.mAOUPool;

            // Set the defaults
            mRaidLevel = null;
            if (mThin) {
                mThinProvisionedPoolType = ProviderConstants.UINT16_EIGHT;
            }
            // Only non-primordial settings get an initial reserve and data organization.
            // checkGeneratedSettings requires these values only for non-primordial settings.
            if (!mPrimordial) {
                mThinProvisionedInitialReserve = ProviderConstants.UINT64_ZED;
                mDataOrganization = ProviderConstants.UINT16_TWO;
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "invalid capbilities, can not generate settings!");
        }
    }

    /**
     * Assign a sequence number and register this setting.
     *
     * @throws WBEMException
     */
    private final void addGeneratedSettings() throws WBEMException {
        // Restoring before drawing a number ensures the generator has already been raised past
        // persisted sequence numbers. Without it, a new instance ID could repeat a stored one.
        restoreSettings();
        mSeqNumber = mSeqNumberGenerator.getAndIncrement();
        // Registers under the new instance ID and queues a rewrite of all cache files.
        modifyOrCreateSetting();
    }

    /**
     * Check the setting against the real capabilities of the storage array.
     *
     * @return false if the setting is found to be invalid
     * @throws WBEMException
     */
    public final boolean checkGeneratedSettings() throws WBEMException {
        // Re-fetches the capabilities this setting came from, using the same flags and positions
        // that built it. A capabilities mismatch throws. Otherwise the rules run in order, and the
        // first broken rule is logged and returns false.
        boolean valid = true;

        StorageCapabilitiesIMPL caps;
        try {

            RMIObjectMapping rmiObj = RMIObjectMapping.getRMIObjectMapping(getSerialNumber());
            // Mirrors createSetting's branches, except that mArrayGroup is reused here as the thin
            // pool number, cast to short.
            if (!mPrimordial) {
                if (mThin) {
                    caps = StorageCapabilitiesIMPL.findThinPoolCapability((short) mArrayGroup, rmiObj.getRMIObject());
                } else {
                    caps = StorageCapabilitiesIMPL.findCapabilities(mChassis, mArrayGroup, rmiObj.getRMIObject());
                }
            } else {
                if (mImported) {
                    caps = StorageCapabilitiesIMPL.getImportedPrimordialCaps(rmiObj.getStorageSystemName());
                } else {
                    caps = StorageCapabilitiesIMPL.getPrimordialCaps(rmiObj.getStorageSystemName());
                }
            }
        } catch (Throwable t) {
            // Any failure, including a missing device mapping, is reported as CIM_ERR_FAILED with
            // the cause attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find matching capabilities to check settings", null, t);
        }

        // The equality test comes from the capabilities class, so only the fields it compares must
        // still agree with the array.
        if (caps.equals(this)) {
            // ThinProvisionedPoolType must be 8 or 9 for thin pools
            if (mThin && (null == mThinProvisionedPoolType || (mThinProvisionedPoolType.intValue() != 8 && mThinProvisionedPoolType.intValue() != 9))) {
                valid = false;
                mLogger.log(Level.SEVERE, "ThinProvisionedPoolType must be 0, it is {0}", mThinProvisionedPoolType);
            } else // ThinProvisionedInitialReserve must be 0 for non-primordial, non-imported settings
            if (!mPrimordial && !mImported && (null == mThinProvisionedInitialReserve || mThinProvisionedInitialReserve.intValue() != 0)) {
                valid = false;
                mLogger.log(Level.SEVERE, "ThinProvisionedInitialReserve must be 0, it is {0}", mThinProvisionedInitialReserve);
            } else
            // CUImage must be null for open systems
            if (null != mCUImage) {
                valid = false;
                mLogger.log(Level.SEVERE, "CUImage must be null, it is {0}", mCUImage);
            } else // ChangeableType must be 1 or 2
            if (mChangeableType == null || !(mChangeableType.intValue() == 1 || mChangeableType.intValue() == 2)) {
                valid = false;
                mLogger.log(Level.SEVERE, "Changabletype must be 1 or 2, it is {0}", mChangeableType);
            } else // DataOrganization must be Open Systems for everything but primordial
            if (!mPrimordial && (null == mDataOrganization || mDataOrganization.intValue() != 2)) {
                valid = false;
                mLogger.log(Level.SEVERE, "DataOrganization must be 2, it is {0}", mDataOrganization);
            } else // EmulatedDevice must be null for Open Systems
            if (null != mEmulatedDevice) {
                valid = false;
                mLogger.log(Level.SEVERE, "EmulatedDevice must be null, it is {0}", mEmulatedDevice);
            } else // Check extent strip length is ok
            if (!mPrimordial) {
                // If ExtentStripLength is null, the min/max must be null as well
                if (null == mExtentStripLength && (null != mExtentStripLengthMin || null != mExtentStripLengthMax)) {
                    valid = false;
                    mLogger.log(Level.SEVERE, "ExtentStripeLengthMin/Max ({0}, {1}) must match capabilities {2}", new Object[]{mExtentStripLengthMin, mExtentStripLengthMax, mExtentStripLength});
                } else // min and max must both be set
                if (null == mExtentStripLengthMin || null == mExtentStripLengthMax) {
                    valid = false;
                    mLogger.log(Level.SEVERE, "ExtentStripeLengthMin/Max ({0}, {1}) must match capabilities {2}", new Object[]{mExtentStripLengthMin, mExtentStripLengthMax, mExtentStripLength});
                } else // ExtentStripLength must lie between min and max
                if (mExtentStripLengthMin.compareTo(mExtentStripLength) > 0 || mExtentStripLengthMax.compareTo(mExtentStripLength) < 0) {
                    // Example: min 4, max 16 and length 20 give max.compareTo(20) < 0, so the
                    // setting is invalid. A length of 8 passes.
                    valid = false;
                    mLogger.log(Level.SEVERE, "ExtentStripeLengthMin({0}) must be <= settings ExtentStripLength({2}), and ExtentStripeLengthMax({1}) must be >= settings ExtentStripLength({2}), ", new Object[]{mExtentStripLengthMin, mExtentStripLengthMax, mExtentStripLength});
                }
            }
            // The extent checks are outside the else-if chain above, so this re-test stops further
            // checks once any rule has failed.
            if (!valid) {
                // Don't do any more validation once failed
            } else // SubsystemID must be null
            if (null != mSubsystemID) {
                valid = false;
                mLogger.log(Level.SEVERE, "SubsystemID must be null, it is {0}", mSubsystemID);
            } else // UserDataStrip values must be null
            if (null != mUserDataStrip || null != mUserDataStripMin || null != mUserDataStripMax) {
                valid = false;
                mLogger.log(Level.SEVERE, "UserDataStrip ({0}), UserDataStripmin ({1}) and UserDataStripMax ({2}) must be null", new Object[]{null != mUserDataStrip, mUserDataStripMin, mUserDataStripMax});
            }
        } else {
            // A setting whose capabilities no longer match throws instead of returning false, so
            // callers must handle both outcomes.
            throw new WBEMException(this
                    + " did not match corresponding capabilities: " + caps);
        }
        return (valid);
    }

    /**
     * The clone is shallow; the copied instance vars are immutable values.
     */
    @Override
    public GeneratedStorageSettingsIMPL clone() {
        // Builds the copy through the copy constructor with this as the capabilities. That step
        // resets the stripe bounds, RAID level and thin defaults, and leaves CUImage, SubsystemID
        // and EmulatedDevice null.
        GeneratedStorageSettingsIMPL ret;

        try {
            ret = new GeneratedStorageSettingsIMPL(this);
        } catch (WBEMException e) {
            throw new RuntimeException(e);
        }

        // These fields are not set by the constructor and are copied here. The shared sequence
        // number gives the clone the same instance ID, so registering it replaces the original in
        // its cache.
        ret.mChangeableType = mChangeableType;
        ret.mSeqNumber = mSeqNumber;
        ret.mDeltaRes = mDeltaRes;
        ret.mDeltaResMax = mDeltaResMax;
        ret.mDeltaResMin = mDeltaResMin;
        ret.mUserDataStrip = mUserDataStrip;
        ret.mUserDataStripMin = mUserDataStripMin;
        ret.mUserDataStripMax = mUserDataStripMax;

        return (ret);
    }

    /**
     * Obtain the ChangeableType: 1 - Changeable - transient or 2 - Changeable -
     * permanent.
     *
     * @return the ChangeableType
     */
    public final UnsignedInteger16 getChangeableType() {
        return mChangeableType;
    }

    /**
     * Obtain the MaxExtentStripLength.
     *
     * @return The Maximum Extent Strip Length
     */
    public final UnsignedInteger16 getExtentStripLengthMax() {
        return (mExtentStripLengthMax);
    }

    /**
     * Obtain the MinExtentStripLength.
     *
     * @return The Minimum Extent Strip Length
     */
    public final UnsignedInteger16 getExtentStripLengthMin() {
        return (mExtentStripLengthMin);
    }

    /**
     * Obtain CUImage.
     *
     * @return the CUImage.
     */
    public String getGenCUImage() {
        return mCUImage;
    }

    /**
     * Obtain the DataOrganization.
     *
     * @return the DataOrganization
     */
    public UnsignedInteger16 getGenDataOrganization() {
        return mDataOrganization;
    }

    /**
     * Obtain the Delta Reservation.
     *
     * @return the delta reservation value
     */
    public UnsignedInteger8 getGenDeltaReservation() {
        // The stored 16-bit value is narrowed to an 8-bit CIM value. UnsignedInteger8 rejects
        // values outside 0 to 255 with an exception.
        return new UnsignedInteger8(mDeltaRes.shortValue());
    }

    /**
     * Obtain the Delta Reservation Max.
     *
     * @return the delta reservation max value
     */
    public UnsignedInteger8 getGenDeltaReservationMax() {
        return new UnsignedInteger8(mDeltaResMax.shortValue());
    }

    /**
     * Obtain the Delta Reservation Min.
     *
     * @return the delta reservation min value
     */
    public UnsignedInteger8 getGenDeltaReservationMin() {
        return new UnsignedInteger8(mDeltaResMin.shortValue());
    }

    /**
     * Obtain the EmulatedDevice.
     *
     * @return the EmulatedDevice.
     */
    public String getGenEmulatedDevice() {
        return mEmulatedDevice;
    }

    /**
     * Obtain SubsystemID.
     *
     * @return the SubsystemID.
     */
    public String getGenSubsystemID() {
        return mSubsystemID;
    }

    /**
     * Obtain the mThinProvisionedInitialReserved attached to this class.
     *
     * @return The mThinProvisionedInitialReserved
     */
    public UnsignedInteger64 getGenThinProvisionedInitialReserved() {
        return mThinProvisionedInitialReserve;
    }

    /**
     * Obtain the mThinProvisionedPoolType attached to this class.
     *
     * @return The mThinProvisionedPoolType
     */
    public UnsignedInteger16 getGenThinProvisionedPoolType() {
        return mThinProvisionedPoolType;
    }

    @Override
    public String getInstanceID() {
        // Builds "<class>.<system>.<seq>" followed by either ".<chassis>.<group>" (or ".<group>"
        // for thin), or ".Primordial" / ".ImportedPrimordial". Example: thin, system SYS1, seq 5,
        // group 12 gives "GeneratedThinProvisioningPoolSetting.SYS1.5.12".
        String className;
        // skip over HITACHI_
        final int index = "HITACHI_".length();
        if (mThin) {
            // index is the length of the fixed prefix, so substring keeps only the text after it.
            className = "HITACHI_GeneratedThinProvisioningPoolSetting".substring(index);
        } else {
            className = "HITACHI_GeneratedStorageSetting".substring(index);
        }
        StringBuffer ret = new StringBuffer(className);

        ret.append(".");
        ret.append(mSystemName);
        ret.append(".");
        ret.append(mSeqNumber);

        // Thin IDs contain "ThinProvisioningPool" and primordial IDs end with Primordial.
        // lookUpSetting and removeGenSettings route on these substrings.
        if (!mPrimordial) {
            // Add the chassis number unless this is THIN storage pool
            if (!mThin) {
                ret.append(".");
                ret.append(mChassis);
            }

            ret.append(".");
            ret.append(mArrayGroup);
        } else {
            ret.append(".");
            if (mImported) {
                ret.append("Imported");
            }
            ret.append("Primordial");
        }

        return (ret.toString());
    }

    /**
     * Get the sequence number that was used for generating the InstanceID.
     *
     * @see getInstanceID
     * @return The sequence number.
     */
    public final long getSeqNumber() {
        return (mSeqNumber);
    }

    /**
     * Obtain UserDataStrip.
     *
     * @return the UserDataStrip.
     */
    public final UnsignedInteger64 getUserDataStrip() {
        return mUserDataStrip;
    }

    /**
     * Obtain UserDataStripMax.
     *
     * @return the UserDataStripMax.
     */
    public UnsignedInteger64 getUserDataStripMax() {
        return mUserDataStripMax;
    }

    /**
     * Obtain UserDataStripMin.
     *
     * @return the UserDataStripMin.
     */
    public UnsignedInteger64 getUserDataStripMin() {
        return mUserDataStripMin;
    }

    /**
     * Adds or replaces this setting in its cache and then queues persistence. Nothing happens if
     * the serial is null or the device is not mapped.
     */
    public void modifyOrCreateSetting() {
        String instID = getInstanceID();
        String serial = getSerialNumber();
        if (null != serial) {
            if (null != RMIObjectMapping.getRMIObjectMapping(serial)) {
                Map<String, Hashtable<String, GeneratedStorageSettingsIMPL>> devices;
                Hashtable<String, GeneratedStorageSettingsIMPL> theMap;
                // Routes like lookUpSetting, but uses the mPrimordial and mThin flags after the
                // imported-primordial ID test, in the same precedence order.
                if (instID.contains("ImportedPrimordial")) {
                    devices = mImportedPrimordialSettings;
                    theMap = mImportedPrimordialSettings.get(serial);
                } else if (mPrimordial) {
                    devices = mPrimordialSettings;
                    theMap = mPrimordialSettings.get(serial);
                } else if (mThin) {
                    devices = mThinSettings;
                    theMap = mThinSettings.get(serial);
                } else {
                    devices = mSettings;
                    theMap = mSettings.get(serial);
                }

                // The first setting for a device creates that device's table.
                if (null == theMap) {
                    theMap = new Hashtable<String, GeneratedStorageSettingsIMPL>();
                    devices.put(serial, theMap);
                }
                // An existing entry with the same instance ID, such as the one a clone shares, is
                // replaced.
                theMap.put(instID, this);

                persistSettings();
            }
        }
    }

    /**
     * Sets the value for a single field based upon the property passed in.
     *
     * @param cpProperty
     */
    public void setValue(final CIMProperty<?> cpProperty) {
        // Changes one field in memory only. A caller must call modifyOrCreateSetting to
        // re-register and persist the change.
        if (cpProperty != null) {
            String propName = cpProperty.getName();
            // The lookup is case-sensitive, so only exact property names get past it even though
            // the branches below ignore case.
            CIMDataType dtPropType = map.get(propName);

            if (dtPropType != null) {
                // A type mismatch is only logged. The cast below then throws ClassCastException if
                // the value's class differs.
                if (cpProperty.getDataType() != dtPropType) {
                    mLogger.warning("The '" + propName
                            + "' contains a "
                            + cpProperty.getDataType().toString()
                            + " type but should contain a "
                            + dtPropType.toString());
                }

                Object value = cpProperty.getValue();

                if (propName.equalsIgnoreCase("NoSinglePointOfFailure")) {
                    mNoSinglePointOfFailure = (Boolean) value;
                } else if (propName.equalsIgnoreCase("UserDataStripeDepth")) {
                    mUserDataStrip = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("UserDataStripeDepthMin")) {
                    mUserDataStripMin = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("UserDataStripeDepthMax")) {
                    mUserDataStripMax = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyMax")) {
                    mDataRedunMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyMin")) {
                    mDataRedunMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DataRedundancyGoal")) {
                    mDataRedun = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyMax")) {
                    mPkgRedunMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyGoal")) {
                    mPkgRedun = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("PackageRedundancyMin")) {
                    mPkgRedunMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ChangeableType")) {
                    mChangeableType = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLength")) {
                    mExtentStripLength = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLengthMin")) {
                    mExtentStripLengthMin = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ExtentStripeLengthMax")) {
                    mExtentStripLengthMax = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ParityLayout")) {
                    mParityLayout = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("DeltaReservationMin")) {
                    // The three DeltaReservation properties arrive as 8-bit values but are stored
                    // widened to 16 bits; the getters narrow them back.
                    mDeltaResMin = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DeltaReservationMax")) {
                    mDeltaResMax = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DeltaReservationGoal")) {
                    mDeltaRes = new UnsignedInteger16(((UnsignedInteger8) value).intValue());
                } else if (propName.equalsIgnoreCase("DataOrganization")) {
                    mDataOrganization = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("CUImage")) {
                    mCUImage = (String) value;
                } else if (propName.equalsIgnoreCase("SubsystemID")) {
                    mSubsystemID = (String) value;
                } else if (propName.equalsIgnoreCase("EmulatedDevice")) {
                    mEmulatedDevice = (String) value;
                } else if (propName.equalsIgnoreCase("ThinProvisionedPoolType")) {
                    mThinProvisionedPoolType = (UnsignedInteger16) value;
                } else if (propName.equalsIgnoreCase("ThinProvisionedInitialReserve")) {
                    mThinProvisionedInitialReserve = (UnsignedInteger64) value;
                } else if (propName.equalsIgnoreCase("InstanceID")) {
                    // InstanceID, Caption, Description and ElementName are accepted but change
                    // nothing, because the ID is derived from other fields.
                    mLogger.finer("Can not change InstanceID, ignoring.");
                } else if (propName.equalsIgnoreCase("Caption")) {
                    mLogger.finer("Don't know how to change Caption");
                } else if (propName.equalsIgnoreCase("Description")) {
                    mLogger.finer("Don't know how to change Description");
                } else if (propName.equalsIgnoreCase("ElementName")) {
                    mLogger.finer("Don't know how to change ElementName");
                }
            } else {
                // A property missing from the type map, or any property before the map is filled,
                // is logged and skipped.
                mLogger.finer("Generated Settings doesn't know the property: " + propName);
            }
        } else {
            mLogger.finer("GeneratedStorageSettings: Property is null");
        }
    }//end - setValue()

}//end - class GeneratedStorageSettingsIMPL
