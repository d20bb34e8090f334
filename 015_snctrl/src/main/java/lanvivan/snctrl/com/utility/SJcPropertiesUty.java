/*
 * Reads a controller setting straight from the system properties, returning null when the key is
 * not set.
 */
package lanvivan.snctrl.com.utility;

/**
 * Settings of the web app controller. They are system properties, which the SN environment
 * files (SN2_Startup.properties) fill through SJbaseSystemPropertiesManager.
 */
public class SJcPropertiesUty
{
	/**
	 * Returns the setting of the key, or null when it is not set.
	 */
	public static String getPropertiesString(String key)
	{
		return System.getProperty(key);
	}
}
