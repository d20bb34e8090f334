package com.elbelio.smi.common;

import com.ws.wbem.jserver.JServerProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Provider status is persisted as a single line in jserver.status in the JServer properties
 * directory, in the form "Status(Detail Code NN)".
 */
public final class ProviderStatusUtils {

    public static final String JSERVER_STATUS = "jserver.status";
    public static final char CLOSE_PAREN = ')';
    public static final String DETAIL_CODE = "(Detail Code "; // "(Detail Code 00)"

    //
    // Status enums
    //
    public static enum ProviderStatus {

        Ready,
        Initializing,
        Stopped,
        Suspended,
        Warning;
    }

    //
    // Detail code enums
    //
    public static enum ProviderStatusDetailCode {

        /**
         * These values are what gets written as the two-digit code in the status file. Changing
         * them changes the file contents that other readers see.
         */
        NONE(0),
        PORTINUSE(1),
        CACHEFAILED(2),
        MISSINGFILE(3),
        BADUSERPWD(4),
        TIMEOUT(5),
        JOBSRUNNING(6),
        UNEXPECTED(7),
        RMI_SERVER_UNAVAILABLE(8),
        CREDENTIALS(9);

        ProviderStatusDetailCode(int value) {
            this.value = value;
        }
        int value;

        int getValue() {
            return value;
        }
    }

    /**
     * Converts a status string, optionally followed by a parenthesized detail, to its enum.
     *
     * @param status the status string
     * @return the matching status
     * @throws WBEMException if status is null or not a known status
     */
    public static ProviderStatus convertString2Status(String status)
            throws WBEMException {
        if (null == status) {
            throw new WBEMException("Parameter 'status' can not be null");
        }

        String rdyStr = ProviderStatus.Ready.toString();
        ProviderStatus ret;

        // The status is cut at the first '(' and the text before it is not trimmed. "Ready(Detail
        // Code 00)" gives "Ready", but "Ready (Detail Code 00)" gives "Ready " and is rejected.
        int idx = status.indexOf("(");
        String tStatus = (-1 == idx) ? status : status.substring(0, idx);

        if (ProviderStatus.Initializing.toString().equalsIgnoreCase(tStatus)) {
            ret = ProviderStatus.Initializing;
        } else if (rdyStr.equalsIgnoreCase(tStatus)) {
            ret = ProviderStatus.Ready;
        } else if (ProviderStatus.Stopped.toString().equalsIgnoreCase(tStatus)) {
            ret = ProviderStatus.Stopped;
        } else if (ProviderStatus.Suspended.toString().equalsIgnoreCase(tStatus)) {
            ret = ProviderStatus.Suspended;
        } else if (ProviderStatus.Warning.toString().equalsIgnoreCase(tStatus)) {
            ret = ProviderStatus.Warning;
        } else {
            throw new WBEMException("Passed in status(" + status + ") is not valid");
        }

        return ret;
    }

    /**
     * Gives you the state of the provider as well more information in the parenthesis.
     *
     * @return The current provider stat
     * @throws WBEMException If the status file can not be opened or status can
     * not be determined
     */
    public static synchronized String getCurrentStatus()
            throws WBEMException {

        String ret, line;
        String statusFileName = JServerProperties.getPropertiesDirectory() + File.separator + JSERVER_STATUS;
        File statusFile = new File(statusFileName);
        if (statusFile.exists()) {
            try (BufferedReader fileRdr = new BufferedReader(new FileReader(statusFile))) {
                line = fileRdr.readLine();
                if (null != line) {
                    ret = line.trim();
                } else {
                    // This covers a completely empty file. An empty first line instead returns "",
                    // which convertString2Status rejects.
                    throw new WBEMException(statusFileName + " exists but contains no data");
                }
            } catch (IOException ioe) {
                throw new WBEMException(statusFileName + " exists but can not be opened or read");
            }
        } else {
            throw new WBEMException(statusFileName + " does not exist");
        }
        return ret;
    }

    /**
     * Gives you the state of the provider
     *
     * @return The current provider stat
     * @throws WBEMException If the status file can not be opened or status can
     * not be determined
     */
    public static ProviderStatus getCurrentStatusEnum()
            throws WBEMException {

        String status = getCurrentStatus();
        return convertString2Status(status);
    }

    /**
     * Writes the new status and detail code to the status file. While the
     * provider is Suspended, only Ready, Stopped or Initializing replace the
     * current status.
     *
     * @param newStatus the status to set
     * @param detailCode the detail code, NONE if null
     * @return true if the status file was written
     */
    public static synchronized boolean setProviderStatus(ProviderStatus newStatus,
            ProviderStatusDetailCode detailCode) {

        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        boolean status = true;
        logger.log(Level.INFO, "Attempting to change status to {0}({1})",
                new Object[]{newStatus, detailCode});
        try {
            // If the status is 'Suspended' we can not change the status
            // unless it's going to Ready, Stopped or Initializing
            if ((ProviderStatus.Suspended == getCurrentStatusEnum())
                    && ((ProviderStatus.Ready != newStatus) && (ProviderStatus.Stopped != newStatus) && (ProviderStatus.Initializing != newStatus))) {
                logger.log(Level.FINE, "Provider suspended, status can not be changed: {0} {1}",
                        new Object[]{newStatus, (null != detailCode) ? detailCode : ""});
                status = false;
            }
        } catch (WBEMException ex) {
            if (ProviderStatus.Initializing != newStatus) {
                logger.log(Level.WARNING, "Unable to determine current status of provider", ex);
            } else {
                // Server is initializing and status file doesn't exist
                logger.log(Level.INFO, "Server initializing and status file doesn't exist. This is probably ok");
            }
        }

        if (status) {
            // Create file if necessary, otherwise clobber contents with new status
            String statusFileName = JServerProperties.getPropertiesDirectory()
                    + File.separator
                    + JSERVER_STATUS;
            StringBuilder sb = new StringBuilder(newStatus.toString());
            sb.append(DETAIL_CODE);

            // The code is zero-padded to two digits. For example, Warning with TIMEOUT writes
            // "Warning(Detail Code 05)", and a null code writes 00.
            sb.append(String.format("%02d", (null == detailCode) ? ProviderStatusDetailCode.NONE.getValue() : detailCode.getValue()));

            sb.append(CLOSE_PAREN);

            logger.log(Level.FINE, "Updating {0} with satus: {1}",
                    new Object[]{statusFileName, sb});
                                 
            File statusFile = new File(statusFileName);
            // FileWriter truncates any existing file, so only the newest status line remains.
            try (BufferedWriter fileWrtr = new BufferedWriter(new FileWriter(statusFile))) {
                fileWrtr.write(sb.toString());
                logger.log(Level.FINE, "Done writing to {0}", statusFileName);
            } catch (Throwable e) {
                // Any failure here, including an Error, is reported to the caller as false rather
                // than thrown.
                status = false;
                logger.log(Level.SEVERE, "Error creating/writing to " + statusFileName, e);
            }
        }

        return status;
    }
}
