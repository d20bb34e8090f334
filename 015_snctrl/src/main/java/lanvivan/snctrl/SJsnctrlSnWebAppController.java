/*
 * Starts a Jetty web server as a separate process and hands it to a surveillance thread. init
 * locates two base directories by walking up from the working directory, fills in default system
 * properties, sends stdout and stderr to Jetty log files and takes a lock file. main then reads
 * the surveillance period and builds three command lines in the shared execCmdList (start,
 * standard stop, and a stop aimed at the originally recorded stop port). It also runs an export
 * batch file, deletes leftover JNA DLLs and starts the thread. Every builder step nulls
 * execCmdList on failure, so later steps and the thread start are skipped.
 */
package lanvivan.snctrl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lanvivan.portmanager.SJsncPortManager;
import lanvivan.sn2.base.property.SJbaseSystemPropertiesManager;
import lanvivan.sn2.com.utility.Logger.inf.SJcLoggerInterface;
import lanvivan.sn2.com.utility.SJcFileUty;
import lanvivan.sn2.com.utility.SJcLogUty;
import lanvivan.sn2.com.utility.SJcTRLogUty;
import lanvivan.sn2.com.utility.tomcat.SJcTomcatOutputStream;
import lanvivan.snctrl.com.SJsnctrlSnConst;
import lanvivan.snctrl.com.utility.SJcExecCmdUty;
import lanvivan.snctrl.com.utility.SJcPropertiesUty;
import lanvivan.snctrl.thread.SJsnctrlSnWebAppSurveillanceThread;
import lanvivan.snctrl.utility.SJsnctrlSnLockUtility;

public class SJsnctrlSnWebAppController
{
	private static final String  LOG_FUNCTION       = "Jetty";
	private static final String  LOG_TITLE          = SJsnctrlSnWebAppController.class.getSimpleName();
	/**
	 * Install root, five levels above the working directory with a trailing separator; Java, Jetty
	 * home and the common directories are resolved under it.
	 */
	private static String               mappInstPath = null;	
	/**
	 * Root three levels above the working directory with a trailing separator; its last name
	 * component also serves as the id for port lookups.
	 */
	private static String				dkcPath = null;
	private static String				lockPath = null;
	/**
	 * Index 0 is the start command, 1 the standard stop command, 2 the stop command for the
	 * previously recorded stop port; null means assembly failed.
	 */
	private static List<StringBuilder>  execCmdList = null;
	/**
	 * Surveillance period in milliseconds, reset to 5000 whenever the configured value is
	 * unusable.
	 */
	private static long                 period         = 5000;
	private static SJsnctrlSnWebAppSurveillanceThread thread = null;
	private static SJbaseSystemPropertiesManager sysPropMgr = null;
	private static SJcLoggerInterface   STD_LOGGER     = null;
	private static final String         JETTY_LOG       = "SN_Jetty-stdout.log";
	private static final String         JETTY_ERR_LOG    = "SN_Jetty-stderr.log";
	/**
	 * Used with String.matches, so the whole file name must match, e.g. "jna123.dll" is accepted
	 * but "xjna123.dll" is not.
	 */
	private static final String         REGEX          = "jna.*\\.dll";
	
	public static void main(String[] args) throws IOException, InterruptedException
	{
		String LOG_SUBTITLE    = "main";
		
		// When init fails, nothing is built or started; a failed lock has the same effect.
		if ( init() )
		{
			try
			{
				// The configured value is in seconds, e.g. "10" becomes 10000 ms; a missing key
				// gives "5", i.e. 5000 ms.
				Properties localProps  = SJcFileUty.loadProperties("webappctrl", "webappctrl.properties");
				String     periodTime = localProps.getProperty("SJ_SURVEILLANCE_PERIOD_TIME", String.valueOf(5));
				period = Long.parseLong(periodTime) * 1000;
			}
			catch (NumberFormatException e)
			{
				STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
										"properties file(" + endsWithFileSeparator("webappctrl") +
										"webappctrl.properties" + ") format is error. keyname (" +
										"SJ_SURVEILLANCE_PERIOD_TIME" + ")");
				
			}
			catch (Exception e)
			{
				STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
										"properties file(" + endsWithFileSeparator("webappctrl") +
										"webappctrl.properties" + ") format is NotFound. ");
			}
		    // For example, a configured "0" yields 0 ms, which would make the thread poll without
		    // pause, so the default is restored.
		    if ( period <= 0 )
		    {
		    	STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
		    							"period value error. (" + period + ")");
		    	period = 5000;
		    }
	        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	        						"period (" + String.valueOf(period) + ")");
	        SJcTRLogUty.info("Web Application Server", "TRSTNA000001", "Initializing", "jetty");
			// The commands are built before the export and cleanup steps, but the thread starts
			// only if the list survived every builder step.
			getCommmandLine();
			exportProcessInfo();
			deleteJnaTmpFile();
			if ( execCmdList != null )
			{
				STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, "START SERVICE COMMAND",
										new String(execCmdList.get(0)));
				STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, "STOP SERVICE COMMAND(STD)",
										new String(execCmdList.get(1)));
				STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, "STOP SERVICE COMMAND(PRE)",
										new String(execCmdList.get(2)));
				startSN2();
			}
	    }
	    // If init stopped because a path could not be resolved, STD_LOGGER was never obtained, so
	    // this condition keeps the final log from being written.
	    if (!("".equals(dkcPath) || "".equals(mappInstPath)))
	    {
	    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    							"End.");
	    }
	}
    

	private static boolean init()
    {
		String LOG_SUBTITLE    = "init";
		boolean result = true;
		try
		{			
			// Example: a working directory of /r/a/b/c/d/e gives dkcPath "/r/a/b/" (three levels
			// up) and mappInstPath "/r/" (five levels up).
			String wk_userdir = endsWithFileSeparator(System.getProperty("user.dir"));
		    dkcPath = SJsnctrlSnWebAppController.getMoveUpPathNoLogging(wk_userdir, 3);
		    // An empty result means the filesystem root was reached first; returning before the
		    // logger exists means nothing is logged in this case.
		    if ("".equals(dkcPath))
		    {
		        result = false;
		        return result;
		    }
		    mappInstPath = SJsnctrlSnWebAppController.getMoveUpPathNoLogging(wk_userdir, 5);
		    if ("".equals(mappInstPath))
		    {
		        result = false;
		        return result;
		    }
		    // Needs dkcPath, so it can only run after both paths are known.
		    initProperty();
		    STD_LOGGER = SJcLogUty.getLogger();
		    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
							        "Start.");
		    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
							        "mappInstPath is (" + mappInstPath + ")");
	 	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
						 			"dkcPath is (" + dkcPath + ")");
	 	    // From here on, anything printed to System.out or System.err ends up in the Jetty log
	 	    // files rather than on the console.
	 	    initializeJettyLog();
            // The lock sits under dkcPath; if it cannot be taken, init reports failure and main
            // does nothing more.
            lockPath = dkcPath + "LOCKFILE";
	    	if ( !SJsnctrlSnLockUtility.lock(lockPath) )
	    	{
	    		STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    					"SJsnctrlSnLockUtility.lock() error (" + lockPath + ")");
	    	    result = false;	
	    	}    
		}
	    catch (Exception ex)
	    {
	    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    								"Exception.", ex);
	        result = false;
	    }
		STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
        							"End.");
        return result;
    }

	private static void initProperty()
	{
		// Each property is filled in only when absent, so values given as -D options to this JVM
		// take precedence.
		if ( System.getProperty("SN_DataPath") == null )
	    {
			System.setProperty("SN_DataPath", dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_DATA);
	    }      
	    if ( System.getProperty("SN_EnvFile") == null )
	    {
	    	System.setProperty("SN_EnvFile", dkcPath + endsWithFileSeparator(SJsnctrlSnConst.SJ_DIR_NAME_SN2_ENVFILE) + "SN2_Startup.properties");
	    }
	    if ( System.getProperty("SN_EnvFileV") == null )
	    {
	    	System.setProperty("SN_EnvFileV", dkcPath + endsWithFileSeparator(SJsnctrlSnConst.SJ_DIR_NAME_SN2_ENVFILE) + "SN2_StartupV.properties");
	    }
	    if ( System.getProperty("SN_LogPath") == null )
	    {
	    	System.setProperty("SN_LogPath", "webappctrl");
	    }
	    if ( System.getProperty("SN_BasePath") == null )
	    {
	    	System.setProperty("SN_BasePath", dkcPath + "dkc200");
	    }
	    // The properties manager is created only after the defaults above exist, so it sees the
	    // final values.
	    sysPropMgr = new SJbaseSystemPropertiesManager();
		sysPropMgr.initialize(0);
	}
	public static void startSN2()
	{
		String LOG_SUBTITLE    = "startSN2";
		STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
							    "Start.");
		// Refuses to start a second surveillance thread while the previous one is still running.
		if ( (thread != null) && (thread.isAlive()) )
		{
			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					    "thread is alive.");
		} 
		else 
		{
			try 
			{
				// The thread receives the same list object, so it sees the fully assembled
				// commands.
				thread = new SJsnctrlSnWebAppSurveillanceThread(execCmdList, period, dkcPath);
				thread.start();
			} 
			catch (Exception ex) 
			{
				STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
										"Exception.", ex);
			}
		}
		STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"End.");
	}
	
    
    /**
     * Returns true only for an existing regular file; a null or empty path is logged and yields
     * false.
     */
    private static boolean isFileExists(String path)
    {
    	String LOG_SUBTITLE    = "isFileExists";
    	boolean result = false;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"Start.");
        if ((path == null) || ("".equals(path))) 
        {
        	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "path is null");
        }
        else
        {
            try
            {
        		File file = new File(path);
            	if( file.isFile() )
            	{
            		result = true;
            	}
            }
            catch (Exception e)
            {
    			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception.", e);
            }
        }
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"End.");
        return result;
    }

    /**
     * Same contract as isFileExists, but true only for an existing directory.
     */
    private static boolean isDirectoryExists(String path)
    {
    	String LOG_SUBTITLE    = "isDirectoryExists";
    	boolean result = false;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
		  						"Start.");
        if ((path == null) || ("".equals(path))) 
        {
        	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "path is null");
        }
        else
        {
            try
            {
            	File file = new File(path);
            	if( file.isDirectory() )
            	{
            		result = true;
            	}
    	    }
    	    catch (Exception e)
    	    {
    		    STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception.", e);
    	    }
        }
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
							   "End.");
    	return result;
    }

    /**
     * Creates only the last path level with mkdir, so the parent must already exist; an existing
     * path of any kind counts as success.
     */
    private static boolean execDirectoryMake(String path)
    {
        String LOG_SUBTITLE    = "execDirectoryMake";
        boolean result = true;
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	  								"Start.");
        File dirs;
        try {
			dirs = new File(path);
	        if ( !dirs.exists() )
	        {
	            if ( !dirs.mkdir() )
	            {
	    		    STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    		    					    "to many make directorys");
	    		    result = false;
	    	    }
			}
        }
        catch (Exception ex)
        {
			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"Exception.", ex);
    	    result = false;
        }
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"End.");
        return result;
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving the rest in place; a missing
     * path counts as success.
     */
    private static boolean clearWorkDirectory(File f)
    {
    	String LOG_SUBTITLE    = "clearWorkDirectory";
        if ( !f.exists() ) 
        {
            return true;
        }
        if ( (f.isFile()) && (!f.delete()) ) 
        {
	    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    						"A failed in the deletion of the file. (" + f.getPath() + ")");
            return false;
        }
        if ( f.isDirectory() )
        {
            File[] files = f.listFiles();
            for (File file : files)
            {
                if ( !clearWorkDirectory(file) ) {
                    return false;
                }
            }
            // The directory itself is deleted only after its contents, since File.delete fails on
            // a non-empty directory.
            if ( !f.delete() )
            {
		    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
		  				"A failed in the deletion of the file. (" + f.getPath() + ")");
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty path becomes just the separator, e.g. "webappctrl" gains a trailing
     * separator while "webappctrl" plus separator is returned unchanged.
     */
    public static String endsWithFileSeparator(String path)
    {
        if ( (path == null) || ("".equals(path)) )
        {
		    path = File.separator;
        }
        else if ( !path.endsWith(File.separator) )
        {
        	path += File.separator;
        }
        return path;
    }

    /**
     * Appends to the start command only. Example: key "-DSN_EnvFile" and path P give `
     * -DSN_EnvFile="P"`, and an empty key gives ` "P"`. When the file is missing, nothing is
     * appended and false is returned.
     */
    private static boolean chkFileMakeParameter(String wkpath, String optkey)
    {
    	String LOG_SUBTITLE    = "chkFileMakeParameter";
    	boolean result  = true;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	 									"start.");
        String wkval = " ";
        if ( (optkey != null) && (!"".equals(optkey)) )
        {
		    wkval = wkval + optkey + "=\"" + wkpath + "\"";
        }
        else
        {
        	wkval = wkval + "\"" + wkpath + "\"";
        }
        if ( !isFileExists(wkpath) )
        {
    	    STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    								"File not found " + wkpath);
    	    result = false;
        }
        else
        {
		    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
										wkpath);
		    execCmdList.get(0).append(wkval);
        }
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
									"end.");
    	return result;
    }

    
    /**
     * Mode 0 requires the directory to exist; mode 1 creates it if missing; mode 2 also wipes and
     * recreates an existing one. The start-command option is appended only when the outcome is
     * success.
     */
    private static boolean chkDirMakeParameter(String wkpath, String optkey, int mode)
    {
    	String LOG_SUBTITLE    = "chkDirMakeParameter";
    	boolean result = true;
    	File delFile;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"start.");
    	String wkval = " " + optkey + "=\"" + wkpath + "\"";
    	if ( !isDirectoryExists(wkpath) )
    	{
    		if( 0 == mode )
    		{
    			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
    									"Directory not found " + wkpath);
    			result = false;
    		} 
    		else if ( !execDirectoryMake(wkpath) ) 
    		{
    			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
    										"Directory not found " + wkpath);
    			result = false;
    		}
    	}
    	else if ( 2 == mode )
    	{
    		delFile = new File(wkpath);
    		// The wipe result is not checked; if the directory survives, execDirectoryMake sees it
    		// exists and still reports success.
    		clearWorkDirectory(delFile);
    		if ( !execDirectoryMake(wkpath) ) 
    		{
    			STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
											"Directory not found " + wkpath);
				result = false;
    		}
    	}
    	if ( result )
    	{
    		STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
    										wkpath);
    		execCmdList.get(0).append(wkval);
        }
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
    									"end.");
    	return result;
    }
 
    /**
     * Starts all three commands with the Java executable followed by -jar start.jar; both files
     * are checked even if the first is missing, so both errors get logged.
     */
    private static void getMakeProgramParameters()
    {
    	String LOG_SUBTITLE    = "getMakeProgramParameters";
    	boolean result = true;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
				 							"start.");
    	String wkval = mappInstPath + endsWithFileSeparator(SJsnctrlSnConst.SJ_DIR_NAME_OSS_JAVA) + "java.exe";
    	if ( !isFileExists(wkval) )
    	{
    		STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
									"File not found " + wkval);
    		result = false;
    	} 
    	else
    	{
    		STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
    										wkval);
    		execCmdList.get(0).append(wkval);
    		execCmdList.get(1).append(wkval);
    		execCmdList.get(2).append(wkval);
    	}
    	String wkpath = mappInstPath + endsWithFileSeparator(SJsnctrlSnConst.SJ_DIR_NAME_OSS_JETTY) + "start.jar";
    	// Everything appended after this -jar clause is passed to start.jar as program arguments
    	// rather than to the JVM.
    	wkval = " -jar \"" + wkpath + "\"";
    	if ( !isFileExists(wkpath) )
    	{
    		STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
    										"File not found " + wkpath);
    		result = false;
    	} 
    	else 
    	{
   			STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
											wkpath);
            execCmdList.get(0).append(wkval);
            execCmdList.get(1).append(wkval);
            execCmdList.get(2).append(wkval);
        }
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"end.");
        // Any missing file discards the whole list, which skips every later builder step.
        if ( !result )
        {
		    SJcTRLogUty.error("Web Application Server", "TRSTNA000003", 
		    				      "Failed : Failed to start a Storage Navigator.", "jetty");
            execCmdList = null;
        }
    }

    private static void getMakeConfFileParameters()
    {
    	String LOG_SUBTITLE    = "getMakeConfFileParameters";
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
    										"start.");
    	String wkpath = dkcPath + endsWithFileSeparator(SJsnctrlSnConst.SJ_DIR_NAME_SN2_ENVFILE) + "SN2_Startup.properties";
    	// The return value is ignored, so a missing startup file is only logged and omitted from
    	// the command; the list is kept.
    	chkFileMakeParameter(wkpath, "-DSN_EnvFile");
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
    								"end.");
    }
    
    private static void getMakeWorkDirectoryParameters()
    {
    	String LOG_SUBTITLE    = "getMakeWorkDirectoryParameters";
    	boolean result = true;
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"start.");
    	String wkpath = mappInstPath + SJsnctrlSnConst.SJ_DIR_NAME_CMN_ROOT;
	    // The two common-directory results are ignored; a missing one is logged and left off the
	    // command without failing the build.
	    chkDirMakeParameter(wkpath, "-DCmn_BasePath", 0);
	    wkpath = mappInstPath + SJsnctrlSnConst.SJ_DIR_NAME_CMN_DATA;
	    chkDirMakeParameter(wkpath, "-DCmn_DataPath", 0);
	    wkpath = dkcPath + "dkc200";
	    if ( !chkDirMakeParameter(wkpath, "-DSN_BasePath", 0) )
	    {
		    result = false;
	    }
	    wkpath = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_DATA;
	    if ( !chkDirMakeParameter(wkpath, "-DSN_DataPath", 0) )
	    {
		    result = false;
	    }
	    wkpath = mappInstPath + SJsnctrlSnConst.SJ_DIR_NAME_OSS_JETTY;
	    if ( !chkDirMakeParameter(wkpath, "-Djetty.home", 0) )
	    {
		    result = false;
	    }
	    wkpath = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_JETTY;
	    // Appended without a -D prefix, so it reaches start.jar as a plain name="value" argument.
	    if ( !chkDirMakeParameter(wkpath, "jetty.base", 0) )
	    {
		    result = false;
	    }	    
	    wkpath = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_LOGS;
	    // Logs and work directories use mode 1 and are created when absent; the other directories
	    // must already exist.
	    if ( !chkDirMakeParameter(wkpath, "-Djetty.logs", 1) )
	    {
		    result = false;
	    }
	    wkpath = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_WORK;
	    if ( !chkDirMakeParameter(wkpath, "-Djava.io.tmpdir", 1) )
	    {
		    result = false;
	    }
	    wkpath = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_CATALINA_BASE;
	    if ( !chkDirMakeParameter(wkpath, "-Dcatalina.base", 0) )
	    {
		    result = false;
	    }
	    // Any failure among the checked directories discards the list.
	    if ( !result )
	    {
		    SJcTRLogUty.error("Web Application Server", "TRSTNA000003", 
					                 "Failed : Failed to start a Storage Navigator.", "jetty");
		    execCmdList = null;
	    }
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
								    "end.");
    }

    private static void getMakePortNumberParameters()
    {
    	String LOG_SUBTITLE    = "getMakePortNumberParameters";
        String dkcKind = "";
        String  wkval   = "";
        boolean result = true;
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
	    							"start.");
	    try {
	    	// File drops the trailing separator, so "/r/a/b/" yields the id "b".
	    	File file = new File(dkcPath);
	    	dkcKind = file.getName();
            int   wpno   = getJettyStartPort(dkcKind);
            if ( wpno < 0 )
		    {
		    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									    "getJettyStartPort error code[" + String.valueOf(wpno) + "]");
		    	result = false;
		    }
		    else
		    {
		        // The start port goes on the start command only.
		        wkval = " -Djetty.port=" + String.valueOf(wpno);
		        execCmdList.get(0).append(wkval);
		    }
            // Index 0 goes on the start and standard stop commands; index 1, the port originally
            // recorded, goes on the third command so a server still bound there can be stopped.
            int[] portNoArray = getJettyStopPort(dkcKind);
            wpno = portNoArray[0];
	        if ( wpno < 0 )
		    {
		    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									       "getJettyStopPort error code[" + String.valueOf(wpno) + "]");
	    	    result = false;
		    } 
		    else
		    {
		        wkval = " -DSTOP.PORT=" + String.valueOf(wpno);
                execCmdList.get(0).append(wkval);
                execCmdList.get(1).append(wkval);
                wkval = " -DSTOP.PORT=" + String.valueOf(portNoArray[1]);
                execCmdList.get(2).append(wkval);
            }
	    }
	    catch (Exception ex) 
	    {
	    	STD_LOGGER.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
									"Exception.", ex);
    	    result = false;
    	}
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, 
									"end.");
	    if ( !result )
	    {
		    execCmdList = null;
	    }
    }

    private static void getMakeOtherParameters()
    {
    	String LOG_SUBTITLE    = "getMakeOtherParameters";
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
	    								"start.");
    	// The stop key is added to all three commands, so the stop commands can authenticate
    	// against the running server.
    	String  wkval   = " -DSTOP.KEY=\"" + "STOP_KEY_PLACEHOLDER" + "\"";
        execCmdList.get(0).append(wkval);
        execCmdList.get(1).append(wkval);
        execCmdList.get(2).append(wkval);
	    // Only the two stop commands get --stop; that flag is all that separates them from the
	    // start command.
	    wkval = " --stop";
	    execCmdList.get(1).append(wkval);
	    execCmdList.get(2).append(wkval);
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
		    								"end.");
    }
    
    private static void getCommmandLine()
    {
    	String LOG_SUBTITLE    = "getCommmandLine";
    	STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
          									"start.");
        // The three builders must exist before any builder step appends to them by index.
        execCmdList = new ArrayList<StringBuilder>();
        execCmdList.add(new StringBuilder());
        execCmdList.add(new StringBuilder());
        execCmdList.add(new StringBuilder());
        getMakeProgramParameters();
        // Each builder may null the list, so every later step is guarded; without the check, get()
        // would throw.
        if ( execCmdList != null )
        {
    	    getMakeConfFileParameters();
        }
        if ( execCmdList != null )
        {
        	getMakeWorkDirectoryParameters();
        }
        if (execCmdList != null)
        {
           	getMakePortNumberParameters();
        }
	    if ( execCmdList != null )
	    {
    		getMakeOtherParameters();
	    }
	    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
            									"end.");
    }
    
    /**
     * Walks up mlevel parents and returns the result with a trailing separator. Reaching the root
     * early, or any exception, yields "". A count of 0 returns the path unchanged apart from the
     * added separator.
     */
    public static String getMoveUpPathNoLogging(String path, int mlevel)
    {
        try
        {
        	String curdir = path;
        	for (int i = 0; i < mlevel; i++)
            {
        		File currentDirectory = new File(curdir);
        		curdir = currentDirectory.getParent();
        		if (curdir == null)
        		{
        			curdir = "";
                    break;
                }
            }
        	if (curdir == null)
        	{
        		curdir = "";
            }
        	else if (!"".equals(curdir))
        	{
        		curdir = endsWithFileSeparator(curdir);
            }
        	return curdir;
        }
        catch (Exception ex) 
        {
        	return "";
        }
    }

    /**
     * Routes stdout and stderr to two separate loggers through PrintStream wrappers, replacing the
     * process-wide streams.
     */
    private static void initializeJettyLog()
    {
        SJcLoggerInterface loggerJetty		 = SJcLogUty.getLogger(JETTY_LOG);
        SJcLoggerInterface logger_err_Jetty = SJcLogUty.getLogger(JETTY_ERR_LOG);
        SJcTomcatOutputStream os = new SJcTomcatOutputStream(loggerJetty);
        PrintStream ps = new PrintStream(os);
        SJcTomcatOutputStream osr = new SJcTomcatOutputStream(logger_err_Jetty);
        PrintStream psr = new PrintStream(osr);
        System.setOut(ps);
        System.setErr(psr);
    }

    /**
     * Deletes files in the work directory whose names match REGEX and logs each deletion result. A
     * missing directory makes listFiles return null, so nothing happens.
     */
    private static void deleteJnaTmpFile()
    {
        String LOG_SUBTITLE  = "deleteJnaTmpFile";
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");
        String tmpDir = dkcPath + SJsnctrlSnConst.SJ_DIR_NAME_SN2_WORK;
        if ( tmpDir != null )
        {
            File   file;
        	file = new File(tmpDir);
        	File[] jFiles = file.listFiles(getFileRegexFilter(REGEX));
        	if ( jFiles != null )
        	{
                for ( File jFile : jFiles )
                {
                    boolean result = jFile.delete();
                    STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "File = " + jFile.getName() + " [" + result + "]");
                }
        	}
        }
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");
    }

    private static FilenameFilter getFileRegexFilter(String regex)
    {
        return new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
    			boolean ret;
                ret = (name.matches(regex));
                return ret;
            }
        };
    }
    
    /**
     * A negative result means no usable port; otherwise the recorded port is kept if it can be
     * bound, or a newly obtained one is used.
     */
    private static int getJettyStartPort(String dkcid)
    {
    	int port;
        port = SJsncPortManager.getPortNo("DeviceJettyStart", dkcid, false);
        if ( port < 0 ) 
        {
            port = regetPort("DeviceJettyStart", dkcid);
        } 
        else
        {
            port = checkPort("DeviceJettyStart", dkcid, port);
        }
        return port;
    }

    /**
     * Example: recorded 8005 that cannot be bound, reassigned 8006 gives {8006, 8005}; nothing
     * recorded and a new 8006 gives {8006, 8006}.
     */
    private static int[] getJettyStopPort(String dkcid)
    {
        int[] port = new int[2];
        int port_pre = -1;
        int port_assign = SJsncPortManager.getPortNo("DeviceJettyStop", dkcid, false);
        if (port_assign < 0) 
        {
            port_assign = regetPort("DeviceJettyStop", dkcid);
        } 
        else 
        {
            port_pre = port_assign;
            port_assign = checkPort("DeviceJettyStop", dkcid, port_assign);
        }
		port[0] = port_assign;
		if (port_pre == -1)
		{
			port[1]  = port_assign;
		}
		else
		{
			port[1]  = port_pre;
		}
		return port;
    }

    /**
     * Asks the port manager for a new port; a negative result writes a trace error whose code
     * distinguishes the start port from the stop port.
     */
    private static int regetPort(String funcName, String dkcid)
    {
        int port = SJsncPortManager.regetPortNo(funcName, dkcid, false);
        if ( port < 0 ) 
        {
        	if ( "DeviceJettyStart".equals(funcName) )
        	{
        		SJcTRLogUty.error("Web Application Server", "TRSTNA000008", 
							      "Failed : Failed to start a Storage Navigator. Because the starting port is alerady in use.", "jetty");
        	} 
        	else
        	{
        		SJcTRLogUty.error("Web Application Server", "TRSTNA000009", 
							      "Failed : Failed to start a Storage Navigator. Because the stopping port is alerady in use.", "jetty");
        	}
        }
        return port;
    }

    /**
     * Checks that the port is free by briefly binding a ServerSocket and closing it again. A bind
     * failure switches to a reassigned port, which is returned without being checked. The check
     * only shows the port was free at that moment.
     */
    private static int checkPort(String funcName, String dkcid, int port)
    {
    	String LOG_SUBTITLE  = "checkPort";
        ServerSocket socket = null;
        try 
        {
            socket = new ServerSocket(port);
        } 
        catch (Exception e) 
        {
        	STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Port connection failed. port = " + port, e);
            port = regetPort(funcName, dkcid);
        } 
        finally 
        {
            try 
            {
                if ( socket != null )
                {
                    socket.close();
                }
            } 
            catch (IOException ex)
            {
            	STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception occured. ", ex);
            }
        }
        return port;
    }
    
    /**
     * Runs the batch file named by COMMAND_EXPORT_DIR, resolved under the common data directory,
     * through "cmd /c" with stderr merged into stdout. A missing property only logs a warning, and
     * the command's outcome is not checked.
     */
    private static void exportProcessInfo()
    {
        String LOG_SUBTITLE  = "exportProcessInfo";
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,"Start.");
        ArrayList<String> execBatcmd = new ArrayList<String>();
        String cmnDataPath = mappInstPath  + SJsnctrlSnConst.SJ_DIR_NAME_CMN_DATA;
        String batFile     = SJcPropertiesUty.getPropertiesString("COMMAND_EXPORT_DIR");
        if ( batFile == null )
        {
            STD_LOGGER.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,"batFile Undefined.");
            return;
        }
        String batFilePath = endsWithFileSeparator(cmnDataPath) + batFile;
        execBatcmd = SJcExecCmdUty.createStrcmd("cmd", "/c"  , batFilePath, "2>&1");
        SJcExecCmdUty.execCmd(execBatcmd);
        STD_LOGGER.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,"End.");
    }
}
