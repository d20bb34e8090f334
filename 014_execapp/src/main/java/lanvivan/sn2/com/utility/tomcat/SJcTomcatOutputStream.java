/*
 * An OutputStream that buffers bytes until a newline and then hands the text of the line to a
 * logger as a single info entry. Bytes after the last newline stay in the buffer until another
 * newline arrives.
 */
package lanvivan.sn2.com.utility.tomcat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import lanvivan.sn2.com.utility.Logger.inf.SJcLoggerInterface;

/**
 * An output stream that writes each line it receives as an entry of a logger, so that a
 * PrintStream over it (System.out, System.err) goes to a log file.
 */
public class SJcTomcatOutputStream extends OutputStream
{
	private final SJcLoggerInterface logger;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public SJcTomcatOutputStream(SJcLoggerInterface logger)
	{
		this.logger = logger;
	}

	@Override
	public synchronized void write(int b)
	{
		// A line is buffered byte by byte, so a multi-byte character that is split across calls is
		// still decoded whole once the line ends.
		if ( b != '\n' )
		{
			line.write(b);
			return;
		}
		// Bytes are decoded with the platform charset, which is the encoding a PrintStream without
		// an explicit charset produces.
		String text = new String(line.toByteArray(), Charset.defaultCharset());
		line.reset();
		// A CRLF line ending leaves a trailing \r in the buffer, and it is removed so the entry
		// carries no stray carriage return.
		if ( text.endsWith("\r") )
		{
			text = text.substring(0, text.length() - 1);
		}
		logger.info("Tomcat", "SJcTomcatOutputStream", "write", text);
	}
}
