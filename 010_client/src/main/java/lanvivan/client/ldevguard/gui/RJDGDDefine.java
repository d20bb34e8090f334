/*
 * Gathers constants shared by the LDEV Guard screens: size limits, VTOC defaults, guard status
 * bytes, volume kinds, an emulation type name and applet parameter keys. One helper prints the
 * usage of the parameters to standard output.
 */
package lanvivan.client.ldevguard.gui;

public class RJDGDDefine {
	
	private static final String CLASSNAME = "RJDGDDefine"; 
		
	public static final String LDEVGUARD_PPNAME = "LDEV Guard";

	public static final int CLIENT_SVP = 99;
	
	public static final int MAX_CU = 64;
	public static final int MAX_LDEV = 256;
	public static final int MAX_CYLINDER_BEAM = 9;
	public static final int MAX_HEADER_BEAM = 2;	

	public static final int VTOC_ED_CYL_MAX = 999999999;
	public static final int VTOC_DEF_ST = 0x01;
	public static final int VTOC_DEF_ED = 0x0e;

	/**
	 * Values above 0x7F need the (byte) cast and come out negative: 0x80 is -128, 0x81 is -127,
	 * 0x82 is -126 and 0x84 is -124. A byte status must therefore be compared with these
	 * constants, not with int literals such as 0x80, which never equal a byte.
	 */
	public static final byte GUARD_INHIBIT = 0x0;
	public static final byte GUARD_RW = (byte)0x80;
	public static final byte GUARD_PROTECT = (byte)0x81;
	public static final byte GUARD_RO = (byte)0x82;
	public static final byte GUARD_WO = (byte)0x84;
	/**
	 * These four names repeat the values of GUARD_INHIBIT, GUARD_RW, GUARD_RO and GUARD_WO, so
	 * both names in each pair match the same status byte.
	 */
	public static final byte GUARD_CANTGUARD = (byte)0x0;
	public static final byte GUARD_READWRITE = (byte)0x80;	
	public static final byte GUARD_READONLY = (byte)0x82;	
	public static final byte GUARD_WRITEONLY = (byte)0x84;
	
	public static final int VOL_MF = 0x01;
	public static final int VOL_INT = 0x02;
	public static final int VOL_OPEN = 0x03;
	
	public static final String EML_TYPE_3390V = "3390-V";

	
	/**
	 * Keys of applet parameters; as string keys they must match the parameter names character for
	 * character.
	 */
	public static final String APPPARM_OUTPUTLEVEL = "LDEVGUARD_OUTPUTLEVEL";
	public static final String APPPARM_COMFOCUSSAVED = "LDEVGUARD_ENABLE_FOCUSSAVED";
	public static final String APPPARM_DLGRESIZEABLE = "LDEVGUARD_ENABLE_RESIZEABLE";
	public static final String APPPARM_SCRSELECTALLBTN = "LDEVGUARD_ENABLE_SELECTALL";	
	public static final String APPPARM_TAHREORDER = "LDEVGUARD_ENABLE_REORDER";
	public static final String APPPARM_MENUICONVISIBLE = "LDEVGUARD_ENABLE_MENUICON";
	public static final String APPPARM_INPUTBEGINVTOC = "LDEVGUARD_ENABLE_BEGINEDIT";
	public static final String APPPARM_MEMORYCHECK = "LDEVGUARD_ENABLE_MEMORYCHECK";
	public static final String APPPARM_MEMORYDELAY = "LDEVGAURD_MEMORY_DELAY";
	public static final String APPPARM_SHOWROWHEADER = "LDEVGUARD_ENABLE_ROWHEADER";
	public static final String APPPARM_ALWAYS_ENABLED = "LDEVGUARD_ENABLE_PPTAB";
	public static final String APPPARM_POLLINGINTERVAL = "LDEVGUARD_POLLING_INTERVAL";

	/**
	 * Prints one usage line per parameter, giving the key and then a bracketed hint of the
	 * accepted values, such as LDEVGUARD_POLLING_INTERVAL [3-15].
	 */
	public static void _printAppletParameters() {
		System.out.println(APPPARM_OUTPUTLEVEL + " [0-9]");
		System.out.println(APPPARM_COMFOCUSSAVED + " [ON]");
		System.out.println(APPPARM_DLGRESIZEABLE + " [ON]");
		System.out.println(APPPARM_TAHREORDER + " [ON]");
		System.out.println(APPPARM_INPUTBEGINVTOC + " [ON]");
		System.out.println(APPPARM_MEMORYCHECK + " [ON]");
		System.out.println(APPPARM_MEMORYDELAY + " [(milli seconds)]");
		System.out.println(APPPARM_SHOWROWHEADER + " [ON]");
		System.out.println(APPPARM_ALWAYS_ENABLED + " [ON]");
		System.out.println(APPPARM_POLLINGINTERVAL + " [3-15]");
	}
}
