/*
 * Resolves an SN setting by looking first at the system properties and then, when the key is
 * absent there, at env/SN2_Startup.properties under the data directory. The public getters, and
 * SJcProductUty in the same package, all go through getValue.
 */
package lanvivan.sn2.com.utility;

import java.io.IOException;
import java.util.Properties;

/**
 * Settings of the SN environment: a system property (the environment files that
 * SJbaseSystemPropertiesManager loads, or -D), else the DKC's startup file
 * env/SN2_Startup.properties in the data directory (SN_DataPath).
 */
public class SJcEnvUty
{
	/**
	 * Returns the value of a setting, or an empty string when it is not set.
	 */
	static String getValue(String key)
	{
		// A system property takes precedence over the file, even when its value is an empty
		// string.
		String value = System.getProperty(key);
		if ( value == null )
		{
			try
			{
				// The startup file is read again on every call that misses the system properties;
				// nothing is cached between calls.
				value = SJcFileUty.loadProperties("env", "SN2_Startup.properties").getProperty(key, "");
			}
			catch (IOException e)
			{
				// A missing or unreadable startup file gives the same empty result as a key that
				// is not set, so callers cannot tell these cases apart.
				value = "";
			}
		}
		return value;
	}

	/**
	 * Returns the user name under which the SN tools manage the storage system (MANAGE_USER_NAME).
	 */
	public static String getManageUserName()
	{
		return getValue("MANAGE_USER_NAME");
	}

	/**
	 * Returns the password of that user (MANAGE_PASSWORD).
	 */
	public static String getManagePassword()
	{
		return getValue("MANAGE_PASSWORD");
	}

	/**
	 * Returns the name of the DKC's root folder (DKC_ROOT_NAME).
	 */
	public static String getDkcRootName()
	{
		return getValue("DKC_ROOT_NAME");
	}
}
