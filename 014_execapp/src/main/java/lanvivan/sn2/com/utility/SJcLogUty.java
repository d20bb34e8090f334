/*
 * Writes log lines for the SN applications. Every logger that getLogger returns, and SJcTRLogUty,
 * ends up in the synchronized write method. That method opens each file name once in append mode,
 * keeps the stream in STREAMS and reuses it for the life of the JVM. The log directory is worked
 * out again each time a new file is opened, so SN_LogPath and SN_DataPath have to be set before
 * the first entry of a file is written.
 */
package lanvivan.sn2.com.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lanvivan.sn2.com.utility.Logger.inf.SJcLoggerInterface;

/**
 * Log files of the SN applications. They lie in the directory named by the system property
 * SN_LogPath; a relative SN_LogPath is taken under SN_DataPath. Each entry is one line,
 * "[time][level][field]...", appended to the file.
 */
public class SJcLogUty
{
	/**
	 * Maps each file name to its open stream; all access goes through the synchronized write, so
	 * no other locking is needed.
	 */
	private static final Map<String, PrintStream> STREAMS = new HashMap<String, PrintStream>();

	/**
	 * Returns the application's own logger, writing to "SN_" + the log directory's name + ".log".
	 */
	public static SJcLoggerInterface getLogger()
	{
		// The file name is taken from the last component of the log directory; for example,
		// SN_LogPath "logs" gives SN_logs.log.
		return getLogger("SN_" + getLogDirectory().getName() + ".log");
	}

	/**
	 * Returns a logger writing to the file of the given name in the log directory.
	 */
	public static SJcLoggerInterface getLogger(final String fileName)
	{
		// Each call makes a new anonymous logger whose only state is the file name, so loggers for
		// the same file share a single stream through STREAMS.
		return new SJcLoggerInterface()
		{
			public void info(String function, String title, String subtitle, String message)
			{
				// Every level is five characters wide ("INFO ", "WARN ", "ERROR"), which keeps the
				// bracketed fields lined up.
				write(fileName, "INFO ", null, function, title, subtitle, message);
			}

			public void warn(String function, String title, String subtitle, String message)
			{
				write(fileName, "WARN ", null, function, title, subtitle, message);
			}

			public void warn(String function, String title, String subtitle, String message, Throwable ex)
			{
				write(fileName, "WARN ", ex, function, title, subtitle, message);
			}

			public void error(String function, String title, String subtitle, String message)
			{
				write(fileName, "ERROR", null, function, title, subtitle, message);
			}

			public void error(String function, String title, String subtitle, String message, Throwable ex)
			{
				write(fileName, "ERROR", ex, function, title, subtitle, message);
			}
		};
	}

	/**
	 * Returns the log directory: SN_LogPath, under SN_DataPath when it is relative.
	 */
	private static File getLogDirectory()
	{
		File dir = new File(System.getProperty("SN_LogPath", ""));
		if ( !dir.isAbsolute() )
		{
			// A relative SN_LogPath such as "logs" resolves to SN_DataPath/logs, and to ./logs
			// when SN_DataPath is unset.
			dir = new File(System.getProperty("SN_DataPath", "."), dir.getPath());
		}
		return dir;
	}

	/**
	 * Appends one entry to the log file; an entry that cannot be written is dropped, so logging
	 * never stops the caller.
	 */
	static synchronized void write(String fileName, String level, Throwable ex, String... fields)
	{
		PrintStream out = STREAMS.get(fileName);
		if ( out == null )
		{
			File dir = getLogDirectory();
			// The result of mkdirs is ignored; if the directory cannot be made, the open below
			// fails and the entry is dropped.
			dir.mkdirs();
			try
			{
				// The second argument appends to an existing file, and autoflush pushes out each
				// println right away.
				out = new PrintStream(new FileOutputStream(new File(dir, fileName), true), true, "UTF-8");
			}
			catch (IOException e)
			{
				// A failed open is not stored in STREAMS, so the next entry for the same file
				// tries to open it again.
				return;
			}
			STREAMS.put(fileName, out);
		}
		StringBuilder line = new StringBuilder();
		// The timestamp uses the pattern yy/MM/dd HH:mm:ss.SSS; the line then looks like
		// [time][WARN ][Property][SJbaseSystemPropertiesManager][load][Cannot read …].
		line.append('[').append(new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS").format(new Date())).append("][").append(level).append(']');
		for ( String field : fields )
		{
			line.append('[').append(field).append(']');
		}
		out.println(line);
		if ( ex != null )
		{
			// The stack trace goes to the same stream on the lines that follow the entry.
			ex.printStackTrace(out);
		}
	}
}
