/*
 * Derives the process name shared by the registry binding and the logger, and names the stop flag
 * file whose presence keeps the server from starting; that path is relative, so it resolves
 * against the process's working directory.
 */
package com.elbelio.lanvivan.util;

import java.io.File;

/**
 * The RMI server process's name and its stop flag.
 */
public class SanProcess {

    /** stop flag file; while it exists the server does not start */
    public static final String FILENAME_STOPFORCIBLY = "cnf" + File.separator + "stopForcibly";

    private SanProcess() {
    }

    /**
     * Makes the process name: the bind name in the private registry and the logger name.
     *
     * @param model storage model
     * @param serialNumber storage serial number
     * @param name kind of process
     * @return process name (e.g. "rmiserver.8320.400001")
     */
    public static String createName(int model, int serialNumber, String name) {
        // The format fills name, model and serial in that order, although the parameters list
        // model first.
        return String.format("%s.%d.%d", name, model, serialNumber);
    }
}
