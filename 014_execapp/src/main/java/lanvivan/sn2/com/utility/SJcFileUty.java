/*
 * Resolves files under the data directory named by SN_DataPath and loads properties files. Both
 * loadProperties forms throw IOException instead of returning an empty set, so each caller decides
 * what a missing file means.
 */
package lanvivan.sn2.com.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Files of the SN applications' data directory, the system property SN_DataPath.
 */
public class SJcFileUty
{
	/**
	 * Returns the file of the given name in the given directory of the data directory.
	 */
	public static File getDataFile(String dir, String fileName)
	{
		// SN_DataPath defaults to the working directory; with it unset, dir "env" and file
		// "SN2_Startup.properties" give ./env/SN2_Startup.properties.
		return new File(new File(System.getProperty("SN_DataPath", "."), dir), fileName);
	}

	/**
	 * Loads a properties file of the data directory.
	 *
	 * @throws IOException when the file is missing or cannot be read
	 */
	public static Properties loadProperties(String dir, String fileName) throws IOException
	{
		return loadProperties(getDataFile(dir, fileName));
	}

	/**
	 * Loads a properties file.
	 *
	 * @throws IOException when the file is missing or cannot be read
	 */
	public static Properties loadProperties(File file) throws IOException
	{
		Properties props = new Properties();
		// A missing file fails here with an IOException, before any stream needs closing.
		InputStream in = new FileInputStream(file);
		try
		{
			props.load(in);
		}
		finally
		{
			// Closing in finally releases the file handle even when load throws on a malformed
			// file.
			in.close();
		}
		return props;
	}
}
