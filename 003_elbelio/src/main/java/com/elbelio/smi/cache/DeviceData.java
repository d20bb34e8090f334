/*
 * Loads the settings needed to reach one storage array from a numbered properties file in the
 * provider's config directory, or from the j-san tool utilities for the embedded provider. Each
 * constructor funnels into one private constructor that reads the file and either requires
 * explicit connection entries or pulls them from the local tools, then reads the optional
 * snapshot, legacy-name and resource-group settings. The static setSystemProperties sets the
 * JVM-wide path properties the tool utilities rely on, so it runs before any of them is queried.
 * Instances compare by host name ignoring case, and equality and hashing use the same eight
 * connection and restriction fields.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderDataProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.sn2.com.utility.SJcEnvUty;
import lanvivan.sn2.com.utility.SJcProductUty;

public class DeviceData implements Comparable<DeviceData>
{
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /**
     * The %02d pads the file number to two digits, so file number 3 gives
     * "array-setting-03.properties" and 12 gives "array-setting-12.properties".
     */
    public static final String DEVICE_DATA_PROP_FILENAME = "array-setting-%02d.properties";

    private static String getFormattedFileName(int fileNumber)
    {
        return String.format(DEVICE_DATA_PROP_FILENAME, fileNumber);
    }

    /**
     * Sets a bunch of system properties for compatibility with j-san tools
     * 
     * All we have to work with is the install directory; the paths are derived from the part of it
     * in front of "SMI".
     * 
     * @param baseDir name of directory to derive the paths from
     */
    public static void setSystemProperties(String baseDir)
    {
        File f = new File(baseDir);
        if (f.exists())
        {
            String absolutePath = f.getAbsolutePath();
            // Nothing is set when baseDir does not exist; when it exists but has no "SMI" in its
            // absolute path, only a severe message is logged.
            int index = absolutePath.indexOf("SMI");
            if (index >= 0)
            {
                // The index - 1 also drops the character just before "SMI", normally the
                // separator. For "/opt/wk/SMI/conf", index is 8, so SMI becomes "/opt/wk", giving
                // base "/opt/wk/DKC200", data "/opt/wk/DKC200/san/SN2/SN2Files/" and log
                // ".../SN2Files/log/smi-s/".
                String SMI = absolutePath.substring(0, index - 1);
                StringBuilder basePath = new StringBuilder(SMI);
                basePath.append(File.separatorChar).append("DKC200");

                StringBuilder dataPath = new StringBuilder(basePath);
                dataPath.append(File.separatorChar).append("san").append(File.separatorChar).append("SN2").append(File.separatorChar).append("SN2Files")
                        .append(File.separatorChar);

                StringBuilder logPath = new StringBuilder(dataPath);
                logPath.append("log").append(File.separatorChar).append("smi-s").append(File.separatorChar);

                System.setProperty("SN_BasePath", basePath.toString());
                System.setProperty("SN_DataPath", dataPath.toString());
                System.setProperty("SN_LogPath", logPath.toString());

                // The install dir is cut to end just after the first "wk" in the prefix, so
                // "/opt/wk" yields "/opt/wk" and Cmn_BasePath becomes "/opt/wk/supervisor/".
                int index2 = SMI.indexOf("wk");
                StringBuilder installDir = new StringBuilder(SMI.substring(0, index2 + 2));
                installDir.append(File.separatorChar).append("supervisor").append(File.separatorChar);

                System.setProperty("Cmn_BasePath", installDir.toString());
            }
            else
            {
                mLogger.log(Level.SEVERE, "Unable to parse install dir from {0}", absolutePath);
            }
        }
    }

    private String server;

    private String user;

    private String pwd;

    private String poolRestriction;

    private String volumeRestriction;

    private boolean useLegacyVol;

    private String dkcRoot;

    private String serialNumber;

    private String usableRSGs;

    private int sjcModelType;

    /**
     * Takes the embedded path on file 01, so a missing file falls back to the tool utilities
     * instead of throwing FileNotFoundException.
     */
    public DeviceData() throws FileNotFoundException, WBEMException
    { // NOTE: throws FileNotFoundException
        this(getFormattedFileName(1), true);
    }

    /**
     * Non-embedded: the numbered file must exist and must hold IPAddress, UserID, Password and
     * SerialNumber.
     */
    public DeviceData(int fileNumber) throws WBEMException, FileNotFoundException
    {
        this(getFormattedFileName(fileNumber));
    }

    public DeviceData(String fileName) throws WBEMException, FileNotFoundException
    { // NOTE: throws FileNotFoundException
        this(fileName, false);
    }

    /**
     * fileName is appended directly to the config directory, so that directory string must already
     * end with a separator.
     */
    private DeviceData(String fileName, boolean isEmbedded) throws WBEMException, FileNotFoundException
    { // NOTE: throws FileNotFoundException
        Properties mProps = new Properties();
        StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory()).append(fileName);
        File udFile = new File(propFile.toString());
        mLogger.info("Reading data from " + propFile);
        // try-with-resources closes the stream before any catch runs, including when a required
        // entry is missing.
        try (FileInputStream in = new FileInputStream(udFile))
        {
            mProps.load(in);
            if (isEmbedded)
            {
                // Even on this path, the pool, volume, legacy-name and resource-group values below
                // are still read from the file, replacing the defaults that useJSanSN2Tools set.
                useJSanSN2Tools();
                // that call initializes everything
            }
            else
            {
                server = mProps.getProperty("IPAddress");
                if (null == server)
                    throw new WBEMException("Server entry must have value");

                user = mProps.getProperty("UserID");
                if (null == user)
                    throw new WBEMException("User entry must have a value");

                pwd = mProps.getProperty("Password");
                if (null == pwd)
                    throw new WBEMException("Password entry must have a value");

                serialNumber = mProps.getProperty("SerialNumber");
                if (null == serialNumber)
                    throw new WBEMException("SerialNumber entry must have a value");

                String tmpModel = mProps.getProperty("ModelID", null);
                // A ModelID that is not an integer raises NumberFormatException, which the
                // Throwable handler below wraps as CIM_ERR_FAILED.
                sjcModelType = null != tmpModel ? Integer.parseInt(tmpModel) : 8320; // default model when none is configured

                // A file-configured array has no DKC root name, so a fixed placeholder is stored.
                dkcRoot = "UNKNOWN";
            }

            // Both snapshot restrictions are optional and stay null when the key is absent.
            poolRestriction = mProps.getProperty("PoolIDForSnapshot", null);
            volumeRestriction = mProps.getProperty("VVolForSnapshot", null);

            String val = mProps.getProperty("ReportLegacyVolumeName", "false");
            // parseBoolean yields true only for "true" in any letter case; any other value, or an
            // absent key, gives false.
            useLegacyVol = Boolean.parseBoolean(val);
            usableRSGs = processResourceGroupRestriction(mProps);
        }
        catch (FileNotFoundException fne)
        {
            // if file is not-found, an embedded provider takes its values from the j-san tools
            if (isEmbedded)
            {
                // Only the tool values apply here, so the pool and volume restrictions stay null
                // and the legacy flag stays false; a WBEMException from this call leaves the
                // constructor directly, since the later catch clauses do not cover their sibling's
                // body.
                useJSanSN2Tools();
            }
            else
            {
                // Rethrown unwrapped so callers of the public constructors can tell a missing file
                // apart from bad content.
                throw fne; // NOTE: throws FileNotFoundException
            }
        }
        catch (IOException ioe)
        { // some other error
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from " + fileName, null, ioe);
        }
        catch (Throwable t)
        {
            // Walks the cause chain up to the first WBEMException or the deepest cause. A missing
            // Password throws a WBEMException that lands here and stops the loop at once, so it
            // becomes the cause of the CIM_ERR_FAILED exception.
            Throwable cause = t;
            while (!(cause instanceof WBEMException) && null != cause.getCause())
            {
                cause = cause.getCause();
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected error initializing DeviceData.", null, cause);
        }
        finally
        {
            mLogger.info("Done reading data from " + propFile);
        }
    }

    @Override
    public int compareTo(DeviceData o)
    {
        // Orders by host name ignoring case, so "Array1" and "array1" compare as 0 even when
        // equals says the two differ.
        return getDeviceHostName().compareToIgnoreCase(o.getDeviceHostName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison keeps a subclass instance from ever equalling a DeviceData.
        if (getClass() != obj.getClass())
            return false;
        DeviceData other = (DeviceData) obj;
        // Model type and usable resource groups are not compared, so two devices differing only in
        // those are equal; hashCode below uses the same field set.
        if (dkcRoot == null)
        {
            if (other.dkcRoot != null)
                return false;
        }
        else if (!dkcRoot.equals(other.dkcRoot))
            return false;
        if (poolRestriction == null)
        {
            if (other.poolRestriction != null)
                return false;
        }
        else if (!poolRestriction.equals(other.poolRestriction))
            return false;
        if (pwd == null)
        {
            if (other.pwd != null)
                return false;
        }
        else if (!pwd.equals(other.pwd))
            return false;
        if (serialNumber == null)
        {
            if (other.serialNumber != null)
                return false;
        }
        else if (!serialNumber.equals(other.serialNumber))
            return false;
        if (server == null)
        {
            if (other.server != null)
                return false;
        }
        else if (!server.equals(other.server))
            return false;
        if (useLegacyVol != other.useLegacyVol)
            return false;
        if (user == null)
        {
            if (other.user != null)
                return false;
        }
        else if (!user.equals(other.user))
            return false;
        if (volumeRestriction == null)
        {
            if (other.volumeRestriction != null)
                return false;
        }
        else if (!volumeRestriction.equals(other.volumeRestriction))
            return false;
        return true;
    }

    public String getDeviceHostName()
    {
        return server;
    }

    protected String getDeviceUserPassword()
    {
        return pwd;
    }

    public String getDkcRoot()
    {
        return dkcRoot;
    }

    protected String getRestrictedPoolString()
    {
        return poolRestriction;
    }

    protected String getRestrictedVVolForSnapshot()
    {
        return volumeRestriction;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    protected int getSjcModelType()
    {
        return sjcModelType;
    }

    public final String getUsableRSGs()
    {
        return usableRSGs;
    }

    protected String getUser()
    {
        return user;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dkcRoot == null) ? 0 : dkcRoot.hashCode());
        result = prime * result + ((poolRestriction == null) ? 0 : poolRestriction.hashCode());
        result = prime * result + ((pwd == null) ? 0 : pwd.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        // 1231 and 1237 are the hash codes Boolean gives for true and false.
        result = prime * result + (useLegacyVol ? 1231 : 1237);
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + ((volumeRestriction == null) ? 0 : volumeRestriction.hashCode());
        return result;
    }

    protected boolean isUseLegacyVol()
    {
        return useLegacyVol;
    }

    private String processResourceGroupRestriction(Properties props) throws WBEMException
    {
        // set the resource group that we will be using

        // if the provider data has something, then just take that, otherwise look for the config file based value
        ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
        String usableRSGs = pdp.getResourceGroupRestriction();

        // The provider-wide restriction wins when it is non-empty; otherwise the file's
        // ResourceGroup is used. With props null, as on the tool path, the provider value is
        // returned even if empty or null.
        if (null != props && (null == usableRSGs || usableRSGs.isEmpty()))
        {
            usableRSGs = props.getProperty("ResourceGroup", null);
            // now will be null if there is no ResourceGroup property in the config file.
        }
        // note the value is not validated here.

        return usableRSGs;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceData [server=");
        builder.append(server);
        builder.append(", user=");
        builder.append(user);
        builder.append(", pwd=");
        // The password appears only when FINEST logging is on; usable resource groups and model
        // type are never printed.
        if (mLogger.isLoggable(Level.FINEST))
        {
            builder.append(pwd);
        }
        else
        {
            builder.append("*****");
        }
        builder.append(", poolRestriction=");
        builder.append(poolRestriction);
        builder.append(", volumeRestriction=");
        builder.append(volumeRestriction);
        builder.append(", useLegacyVol=");
        builder.append(useLegacyVol);
        builder.append(", dkcRoot=");
        builder.append(dkcRoot);
        builder.append(", serialNumber=");
        builder.append(serialNumber);
        builder.append("]");
        return builder.toString();
    }

    private void useJSanSN2Tools() throws WBEMException
    { // NOTE: throws WBEMException
        // Runs first because the SJcEnvUty and SJcProductUty calls below depend on these path
        // properties.
        setSystemProperties(ProviderConstants.getConfigDirectory()); // set properties needed by j-san tools that we will call in just a minute
        server = "127.0.0.1"; // embedded provider talks to the local host
        user = SJcEnvUty.getManageUserName();
        pwd = SJcEnvUty.getManagePassword();
        dkcRoot = SJcEnvUty.getDkcRootName();
        String model = SJcProductUty.getModel();
        // The tools report the model as a small number offset here into the same range as the file
        // default, so "20" becomes 8320; a non-numeric model throws NumberFormatException.
        sjcModelType = Integer.parseInt(model) + 8300;
        // "000123" becomes "123", while "000" becomes "0" because the lookahead keeps the final
        // character.
        serialNumber = SJcProductUty.getSerialNumber().replaceFirst("^0+(?!$)", ""); // remove leading zeroes (except if last char)
        // Passing null means only the provider-wide resource-group restriction is consulted.
        usableRSGs = processResourceGroupRestriction(null);
        poolRestriction = null;
        volumeRestriction = null;
        useLegacyVol = false;
    }
}
