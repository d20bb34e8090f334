package lanvivan.sn2.com.utility.Logger.inf;

/**
 * A logger of the SN applications. Each entry names the function, the class (title) and the
 * method (subtitle) that writes it.
 */
public interface SJcLoggerInterface
{
	/**
	 * Writes an information entry.
	 */
	void info(String function, String title, String subtitle, String message);

	/**
	 * Writes a warning entry.
	 */
	void warn(String function, String title, String subtitle, String message);

	/**
	 * Writes a warning entry followed by the stack trace of the exception.
	 */
	void warn(String function, String title, String subtitle, String message, Throwable ex);

	/**
	 * Writes an error entry.
	 */
	void error(String function, String title, String subtitle, String message);

	/**
	 * Writes an error entry followed by the stack trace of the exception.
	 */
	void error(String function, String title, String subtitle, String message, Throwable ex);
}
