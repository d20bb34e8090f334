/*
 * Command-line client that either calls one method of the provider status service over WBEM or
 * checks locally whether the server process for this device is running. main builds an instance,
 * whose constructor parses the options, resolves method, credentials and port, and builds the
 * target object path; execOperation then chooses the path, and its result becomes the exit code.
 * The -m option decides the path: SUSPEND, STOP, CANCEL and SHUTDOWN invoke a CIM method, VALIDATE
 * only looks for the process, and GETSTATE also reads the status file. A missing or unknown -m
 * prints usage and exits with -2.
 */
package com.elbelio.smi.client;

import com.elbelio.smi.cache.DeviceData;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.utilities.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import lanvivan.sn2.base.property.SJbaseSystemPropertiesManager;
import lanvivan.sn2.com.utility.SJcEnvUty;

public class SetProviderStatus {

    private static final String CLASS_NAME = "HITACHI_ProviderStatusService";
    private static final String SUSPEND_METHOD_NAME = "SuspendService";
    private static final String CANCEL_METHOD_NAME = "CancelSuspendService";
    private static final String STOP_METHOD_NAME = "StopService";
    private static final String SHUTDOWN_METHOD_NAME = "ShutdownService";
    /**
     * Set from the DEBUG environment variable in main; when true, progress and stack traces go to
     * standard error.
     */
    protected static Boolean DEBUG = false;
    /**
     * Matches the server's main class name inside a process command line; validateRunning uses it
     * to spot a running server.
     */
    private static Pattern regEx = Pattern.compile("com\\.ws\\.wbem\\.jserver\\.StartJWBEMServer"); 
    
    public static void main(String[] args) {
        // Stays 1 if construction or the operation throws, so any such failure ends with exit code
        // 1.
        int code = 1;
        try {
            String debugStr = System.getenv("DEBUG");
            // Boolean parsing gives true only for "true" in any letter case.
            DEBUG = null == debugStr ? false : new Boolean(debugStr);  
            if(DEBUG)
                System.err.println("Debug: "+DEBUG);
            SetProviderStatus sps = new SetProviderStatus(args);
            code = sps.execOperation();
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {
            if(DEBUG)
                System.err.println("execOperation returned: "+code);
        }
        System.exit(code);
    }
    /**
     * Options keyed by name without the leading dash; checkCmdLine also fills u, p and port in
     * here.
     */
    private final Map<String, String> cli;
    private final Resources resources = new Resources(SetProviderStatus.class.getCanonicalName());
    private String method;
    private String scheme;
    private String host;
    private String namespace;
    private String port;
    private final CIMObjectPath providerStatusOP;
    /**
     * getState and validate are set by checkCmdLine from -m and send execOperation to the local
     * checks.
     */
    private boolean getState=false;
    private boolean validate = false;

    /**
     * Each dash argument starts an option with an empty value, and the next plain argument
     * replaces that value. For "-u admin -x -port 5990" the map gets u="admin", x="", port="5990".
     * A second plain argument overwrites the same option, and a plain argument before any dash
     * argument has no option to attach to.
     */
    public static Map<String, String> parseCommandLine(String[] argv) {

        Hashtable<String, String> ht = new Hashtable<String, String>();

        String lastArg = null;

        for (String arg : argv) {
            String option = null;
            String value = "";
            if (arg.startsWith("-")) {
                lastArg = option = arg.substring(1);
            } else //indicates without -
            {
                option = lastArg;
                value = arg;
            }
            // value is never null, so only a plain argument before any option reaches the else
            // branch.
            if (null != option && null != value) {
                ht.put(option, value);
            } else {
                System.out.print("invalid option or value ");
                System.out.println(option + " - " + value);
            }
        }

       return ht;
    }
    
    public SetProviderStatus(String[] args) throws IOException {
        cli = parseCommandLine(args);
        
        
        // Must run before the URL handling below, which reads the port that checkCmdLine fills in.
        checkCmdLine();

        String urlStr = cli.get("url");
        // Without -url the target is the local server over https in the interop namespace.
        if(null == urlStr) {
            scheme = "https";
            host = "127.0.0.1";
            namespace = "interop";
            port = cli.get("port");
        } else {
            URL url;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                System.err.println("Specified URL is invalid: "+urlStr);
                throw e;
            }
            scheme = url.getProtocol();
            host = url.getHost();
            namespace = url.getPath();
            int urlPort = url.getPort();
            // getPort returns -1 when the URL names no port, and the -port value or the discovered
            // default is used instead.
            port = -1 == urlPort ? cli.get("port") : Integer.toString(urlPort);
        }
        providerStatusOP =    new CIMObjectPath(scheme, host, 
              port, namespace, CLASS_NAME, null);
    }
    private void checkCmdLine() {
        if(null != cli.get("m")){
        // Matching is case-insensitive through toUpperCase; usage() exits the JVM, so after this
        // switch either method or one of the two flags is set.
        switch(cli.get("m").toUpperCase()) {
            case "SUSPEND":
                method = SUSPEND_METHOD_NAME;
                break;
            case "STOP":
                method = STOP_METHOD_NAME;
                break;
            case "CANCEL":
                method = CANCEL_METHOD_NAME;
                break;
            case "SHUTDOWN":
                method = SHUTDOWN_METHOD_NAME;
               // SHUTDOWN replaces -u and -p with the management credentials from the local tools,
               // when those classes are present.
               useJSanSN2Tools(); 
                break;
            case "GETSTATE":
                getState=true;
                break;       
            case "VALIDATE":
               validate = true;
               break;
            default:
                usage();
        }
        } else {
            usage();
        }
        // Missing user or password default to empty strings; this runs after the SHUTDOWN branch,
        // so it only fills what is still absent.
        if(null == cli.get("u"))
            cli.put("u", "");
        if(null == cli.get("p"))
            cli.put("p", "");
        
        // Without -port the port comes from the properties file found by getPort, or "5989" when
        // the search fails.
        if(null == cli.get("port")) {
            try {
                cli.put("port", getPort());
            } catch (IOException e) {
                cli.put("port", "5989");
                if(DEBUG) {
                    System.err.println("Unable to determine server port, using default");
                    e.printStackTrace();
                }
            }
        }
    }
    
    private WBEMClient connect() throws MalformedURLException {
        UserPrincipal userPr = new UserPrincipal(cli.get("u"));
        PasswordCredential pwCred = new PasswordCredential(cli.get("p"));

        // The Subject carries the user principal and password credential that the client receives
        // on initialize.
        Subject subject = new Subject();
        subject.getPrincipals().add(userPr);
        subject.getPrivateCredentials().add(pwCred);

        WBEMClient cc = null;
        
        try {
            // The -ws option selects the client protocol, with CIM-XML as the default.
            String protocol = null == cli.get("ws") ? "CIM-XML" : cli.get("ws");
           
                cc = WBEMClientFactory.getClient(protocol);
          
            Locale[] l = {Locale.ENGLISH};
            cc.initialize(providerStatusOP, subject, l);
        } catch (WBEMException e) {
            e.printStackTrace();
            System.out.println("Received error when trying to retrieve client handle");
            // A client that cannot be initialized ends the process with exit code -1.
            System.exit(-1);
        }
        
        return cc;
    }
    
    private int execOperation() throws IOException {
        int ret = 1;
        
        // VALIDATE returns 1 if a matching server process is found and 0 if not; GETSTATE turns
        // "not running" into 2 and, when running, returns the code from the status file.
        if(validate || getState) {
            ret = validateRunning();
            if(0==ret && getState) {
                ret = 2;
            } else if(1==ret && getState) {
                ret = getStatusInfo();
            } 
        } else {
            try(WBEMClient cc = connect()) {
                // The method takes no input arguments; one output slot is passed.
                CIMArgument<?>[] inArgs = new CIMArgument[0];
                CIMArgument<?>[] outArgs = new CIMArgument[1];
                Object cvResult = cc.invokeMethod(providerStatusOP, method, inArgs, outArgs);
                // A numeric return value becomes the exit code; any other result, or an exception,
                // leaves 1.
                if(null != cvResult && cvResult instanceof Number) {
                    ret = ((Number)cvResult).intValue();
                }
                System.out.println( providerStatusOP.getObjectName() + "." + method + " " +
                      resources.loadString("RETURNED") + " " + cvResult);
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        
        return ret;
    }
    
    private String getPort() throws IOException {
        TCPPEFileFinder finder = new TCPPEFileFinder();
        // Walks the tree below the current directory; when the finder reports no file, the default
        // port is used.
        Files.walkFileTree(Paths.get("."), finder);
        String tcpeFile = finder.getTcppeFile();
        String ret;
        if(null != tcpeFile) {
        Properties tcpe = new Properties();
            tcpe.load(new FileInputStream(tcpeFile));
            ret = tcpe.getProperty("cim-xml.https.portnumber", "5989");            
        } else {
            ret = "5989";
        }
        return ret;
    }
    private int getStatusInfo() {
        // -1 is returned when jserver.status is missing, unreadable or not in the expected form.
        int ret = -1;
        File statusFile = new File("jserver.status");
        if(DEBUG)
            System.err.println("Examining "+statusFile.getAbsolutePath());
        if(statusFile.exists()) {
            if(DEBUG)
                System.err.println("jserver.status exists");
            String statusLine = null;
            try(BufferedReader in = new BufferedReader( new FileReader(statusFile))){
                if(DEBUG)
                    System.err.println("Reading status line");
                statusLine = in.readLine();
                if(DEBUG)
                System.err.println("Read in: "+statusLine);
                } catch(IOException e) {
                    System.err.printf(resources.loadString("FILE_EXCEPTION"), e);
                    if(DEBUG)
                        e.printStackTrace();
                }
            
            if(null != statusLine) {
                // Expects "<status>(Detail Code <digits>)": the text before the marker is the
                // status name and the text up to the first ')' is the detail code. A marker at
                // index 0 leaves no status name and counts as invalid.
                int parenIdx = statusLine.indexOf("(Detail Code ");
                if(parenIdx > 0) {
                    String status = statusLine.substring(0, parenIdx);
                    int spaceIdx = parenIdx + "(Detail Code ".length();
                    parenIdx = statusLine.indexOf(')');
                    // The first ')' must come after the marker, otherwise the detail code format
                    // is reported as invalid.
                    if(spaceIdx > 0 && parenIdx > spaceIdx ) {
                        String dcStr = statusLine.substring(spaceIdx, parenIdx);
                        ret = parseStatusValues(status, dcStr);
                    } else {
                        System.err.printf(resources.loadString("INVALID_DC_FORMAT"), 
                                statusLine);
                    }
                } else {
                   System.err.printf(resources.loadString("INVALID_FORMAT"), statusLine);
                }
            } else {
                System.err.printf(resources.loadString("INVALID_FORMAT"), statusLine);     
            }
        }
        
        return ret;
    }
    /**
     * Packs status and detail code into one number: the position of the matching ProviderStatus
     * constant followed by the detail code digits. A match at index 3 with detail code "12" gives
     * "312", so 312; for Initializing only the index is used. A name that matches no constant
     * gives 0.
     */
    private int parseStatusValues(final String status, final String dcStr) {
        if(DEBUG)
            System.err.println("ParseStatusValue: "+status+", "+dcStr);
        int ret;
        final ProviderStatusUtils.ProviderStatus values[] = ProviderStatusUtils.ProviderStatus.values();
        int x;
        for(x=0;x<values.length; x++) {
            ProviderStatusUtils.ProviderStatus value = values[x];
            // Comparison ignores case; x ends equal to values.length when nothing matches.
            if(value.name().equalsIgnoreCase(status))
                break;
        }
        if(x < values.length) {
            final StringBuilder statusStr = new StringBuilder(Integer.toString(x));
            if(values[x] != ProviderStatusUtils.ProviderStatus.Initializing)
                statusStr.append(dcStr);
            // A non-numeric detail code makes parseInt throw; nothing catches it before main,
            // which then exits with 1.
            ret = Integer.parseInt(statusStr.toString());
        } else {
            ret = 0;
        }
        return ret;
    }
    
    /**
     * Prints the option help and ends the process with exit code -2, so no caller continues past
     * it.
     */
    private void usage() {
        System.out.println(resources.loadString("INVALID_CMD_LINE"));
        System.out.println(resources.loadString("OPTIONS"));
        System.out.println("\t-u "+resources.loadString("USER"));
        System.out.println("\t-p "+resources.loadString("PWD"));
        System.out.println("\t-m "+resources.loadString("MTHD"));
        System.out.println("\t-port "+resources.loadString("PORT"));
        System.out.println();
        System.out.println(resources.loadString("EXAMPLE2"));
        System.exit(-2);
    }
    private void useJSanSN2Tools() {
        try {
            // The empty path resolves to the working directory, which DeviceData uses when setting
            // system properties.
            final Path currentRelativePath = Paths.get("");
            final String currentDir = currentRelativePath.toAbsolutePath().toString();
            DeviceData.setSystemProperties(currentDir);
            SJbaseSystemPropertiesManager clsEnv = null;
            try {
              // A missing properties manager class is only noted in debug mode, and the
              // credentials are still read afterwards.
              clsEnv = new SJbaseSystemPropertiesManager ();
              clsEnv.initialize (0);
            } catch(NoClassDefFoundError d) {
                if(DEBUG)
                    System.err.println("Unable to get SN2 data. Maybe running remotely, skipping");
            }
            cli.put("u",    SJcEnvUty.getManageUserName ());
            cli.put("p" ,SJcEnvUty.getManagePassword ());
        } catch(NoClassDefFoundError d) {
            if(DEBUG)
                d.printStackTrace();
        }
    }
    private int validateRunning() throws IOException{
        int ret = 0;
        if(DEBUG)
            System.err.println("Validating if server is running via wmic.exe");
    // Lists the command line of every javaw.exe process through wmic, so this check relies on
    // Windows with wmic available.
    Process p = Runtime.getRuntime 
            ().exec("wmic process where (name=\"javaw.exe\") get commandline");
    // Closing the child's input lets wmic run without waiting for input.
    p.getOutputStream().close();
    
   
    try(BufferedReader bri = new BufferedReader( new InputStreamReader(p.getInputStream()))) {
        String line;
        // The loop stops at the first line matching this device, because ret is then 1.
        while(0 == ret && null !=  (line = bri.readLine())) {
            Matcher matcher = regEx.matcher(line);
            if(matcher.find()) {
                if(DEBUG) {
                    System.err.println("Found running javaw process: "+line);
                    System.err.println("Checking device dir"+System.lineSeparator()+
                            "sdir: "+cli.get("sdir")+System.lineSeparator()+
                            "ldir: "+cli.get("ldir"));
                }
                
                // A server counts as this device's only if its command line contains the -sdir or
                // -ldir value; with neither option given, nothing matches and 0 is returned.
                if((null != cli.get("sdir") && line.contains(cli.get("sdir")))
                        || (null != cli.get("ldir") && line.contains(cli.get("ldir")))) {
                    if(DEBUG)
                        System.err.println("javaw process matches this device");
                    ret = 1;
                } else {
                    if(DEBUG)
                    System.err.println("javaw process does not match this device");
                }
            }
        }
    }
    if(DEBUG)
        System.err.println("Found "+(0 == ret ? "no " : "")+"running J Server for this device.");
    return ret;
    }
}
