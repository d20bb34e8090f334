/*
 * Sends a named java.util.logging logger's records to a set of rotating log files instead of its
 * parent handlers. The directory, file count, size limit and level come from the server's trace
 * properties, and built-in defaults replace any that are missing or unparsable. Nothing is stored
 * in the instance; all the work is the setup done on the named logger.
 */
package com.elbelio.smi.cache;

import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceManager
{
    /**
     * Defaults are ten rotating files of at most 256000 bytes each.
     */
    private static final Integer NUMFILES = 10;
    private static final Integer FILESIZE = 256000;
    private static final String LOGEXT = ".log";
 
    TraceManager( final String loggerName, final String logFileNamePrefix )
    {
        try
        {
            String pDir = null;
            String pNumFiles = null;
            String pFileSize = null;
            java.util.logging.Level pLevel =null;
            
             pDir = JServerTraceProperties.getLogFileDirectory ();
             pNumFiles = JServerTraceProperties.getNumberOfLogs ();
             pFileSize = JServerTraceProperties.getMaxLogFileSize ();
             pLevel    = JServerTraceProperties.getLogLevel();

            int numFiles = NUMFILES;
            int fileSize = FILESIZE;

            if ( null != pNumFiles )
            {
                try
                {
                    // A value that does not parse as an integer is ignored, so "abc" leaves
                    // numFiles at 10.
                    numFiles = new Integer(pNumFiles);
                } catch (Throwable t) {

                }
            }

            if ( null != pFileSize )
            {
                try
                {
                    fileSize = new Integer(pFileSize);
                } catch (Throwable t) {

                }
            }

            Logger mLog = Logger.getLogger ( loggerName );

            // Stops records from also reaching the root handlers, so output goes only to the file
            // handler added below.
            mLog.setUseParentHandlers ( false );

            //If a dir specified, guarantee trailing slash
            String dir = "";
            if ( null != pDir )
            {
                if ( pDir.endsWith ( File.separator ) )
                {
                    dir = pDir;
                }
                else
                {
                    dir = pDir + File.separator;  
                }
            }
            
            // %g is the FileHandler generation number, so dir "logs/" and prefix "trace" give
            // logs/trace0.log up to logs/trace9.log with the default count.
            String fileName = dir + logFileNamePrefix + "%g" + LOGEXT;
            FileHandler mLogFileHandle = new FileHandler ( fileName, fileSize, numFiles );

            if ( null != pLevel )
            {
                mLog.setLevel ( pLevel );
            }
            else
            {
                mLog.setLevel ( Level.INFO );  //default
            }

            mLogFileHandle.setFormatter ( new HitachiTraceFormatter () );
            mLog.addHandler ( mLogFileHandle );

        }
        catch(Exception e)
        {
            //If we can't create a log handle, keep going anyway
        }

    }
}
