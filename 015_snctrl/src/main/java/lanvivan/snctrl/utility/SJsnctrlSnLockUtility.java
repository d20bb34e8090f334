/*
 * Takes a non-blocking lock on a file through one static method and keeps the lock it gets in a
 * static field, so later calls in this process fail.
 */
package lanvivan.snctrl.utility;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Lets one web app controller run per DKC folder: it locks a lock file, and the operating
 * system frees the lock when the process ends.
 */
public class SJsnctrlSnLockUtility
{
	/** The lock taken, kept (with its channel) for the life of the process. */
	private static FileLock lock = null;

	/**
	 * Takes the lock of the file, making the file when missing.
	 *
	 * @return false when another process (or an earlier call) holds it, or the file cannot be
	 *         opened
	 */
	public static synchronized boolean lock(String path)
	{
		try
		{
			// WRITE is needed as well as CREATE, because an exclusive lock needs a channel that is
			// open for writing.
			FileChannel fileChannel = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			// This gives null when another process holds the lock. It throws
			// OverlappingFileLockException when this JVM already holds it, and the catch below
			// turns that into false.
			FileLock fileLock = fileChannel.tryLock();
			if ( fileLock == null )
			{
				// Closes the channel on refusal, so repeated failed attempts leave no descriptor
				// open.
				fileChannel.close();
				return false;
			}
			lock = fileLock;
			return true;
		}
		catch (IOException | OverlappingFileLockException e)
		{
			return false;
		}
	}
}
