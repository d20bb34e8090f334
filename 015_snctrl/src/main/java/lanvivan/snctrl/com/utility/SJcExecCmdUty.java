/*
 * Runs external commands for the web app controller and copies their output to the console
 * streams. parseCmdLine turns a command-line string into the argument list that execCmd and
 * ProcessBuilder take. execCmd runs a command to completion on the calling thread, while pipe
 * copies a long-running process's output on a background thread so the caller can go on.
 */
package lanvivan.snctrl.com.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvivan.sn2.com.utility.SJcLogUty;
import lanvivan.sn2.com.utility.Logger.inf.SJcLoggerInterface;

/**
 * Runs commands for the web app controller. Their output goes to System.out, which the
 * controller sends to its Jetty log.
 */
public class SJcExecCmdUty
{
	private static final String LOG_FUNCTION = "Jetty";
	private static final String LOG_TITLE = SJcExecCmdUty.class.getSimpleName();

	/**
	 * Returns the command and its arguments as a list.
	 */
	public static ArrayList<String> createStrcmd(String... args)
	{
		// The list is copied from the fixed-size Arrays.asList view, so callers can add arguments
		// to it.
		return new ArrayList<String>(Arrays.asList(args));
	}

	/**
	 * Splits a command line into its arguments at blanks outside double quotes, and drops the
	 * quotes, as the Windows command line does: {@code -Dx="a b"} gives {@code -Dx=a b}.
	 */
	public static ArrayList<String> parseCmdLine(CharSequence cmdLine)
	{
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder arg = null;
		boolean quoted = false;
		for ( int i = 0; i < cmdLine.length(); i++ )
		{
			char c = cmdLine.charAt(i);
			// Only the space character separates arguments; tabs and other blanks stay inside an
			// argument.
			if ( (c == ' ') && !quoted )
			{
				if ( arg != null )
				{
					args.add(arg.toString());
					arg = null;
				}
				continue;
			}
			if ( arg == null )
			{
				// The builder is made even when the character is a quote, so "" on its own yields
				// an empty argument instead of nothing.
				arg = new StringBuilder();
			}
			if ( c == '"' )
			{
				// A quote only toggles quoting and is never copied, so java -Dx="a b" -jar gives
				// java, -Dx=a b, -jar.
				quoted = !quoted;
			}
			else
			{
				arg.append(c);
			}
		}
		// The last argument has no trailing space to close it, so it is added after the loop.
		if ( arg != null )
		{
			args.add(arg.toString());
		}
		return args;
	}

	/**
	 * Runs the command, copies its output and error output to System.out and waits for it.
	 *
	 * @return its exit code, or -1 when it could not be run
	 */
	public static int execCmd(List<String> cmd)
	{
		String LOG_SUBTITLE = "execCmd";
		SJcLoggerInterface logger = SJcLogUty.getLogger();
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "command " + cmd);
		try
		{
			// Merging error output into standard output leaves one stream to drain, so the child
			// never blocks on an unread error pipe.
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The output is read to its end before waitFor; waiting first could deadlock once the
			// child fills the pipe buffer.
			copy(process.getInputStream(), System.out);
			int code = process.waitFor();
			logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "exit code (" + code + ")");
			return code;
		}
		catch (IOException e)
		{
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception.", e);
		}
		catch (InterruptedException e)
		{
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception.", e);
			// Restoring the interrupt flag lets the calling thread, such as the surveillance loop,
			// see the interruption; the caller then gets -1.
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	/**
	 * Copies a process's output to the stream, line by line, on a daemon thread.
	 */
	public static void pipe(final InputStream in, final PrintStream out)
	{
		Thread thread = new Thread("pipe")
		{
			@Override
			public void run()
			{
				copy(in, out);
			}
		};
		// As a daemon, the copier does not keep the JVM alive after the other threads end.
		thread.setDaemon(true);
		thread.start();
	}

	private static void copy(InputStream in, PrintStream out)
	{
		try
		{
			// Output is decoded with the platform's default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ( (line = reader.readLine()) != null )
			{
				out.println(line);
			}
		}
		catch (IOException e)
		{
			// The process ended and closed its output.
		}
	}
}
