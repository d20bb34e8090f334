/*
 * Hands out TCP ports for each function and DKC from a properties file in the data directory. Both
 * public methods reload the file on every call. getPortNo only reads an assignment; regetPortNo
 * scans the function's range, writes the new assignment and saves the whole file. The methods are
 * static synchronized, so calls within one JVM run one at a time between load and store.
 */
package lanvivan.portmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import lanvivan.sn2.com.utility.SJcFileUty;

/**
 * Assigns the TCP ports of the SN functions per DKC. Its file, portmanager/portmanager.properties
 * in the SN data directory (SN_DataPath), holds each function's port range as
 * {@code function=first-last} and each assigned port as {@code function.dkcid=port}.
 */
public class SJsncPortManager
{
	private static final String DIR_NAME = "portmanager";
	private static final String FILE_NAME = "portmanager.properties";
	/** No port is assigned to the function for the DKC. */
	private static final int ERR_NOT_ASSIGNED = -1;
	/** The file or the function's range is missing or cannot be read or written. */
	private static final int ERR_SETTINGS = -2;
	/** Every port of the function's range is assigned or in use. */
	private static final int ERR_NO_FREE_PORT = -3;

	/**
	 * Returns the port assigned to the function for the DKC, without checking that it is free.
	 *
	 * @param option not used; the callers pass false
	 * @return the port, or a negative error code
	 */
	public static synchronized int getPortNo(String funcName, String dkcid, boolean option)
	{
		// A missing or unreadable file gives ERR_SETTINGS (-2) before any key is looked at.
		Properties props = load();
		if ( props == null )
		{
			return ERR_SETTINGS;
		}
		try
		{
			// With web.dkc1=8443 in the file, getPortNo("web", "dkc1", false) returns 8443; a
			// missing key becomes "", fails to parse and gives ERR_NOT_ASSIGNED (-1).
			return Integer.parseInt(props.getProperty(funcName + "." + dkcid, "").trim());
		}
		catch (NumberFormatException e)
		{
			return ERR_NOT_ASSIGNED;
		}
	}

	/**
	 * Assigns the function for the DKC a new port: the first of its range that no function holds
	 * and that is free now.
	 *
	 * @param option not used; the callers pass false
	 * @return the port, or a negative error code
	 */
	public static synchronized int regetPortNo(String funcName, String dkcid, boolean option)
	{
		Properties props = load();
		if ( props == null )
		{
			return ERR_SETTINGS;
		}
		// "8000-8010" gives first 8000 and last 8010; a single "8000" gives 8000 for both; a
		// missing range gives [""], whose parse failure returns ERR_SETTINGS.
		String[] range = props.getProperty(funcName, "").split("-");
		int first;
		int last;
		try
		{
			first = Integer.parseInt(range[0].trim());
			last = Integer.parseInt(range[range.length - 1].trim());
		}
		catch (NumberFormatException e)
		{
			return ERR_SETTINGS;
		}
		for ( int port = first; port <= last; port++ )
		{
			// isAssigned also counts this function's own current port for the DKC, so a re-get
			// always moves it to a different port of the range.
			if ( !isAssigned(props, port) && isFree(port) )
			{
				// The new assignment replaces the old one under the same key, so the previous port
				// is freed for other functions.
				props.setProperty(funcName + "." + dkcid, String.valueOf(port));
				// If saving fails, the caller gets ERR_SETTINGS and the file keeps the old
				// assignment.
				return store(props) ? port : ERR_SETTINGS;
			}
		}
		return ERR_NO_FREE_PORT;
	}

	private static boolean isAssigned(Properties props, int port)
	{
		for ( String key : props.stringPropertyNames() )
		{
			// Only keys with a dot after the first character count as assignments, which leaves
			// the function=first-last range entries out of the check.
			if ( (key.indexOf('.') > 0) && String.valueOf(port).equals(props.getProperty(key).trim()) )
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isFree(int port)
	{
		try
		{
			// The port counts as free only when a server socket can bind it right now; the socket
			// is closed straight away.
			new ServerSocket(port).close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static Properties load()
	{
		try
		{
			return SJcFileUty.loadProperties(DIR_NAME, FILE_NAME);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static boolean store(Properties props)
	{
		File file = SJcFileUty.getDataFile(DIR_NAME, FILE_NAME);
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				// store rewrites the whole file from the loaded keys, with this text as its header
				// comment; comment lines from the previous file are not kept.
				props.store(out, "function=first-last port range, function.dkcid=assigned port");
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
