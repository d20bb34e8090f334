package lanvivan.snctrl.com;

import java.io.File;

/**
 * Directory names of the web app controller, relative to the install root (mappInstPath, OSS_
 * and CMN_ names) or to the DKC folder (dkcPath, SN2_ names).
 */
public class SJsnctrlSnConst
{
	/** Folder of the bundled java.exe. */
	public static final String SJ_DIR_NAME_OSS_JAVA = "OSS" + File.separator + "java" + File.separator + "bin";
	/** Jetty home, holding start.jar. */
	public static final String SJ_DIR_NAME_OSS_JETTY = "OSS" + File.separator + "jetty";
	/** Root of the common files. */
	public static final String SJ_DIR_NAME_CMN_ROOT = "Cmn";
	/** Common data, holding the export batch. */
	public static final String SJ_DIR_NAME_CMN_DATA = "Cmn" + File.separator + "data";
	/** The DKC's SN2 data (SN_DataPath). */
	public static final String SJ_DIR_NAME_SN2_DATA = "dkc200" + File.separator + "SN2Files";
	/** Folder of SN2_Startup.properties and SN2_StartupV.properties. */
	public static final String SJ_DIR_NAME_SN2_ENVFILE = SJ_DIR_NAME_SN2_DATA + File.separator + "env";
	/** The DKC's Jetty base (jetty.base). */
	public static final String SJ_DIR_NAME_SN2_JETTY = "jetty";
	/** Jetty's logs, made when missing. */
	public static final String SJ_DIR_NAME_SN2_LOGS = SJ_DIR_NAME_SN2_JETTY + File.separator + "logs";
	/** Jetty's work and temporary directory, made when missing. */
	public static final String SJ_DIR_NAME_SN2_WORK = SJ_DIR_NAME_SN2_JETTY + File.separator + "work";
	/** catalina.base of the web application: the Jetty base. */
	public static final String SJ_DIR_NAME_SN2_CATALINA_BASE = SJ_DIR_NAME_SN2_JETTY;
}
