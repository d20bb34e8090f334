/*
 * Enumerates the server's lifecycle events, each with a format string, and writes them as INFO
 * entries through a given logger or through a fallback logger named after the class.
 */
package com.elbelio.lanvivan.util;

import java.util.logging.Logger;

/**
 * The RMI server's start and stop events (TR log).
 * Without a logger it writes to the "com.elbelio.lanvivan.util.SanTRLog" logger.
 */
public enum SanTRLog {
    DKC_START("RMI server is starting."),
    DKC_FAILED_READ_DKCPRO("Failed to read dkc.properties."),
    DKC_FAILED_READ_SETTINGPRO("Failed to read setting.properties."),
    DKC_FAILED_READ_ENVPRO("Failed to read env.properties."),
    DKC_PRIVATE_REGISTRY_NULL("Failed to get the private registry : port=%s"),
    DKC_PRIVATE_ROBJ_NULL("Failed to bind the remote object to the private registry : port=%s"),
    DKC_START_READY("RMI server is ready."),
    DKC_STOPPING("RMI server is stopping."),
    DKC_STOPPED("RMI server stopped.");

    /** message format */
    private final String format;

    private SanTRLog(String format) {
        this.format = format;
    }

    /**
     * Writes a TR log entry.
     *
     * @param logger logger (may be null)
     * @param trLog event
     * @param args message arguments
     */
    public static void write(Logger logger, SanTRLog trLog, Object... args) {
        Logger out = logger != null ? logger : Logger.getLogger(SanTRLog.class.getName());
        // The event's format is filled first and then wrapped: write(null,
        // DKC_PRIVATE_REGISTRY_NULL, 1099) logs "[TR] DKC_PRIVATE_REGISTRY_NULL : Failed to get
        // the private registry : port=1099". Leaving out the argument for a %s event throws
        // MissingFormatArgumentException.
        out.info(String.format("[TR] %s : %s", trLog.name(), String.format(trLog.format, args)));
    }
}
