/*
 * Builds file-backed java.util.logging loggers for the RMI server, and offers two helpers:
 * stack-trace text for log messages and removal of stale lock files. getLogger attaches one
 * appending FileHandler per logger name. It does this under a class-wide lock, so two concurrent
 * first calls cannot attach two handlers. It then sets the level from the settings on every call,
 * so the level of the latest caller wins. deleteLckFile targets the *.lck files that FileHandler
 * keeps beside open logs.
 */
package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Loggers of the RMI server.
 * Logs are appended to "<log file name>.log" in the log directory.
 */
public class SanLogger {

    /** key of the log level (a java.util.logging.Level name, INFO by default) */
    public static final String KEY_LOGGING_LEVEL = "com.elbelio.lanvivan.util.logging.level";

    private SanLogger() {
    }

    /**
     * Returns a logger; a logger of one name gets its file output once.
     *
     * @param properties settings (null: defaults)
     * @param loggerName logger name (null: the log file name)
     * @param logDir log directory
     * @param logFile log file name
     * @return logger
     * @throws SecurityException when logging is not permitted
     * @throws IOException when the log file cannot be opened
     */
    public static Logger getLogger(SanProperties properties, String loggerName, String logDir, String logFile)
            throws SecurityException, IOException {
        // A null loggerName falls back to logFile, so getLogger(p, null, "log", "rmiserver") and
        // getLogger(p, "rmiserver", "log", "rmiserver") share one logger and one handler.
        Logger logger = Logger.getLogger(loggerName == null ? logFile : loggerName);
        synchronized (SanLogger.class) {
            if (logger.getHandlers().length == 0) {
                new File(logDir).mkdirs();
                FileHandler handler = new FileHandler(logDir + File.separator + logFile + ".log", true);
                handler.setFormatter(new SimpleFormatter());
                handler.setLevel(Level.ALL);
                logger.addHandler(handler);
                // Turning off parent handlers keeps entries out of the root logger's console
                // output, so they go only to the file.
                logger.setUseParentHandlers(false);
            }
        }
        String level = properties == null ? null : properties.getProperty(KEY_LOGGING_LEVEL);
        // Level.parse takes a level name or a number; an unknown value throws
        // IllegalArgumentException after the handler is already attached.
        logger.setLevel(Level.parse(level == null ? "INFO" : level));
        return logger;
    }

    /**
     * Returns the stack trace of a throwable as text.
     *
     * @param t throwable
     * @return stack trace
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Deletes the lock files (*.lck) a former process left.
     *
     * @param logDir log directory
     */
    public static void deleteLckFile(String logDir) {
        File[] files = new File(logDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular files directly in logDir are checked; subdirectories are not walked,
            // and a failed delete is ignored.
            if (file.isFile() && file.getName().endsWith(".lck")) {
                file.delete();
            }
        }
    }
}
