/*
 * Loads a key=value configuration file from the provider's config directory into a shared
 * Properties table and serves typed settings from it, each with a built-in default. The file is
 * read once, on first use by any getter, and read again only after stop clears the cached
 * instance. At start the provider handle is saved, the file is loaded, and any configured cipher
 * suites are pushed to the CIMOM's settings instance through a method call. The cached instance,
 * the properties table and the handle are all static, so every caller shares them.
 */
package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Every static getter goes through getProviderProperties, so the first getter called triggers the
 * file read.
 */
public class ProviderProperties {

    /**
     * The variable <code>DeafultTime2WaitB4JobDelete</code> is the default number of minutes to wait after a job is
     * finished before the job is deleted.
     */
    private static final int DeafultTime2WaitB4JobDelete = 60;
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    /**
     * Static and replaced by each construction, so lookups see whatever table was loaded most
     * recently.
     */
    private static Properties mProps;
    /**
     * Set only by start; processSecurityData needs it, so until start runs it is null.
     */
    private static ProviderHandle wbemClient;
    //
    // Property names in provider.properties file
    //
    private static final String PROPS_HTTPENABLED = "HttpEnabled";
    private static final String PROPS_CACHECREATION = "CacheCreation";
    private static final String PROPS_LICENSECHECKINTERVAL = "LicenseCheckInterval";
    private static final String PROPS_VERSIONCHECKINTERVAL = "VersionCheckInterval";
    private static final String PROPS_MONITORINTERVAL = "MonitorInterval";
    private static final String PROPS_ERRORCHECKINTERVAL = "ErrorCheckInterval";
    private static final String PROPS_NUMMINUTES2WAITB4JOBDELETE = "MinutesBeforeJobDeleted";
    private static final String PROPS_OPERATIONMODE = "OperationMode";
    private static final String PROPS_LOCKRETRIES = "LockRetries";
    private static final String PROPS_LOCKWAITTIME = "LockWaitTime";
    private static final String CMN_METHODNAME = "SetEnabledCipherSuites";
    private static final String USERDEF_CIPHERS = "CipherSuites";
    private static final String PROPS_RMIPORT = "RMIPortNumber";
    private static final String CCN_SETTINGSCLZ = "HITACHI_CIMXMLSettingData";
    private static final String PROPS_CONCURRENT_AUTH = "ConcurrentAuthReq";
    /**
     * Used both as the OperationMode default and as the value isEmbedded compares against, so an
     * absent key means embedded.
     */
    private static final String OPERATIONMODE_DEFAULT = "embedded";
    // The singleton
    private static volatile com.elbelio.smi.common.ProviderProperties singleton;

    /**
     * Whether the cache should be created.
     *
     * @return The cacheCreation value
     * @exception javax.wbem.WBEMException If can't access the property file
     */
    public static boolean getCacheCreation()
            throws WBEMException {
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" gives false; a
        // load failure is not caught here and reaches the caller.
        String val = getProviderProperties().getProperty(PROPS_CACHECREATION, "false");
        return Boolean.parseBoolean(val);
    }

    /**
     * Number of concurrent authentication requests allowed, default 4.
     */
    public static int getConcurrentAuthRequests() {
        int concurrentAuthAllowed;

        String val;
        try {
            // A load failure falls back to the same default the lookup would give.
            val = getProviderProperties().getProperty(PROPS_CONCURRENT_AUTH, "4");
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Error getting ConcurrentAuthReq", e);
            val = "4";
        }

        try {
            // There is no range check, so 0 or a negative value is returned as written.
            concurrentAuthAllowed = Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            mLogger.log(Level.SEVERE, "Error getting ConcurrentAuthReq", nfe);
            concurrentAuthAllowed = 4;
        }

        return concurrentAuthAllowed;
    }

    public static int getErrorCheckIntervalSeconds() {
        int ErrorCheckInterval;
        try {
            // One catch covers both a load failure and a non-numeric value.
            String val = getProviderProperties().getProperty(PROPS_ERRORCHECKINTERVAL, "30");
            ErrorCheckInterval = Integer.parseInt(val);
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Error getting ErrorCheckInterval", e);
            ErrorCheckInterval = 30;
        }
        return ErrorCheckInterval;
    }

    /**
     * Get the number of minutes to wait after the job completes before deleting the job.
     *
     * @return minutes to wait, between 5 and 300
     */
    public static int getJobWaitB4Delete() {
        int numMinutes2WaitB4JobDelete;
        
        try {
            // The default goes through the same parse and range check as a configured value.
            String val = getProviderProperties().getProperty(PROPS_NUMMINUTES2WAITB4JOBDELETE, String.valueOf(DeafultTime2WaitB4JobDelete));
            numMinutes2WaitB4JobDelete = Integer.parseInt(val);
            // The bounds are inclusive: 5 and 300 are kept, while 4 or 301 log a warning and
            // become 60.
            if (numMinutes2WaitB4JobDelete < 5 || numMinutes2WaitB4JobDelete > 300) {
                mLogger.warning("Can not wait less then 5 minutes or "
                        + " more then 300 minutes for job completion, defaulting to " + DeafultTime2WaitB4JobDelete + " minutes");
                numMinutes2WaitB4JobDelete = DeafultTime2WaitB4JobDelete;
            }
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Error getting MinutesBeforeJobDeleted", e);
            numMinutes2WaitB4JobDelete = DeafultTime2WaitB4JobDelete;
        }

        return numMinutes2WaitB4JobDelete;
    }

    /**
     * Unlike most getters, the load happens outside the try, so a WBEMException from reading the
     * file propagates.
     */
    public static int getLicenseCheckIntervalSeconds()
            throws WBEMException {
        // default 30 minutes

        String val = getProviderProperties().getProperty(PROPS_LICENSECHECKINTERVAL, "1800");
        int LicenseCheckInterval;
        try {
            LicenseCheckInterval = Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            mLogger.log(Level.SEVERE, "Error getting LicenseCheckInterval", nfe);
            LicenseCheckInterval = 1800;
        }
        return LicenseCheckInterval;
    }

    /**
     * Number of retries when a lock can not be obtained. Retries default
     * to 3.
     */
    public static int getLockRetries() {
        int lockRetries;

        try {
            // Catching Throwable means even an Error raised while loading yields the default of 3.
            String val = getProviderProperties().getProperty(PROPS_LOCKRETRIES, "3");
            lockRetries = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting LockRetries", e);
            lockRetries = 3;
        }

        return lockRetries;
    }

    /**
     * Time to wait for a lock, default 60.
     */
    public static int getLockWaitTime() {
        int lockWaitTime;

        try {
            String val = getProviderProperties().getProperty(PROPS_LOCKWAITTIME, "60");
            lockWaitTime = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting LockWaitTime", e);
            lockWaitTime = 60;
        }

        return lockWaitTime;
    }

    public static int getMonitorIntervalSeconds() {
        int MonitorInterval;
        try {
            String val = getProviderProperties().getProperty(PROPS_MONITORINTERVAL, "300");
            MonitorInterval = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting MonitorInterval", e);
            MonitorInterval = 300;
        }
        return MonitorInterval;
    }

    /**
     * Singleton implementation of the classes functions
     *
     * @return The providerProperties value
     * @exception javax.wbem.WBEMException If the properties file can not be read
     */
    public final static com.elbelio.smi.common.ProviderProperties getProviderProperties()
            throws WBEMException {
        // Double-checked locking: the field is volatile, and the local copy avoids a second
        // volatile read on the common path.
        com.elbelio.smi.common.ProviderProperties t = singleton;
        if (null == t) {
            // This is the same class lock stop takes, so clearing and first creation cannot
            // interleave.
            synchronized (com.elbelio.smi.common.ProviderProperties.class) {
                t = singleton;
                if (null == t) {
                    // If the constructor throws, the field stays null and the next call tries to
                    // load again.
                    t = singleton = new com.elbelio.smi.common.ProviderProperties();
                }
            }
        }
        return t;
    }

    public static int getRMIPortNumber() {
        int ret;

        try {
            String val = getProviderProperties().getProperty(PROPS_RMIPORT, "1099");
            ret = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting RMIPortNumber", e);
            ret = 1099;
        }

        return ret;
    }

    public static int getVersionCheckIntervalSeconds() {
        int VersionCheckInterval;
        try {
            String val = getProviderProperties().getProperty(PROPS_VERSIONCHECKINTERVAL, "30");
            VersionCheckInterval = Integer.parseInt(val);
        } catch (Throwable e) {
            mLogger.log(Level.SEVERE, "Error getting VersionCheckInterval", e);
            VersionCheckInterval = 30;
        }
        return VersionCheckInterval;
    }

    public static boolean isEmbedded() {
        // The initial value is kept only when loading fails, and "true" does not match "embedded",
        // so a load failure makes this return false.
        String val = "true";
        try {
            val = getProviderProperties().getProperty(PROPS_OPERATIONMODE, OPERATIONMODE_DEFAULT);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Error getting OperationMode", e);
        }
        // Matching ignores case, so "Embedded" also counts.
        return OPERATIONMODE_DEFAULT.equalsIgnoreCase(val);
    }

    //
    // ACCESSOR METHODS FOR PROVIDER DATA
    //
    public static boolean isHttpEnabled()
            throws WBEMException {

        String val = getProviderProperties().getProperty(PROPS_HTTPENABLED, "false");
        return Boolean.parseBoolean(val);
    }

    public static boolean start(javax.wbem.provider.ProviderHandle hCimom) {
        boolean ret = false;
        try {
            // The handle is stored before the load so processSecurityData can use it.
            wbemClient = hCimom;

            // Read the properties and process them on start to make sure it's
            // all ok
            ProviderProperties pp = getProviderProperties();
            // processSecurityData catches everything itself, so a cipher problem still lets start
            // return true; only a failed load makes it false.
            pp.processSecurityData();

            ret = true;
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Unable to get provider.properties data", we);
        }

        return ret;
    }

    public static boolean stop() {
        synchronized (com.elbelio.smi.common.ProviderProperties.class) {
            // The next getter call rebuilds the instance from the file; mProps keeps its old
            // values until then, and wbemClient is not cleared.
            singleton = null;
        }
        return true;
    }

    /**
     * Constructor for the providerProperties object
     *
     * @exception javax.wbem.WBEMException If the properties file can not be read
     */
    private ProviderProperties()
            throws WBEMException {

        // The table is replaced before the existence check, so a missing file leaves it empty and
        // every getter returns its default.
        mProps = new Properties();

        // Now open and process the file
        StringBuilder propFile = new StringBuilder(com.elbelio.smi.common.ProviderConstants.getConfigDirectory());
        // The name is appended with no separator, so the config directory string must already end
        // with one.
        propFile.append("provider.properties");
        File f = new File(propFile.toString());
        // A missing file is not an error; the defaults apply.
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                mLogger.log(Level.INFO, "{0} loading data", propFile);
                // Properties.load reads key=value lines as ISO 8859-1.
                mProps.load(in);
            } catch (FileNotFoundException fnf) {
                // An open failure after the existence check is only logged, and construction
                // finishes with an empty table.
                mLogger.log(Level.WARNING, "provider.properties could not be found", fnf);
            } catch (IOException ioe) {
                // Any other read error aborts construction, so the singleton is not set.
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Error getting data from provider.properties", null, ioe);
            }
        } else {
            mLogger.log(Level.INFO, "{0} could not be found", propFile);
        }
    }

    private String[] getCiphers() {
        // Stays null when the key is absent, which processSecurityData takes to mean leave the
        // ciphers alone.
        String[] ret = null;
        String val = getProperty(USERDEF_CIPHERS, null);
        if (null != val) {
            // The split does not trim, so "A, B" gives "A" and " B"; trailing empty entries are
            // dropped by String.split.
            ret = val.split(",");
        }
        return ret;
    }

    public String getProperty(String propName)
            throws WBEMException {

        // Delegates with a null default, so a missing key returns null.
        return getProperty(propName, null);

    }

    /**
     * Looks up a property value.
     *
     * @param propName Name of the resource to obtain
     * @param defaultValue Default value of the resource if it doesn't exist
     * @return Value of the property
     */
    public String getProperty(String propName, String defaultValue) {

        // Reads the shared static table, whichever instance it is called on.
        return mProps.getProperty(propName, defaultValue);

    }

    /**
     * Applies the configured cipher suites to the CIMOM setting data.
     */
    private void processSecurityData() {

        // Any failure in here, including a lookup or cast failure, is logged and never reaches
        // start.
        try {
            // Get the Settings Object path from the enumeration
            CIMObjectPath settingDataOP = new CIMObjectPath(null, null /*host*/, null, ProviderLibs.getInteropNamespace(), CCN_SETTINGSCLZ, null);

            CIMObjectPath theSettingData = null;
            CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();
            ProviderLibs.enumerateCIMOMInstances(settingDataOP, iter, wbemClient);
            // Only the first instance returned is used.
            if (iter.hasNext()) {
                CIMInstance inst = iter.next();
                theSettingData = inst.getObjectPath();
            }

            //
            // Cipher suites configured in the provider properties file
            //
            String[] ciphers;
            ciphers = getCiphers();

            if (null != ciphers) {
                mLogger.log(Level.INFO, "Modifying ciphers to: {0}", Arrays.toString(ciphers));

                CIMArgument[] inArgs = new CIMArgument[1];
                // The single in-argument is named CipherSuites, the same name as the property key,
                // and is typed as a string array.
                inArgs[0] = new CIMArgument(USERDEF_CIPHERS, CIMDataType.STRING_ARRAY_T, (Object) (ciphers));

                Object methRet = wbemClient.invokeMethod(theSettingData, CMN_METHODNAME, inArgs, null);
                // The method's return value is read as an UnsignedInteger32; 0 means success, and
                // any other value is logged with its code.
                if (0 == ((UnsignedInteger32) methRet).intValue()) {
                    mLogger.info("InvokeMethod to modify ciphers succeeded");
                } else {
                    mLogger.log(Level.SEVERE, "Modifying ciphers failed with code {0}", methRet);
                }

            } else {
                // Reached when the file has no CipherSuites key.
                mLogger.log(Level.INFO, "Found {0}, no changes to ciphers ", "provider.properties");
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "An exception occurred while processing security data", t);
        }
    }
}
