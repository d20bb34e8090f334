/*
 * Runs a batch script through the platform shell and reports its exit code, with
 * getStatusCodeFromStatusBat as the unlogged shortcut for the status script. Every failure to
 * start or to wait collapses to -1. Callers therefore cannot tell such a failure apart from a
 * script that itself exits with -1.
 */
package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the RMI server's status and stop commands.
 * Batch files run with cmd /c on Windows and with sh elsewhere.
 */
public class SanProcessUtility {

    /** status batch file; its exit code is the status (0: stopped) */
    public static final String STATUSBAT_FILENAME = "status.bat";

    private SanProcessUtility() {
    }

    /**
     * Runs the status batch file and returns its exit code.
     *
     * @param dir directory of the batch file (ending with a separator)
     * @return status code, or -1 when it cannot run
     */
    public static int getStatusCodeFromStatusBat(String dir) {
        // No logger is passed, so neither the result nor a failure is logged; dir must end with a
        // separator because it is joined by plain concatenation.
        return execCmd(null, dir + STATUSBAT_FILENAME, new String[0]);
    }

    /**
     * Runs a command and waits for its end.
     *
     * @param logger logger (null: no log)
     * @param command command (batch file)
     * @param args arguments
     * @return exit code, or -1 when it cannot run
     */
    public static int execCmd(Logger logger, String command, String[] args) {
        List<String> cmd = new ArrayList<String>();
        // The shell prefix decides how the script runs: on Windows the list becomes cmd /c
        // status.bat, elsewhere it becomes sh status.bat.
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmd.addAll(Arrays.asList("cmd", "/c"));
        } else {
            cmd.add("sh");
        }
        cmd.add(command);
        cmd.addAll(Arrays.asList(args));
        try {
            // Output and errors are merged and discarded, so the child cannot block on a full
            // pipe, and none of its text reaches the log.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int rc = p.waitFor();
            if (logger != null) {
                logger.info(String.format("execCmd : %s, rc=%d", cmd, rc));
            }
            return rc;
        } catch (IOException | InterruptedException e) {
            if (logger != null) {
                logger.warning(SanLogger.getStackTrace(e));
            }
            return -1;
        }
    }
}
