/*
 * Copies the keys of the SN environment files into the system properties at start-up. initialize
 * loads the file named by SN_EnvFile first and then the one named by SN_EnvFileV. A key is only
 * set when it has no value yet, so -D settings take precedence over both files, and the first file
 * takes precedence over the second.
 */
package lanvivan.sn2.base.property;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import lanvivan.sn2.com.utility.SJcFileUty;
import lanvivan.sn2.com.utility.SJcLogUty;

/**
 * Makes the SN environment files system properties: the startup file named by the system
 * property SN_EnvFile, then the one named by SN_EnvFileV. A key already set (for example by -D
 * on the command line, or by the first file) keeps its value.
 */
public class SJbaseSystemPropertiesManager
{
	/**
	 * Loads the environment files. A file that does not exist is skipped.
	 *
	 * @param mode the caller's start mode; the callers pass 0, and every mode loads the same files
	 */
	public void initialize(int mode)
	{
		// The order matters: a key found in both files keeps the value from SN_EnvFile, because it
		// is already set when the second file is read.
		load(System.getProperty("SN_EnvFile"));
		load(System.getProperty("SN_EnvFileV"));
	}

	private static void load(String path)
	{
		// An unset property, a missing path or a directory is skipped without logging anything.
		if ( (path == null) || !new File(path).isFile() )
		{
			return;
		}
		Properties props;
		try
		{
			props = SJcFileUty.loadProperties(new File(path));
		}
		catch (IOException e)
		{
			// A file that exists but cannot be read is logged as a warning and skipped, so
			// start-up goes on with the other file.
			SJcLogUty.getLogger().warn("Property", "SJbaseSystemPropertiesManager", "load", "Cannot read " + path, e);
			return;
		}
		for ( String key : props.stringPropertyNames() )
		{
			// Setting a key only when it is absent means that loading the files again never
			// overwrites an existing value.
			if ( System.getProperty(key) == null )
			{
				System.setProperty(key, props.getProperty(key));
			}
		}
	}
}
