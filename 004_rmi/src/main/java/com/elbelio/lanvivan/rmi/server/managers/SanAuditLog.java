/*
 * Writes one audit-log entry for a single remote request, on its own thread. The static
 * initialize() must run first: it looks up the remote object and four audit interfaces, which all
 * instances share. Each instance keeps its own data, request, response and audit template. run()
 * opens an audit handle and merges matching members of the request and then the response into the
 * template. It flattens the template into text such as Key=value, Name{...} and Name[i]{...}, and
 * sends that text as detail chunks of at most 511 characters. It then writes the entry with the
 * function name, operation and result, and closes the handle only when that write reports
 * ErrorCode 0.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanClass;
import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.util.List;
import java.util.logging.Logger;

public class SanAuditLog extends Thread {
    /**
     * Static and reassigned by every constructor from SanRmiServer.getLogger(), so all instances
     * log through the same logger.
     */
    protected static Logger logger;
    /**
     * Remote object that performs every privateinvoke call; set only by initialize(), so
     * constructing and running an instance before initialize() leaves it null.
     */
    protected static SanRemoteObject robj;
    /**
     * Session data passed with every privateinvoke call; valueType also reads StorageInfo.Model
     * from it to choose a port table.
     */
    protected SanData data;

    /**
     * Audit template: its member classes decide which request and response members are copied and
     * printed, and its attrs supply displayname and funcname.
     */
    protected SanData auditLogData;
    /**
     * The four interface handles below are looked up by name in initialize() and shared by all
     * instances; each call clones the interface's request before filling it.
     */
    protected static SanInterface isetdetail;
    protected static SanInterface icreatehandle;
    protected static SanInterface iwritelog;
    protected static SanInterface iclosehandle;
    protected String funcname;
    protected String operation;
    protected String parameter;
    protected String result;
    protected SanRequest requestData;
    protected SanResponse responseData;
    /**
     * Two-element message id read from an ErrorInfo object; topErrInfo and checkResult read only
     * indexes 0 and 1 of whatever array getIntArray returns.
     */
    protected int[] messageId = new int[2];
    /**
     * Initial capacity of the text buffer only; chunks sent to the detail interface are cut at 511
     * characters by checkParamSize, not at this size.
     */
    protected static final int PARAM_SIZE = 1024;
    /**
     * Flattened audit text not yet sent; checkParamSize sends and removes its first 511 characters
     * whenever it reaches that length.
     */
    protected StringBuilder param;
    /**
     * Handle returned by the create-handle call; every detail, write and close request carries it.
     */
    protected long audithandle;
    /**
     * True until the first detail chunk is sent, so the receiver gets FirstFlg=true on exactly one
     * chunk per entry.
     */
    protected boolean flg = true;


    /**
     * Port-label table with 16 entries, used when StorageInfo.Model is 8320; an int member with
     * displayformat "%[Port]" is an index into it, e.g. index 5 gives "3B".
     */
    private static final String[] portlocation_s = {
        "1A", "3A", "5A", "7A",
        "1B", "3B", "5B", "7B",
        "2A", "4A", "6A", "8A",
        "2B", "4B", "6B", "8B"
    };

    /**
     * Port-label table with 64 entries, used when StorageInfo.Model is 8340; the index must be
     * below 64.
     */
    private static final String[] portlocation_m = {
        "1A", "3A", "5A", "7A",
        "1B", "3B", "5B", "7B",
        "1C", "3C", "5C", "7C",
        "1D", "3D", "5D", "7D",
        "1E", "3E", "5E", "7E",
        "1F", "3F", "5F", "7F",
        "1G", "3G", "5G", "7G",
        "1H", "3H", "5H", "7H",
        "2A", "4A", "6A", "8A",
        "2B", "4B", "6B", "8B",
        "2C", "4C", "6C", "8C",
        "2D", "4D", "6D", "8D",
        "2E", "4E", "6E", "8E",
        "2F", "4F", "6F", "8F",
        "2G", "4G", "6G", "8G",
        "2H", "4H", "6H", "8H"
    };

    /**
     * Port-label table with 128 entries, used when StorageInfo.Model is 8360; the index must be
     * below 128.
     */
    private static final String[] portlocation_h = {
        "1A", "3A", "5A", "7A",
        "1B", "3B", "5B", "7B",
        "1C", "3C", "5C", "7C",
        "1D", "3D", "5D", "7D",
        "1E", "3E", "5E", "7E",
        "1F", "3F", "5F", "7F",
        "1G", "3G", "5G", "7G",
        "1H", "3H", "5H", "7H",
        "1J", "3J", "5J", "7J",
        "1K", "3K", "5K", "7K",
        "1L", "3L", "5L", "7L",
        "1M", "3M", "5M", "7M",
        "1N", "3N", "5N", "7N",
        "1P", "3P", "5P", "7P",
        "1Q", "3Q", "5Q", "7Q",
        "1R", "3R", "5R", "7R",
        "2A", "4A", "6A", "8A",
        "2B", "4B", "6B", "8B",
        "2C", "4C", "6C", "8C",
        "2D", "4D", "6D", "8D",
        "2E", "4E", "6E", "8E",
        "2F", "4F", "6F", "8F",
        "2G", "4G", "6G", "8G",
        "2H", "4H", "6H", "8H",
        "2J", "4J", "6J", "8J",
        "2K", "4K", "6K", "8K",
        "2L", "4L", "6L", "8L",
        "2M", "4M", "6M", "8M",
        "2N", "4N", "6N", "8N",
        "2P", "4P", "6P", "8P",
        "2Q", "4Q", "6Q", "8Q",
        "2R", "4R", "6R", "8R"
    };

    /**
     * Takes clones of the data, request, response and template, so later changes to the caller's
     * objects are not seen here; the operation name and function name are fixed at this point.
     */
    public SanAuditLog(SanInterface i, SanData d, SanRequest rq, SanResponse rp, SanData ald) throws SanDataException {
        logger = SanRmiServer.getLogger();
        data = d.clone();
        requestData = rq.clone();
        responseData = rp.clone();
        operation = requestData.id();
        auditLogData = ald.clone();
        // The template's displayname, when present, replaces the request id as the operation name
        // sent with the final write.
        if (auditLogData.attrs().get("displayname") != null) {
            operation = (String) auditLogData.attrs().get("displayname");
        }
        // funcname stays an empty string unless the template carries a funcname attribute.
        funcname = new String();
        if (auditLogData.attrs().get("funcname") != null) {
            funcname = (String) auditLogData.attrs().get("funcname");
        }
    }

    /**
     * Must be called once before any instance runs, because writeAuditLogInfo uses robj and the
     * four interfaces with no null check.
     */
    public static void initialize() {
        robj = SanRmiServer.getRemoteObject();
        icreatehandle = robj.getInterface("SANcreateAuditLogHandle");
        isetdetail = robj.getInterface("SANsetAuditLogDetail");
        iwritelog = robj.getInterface("SANwriteAuditLog");
        iclosehandle = robj.getInterface("SANcloseAuditLogHandle");
    }

    /**
     * Thread body: any SanDataException or SanRmiException from the whole sequence is logged as a
     * warning and ends the thread; no step after the failing one runs.
     */
    @Override
    public void run() {
        try {
            writeAuditLogInfo();
        } catch (SanDataException|SanRmiException ex) {
            logger.warning(SanLogger.getStackTrace(ex));
        }
    }

    /**
     * The order of steps matters: the handle must exist before any detail chunk is sent, both
     * merges must finish before flattening, and flattening sets result before it is put into the
     * write request.
     */
    protected void writeAuditLogInfo() throws SanDataException, SanRmiException {
        logger.info("auditlog start");
        param = new StringBuilder(PARAM_SIZE);

	// Opens the audit handle; every later request carries this handle.
	audithandle = robj.privateinvoke(icreatehandle, data, icreatehandle.getRequest().clone()).getLong("AuditLogHandle");
        logger.info("create requestdata");
        // The request is merged first and the response second, into the same template, so members
        // present in both are written from the response last.
        createAuditLogData(requestData, auditLogData);
        logger.info("create responsedata");
        createAuditLogData(responseData, auditLogData);
        logger.info("set auditlog");
        // Flattens the merged template and sends it as detail chunks; topErrInfo inside it sets
        // result from a top-level ErrorInfo object. Without such an object, result stays null when
        // it is put below.
        writeAuditLogData(auditLogData);
        SanRequest request = iwritelog.getRequest().clone();
        request.putString("FunctionName", funcname);
        request.putString("OperationName",operation);
        request.putLong("AuditLogHandle", audithandle);
        request.putString("Result", result);
        logger.info("write auditlog");
        // The handle is closed only when the write call's ErrorInfo.ErrorCode is 0; otherwise the
        // method logs the end and returns with the handle still open.
        if ((robj.privateinvoke(iwritelog,data,request).getObj("ErrorInfo").getInt("ErrorCode")) == 0) {
            logger.info("close auditlog handle");
            SanRequest req_p = iclosehandle.getRequest().clone();
            req_p.putLong("AuditLogHandle", audithandle);
            robj.privateinvoke(iclosehandle, data, req_p);
        }
        logger.info("auditlog end");
    }

    /**
     * Flattens the top level of the template into param as {Member,Member,...}, then sends what is
     * left as a final detail chunk. Member values come from valueType, present objects and lists
     * are written recursively, and absent ones are written as their schema through writeKeyName.
     */
    private void writeAuditLogData (SanData d) throws SanRmiException {
        try {
            param.append("{");
            // cnt becomes 0 only on a present ErrorInfo object and returns to 1 on any other
            // member, so it stays 0 only when the last member handled is that ErrorInfo.
            int cnt = 1;
            // in is 0 once any member text has been written, so each later member is preceded by a
            // comma; a top-level ErrorInfo writes nothing and leaves in unchanged.
            int in = 1;
            for (SanClass mc : d.memberClassList()) {
                if (mc.type().equals("Object")) {
                    SanObject o = d.getObj(mc.key());
                    if (o != null) {
                        // A top-level ErrorInfo is not printed into the parameter text; it only
                        // sets the result string used by the final write.
                        if (o.key().equals("ErrorInfo")) {
                            cnt = 0;
                            topErrInfo(o);
                        }
                        else {
                            cnt = 1;
                            if (d != null) {
                                if (in != 0) {
                                }
                                else {
                                    checkParamSize();
                                    param.append(",");
                                }
                            }
                            String s = (String) o.attrs().get("displayname");
                            checkParamSize();
                            if (s == null) {
                                param.append(String.format("%s{", o.key()));
                            }
                            else {
                                param.append(String.format("%s{", s));
                            }
                            // Writes the object's members and its closing brace; the opening
                            // "Name{" was appended just above.
                            writeAuditLogObjValue(o);
                            in = 0;
                        }
                    }
                    else {
                        // An absent object is still printed as Name{...}, with each of its members
                        // as key=null taken from the class definition.
                        cnt = 1;
                        if (in == 0) {
                            checkParamSize();
                            param.append(",");
                        }
                        String s = (String) mc.attrs().get("displayname");
                        if (s == null) {
                            param.append(String.format("%s{", mc.key()));
                        }
                        else {
                            param.append(String.format("%s{", s));
                        }
                        checkParamSize();
                        writeKeyName(mc);
                        in = 0;
                    }
                }
                else if (mc.type().equals("List")) {
                    // Lists are written through writeAuditLogListValue, which prints each present
                    // element as Name[i]{...}; an absent list prints as Name[]{...} with its
                    // schema.
                    cnt = 1;
                    SanList l = d.getList(mc.key());
                    checkParamSize();
                    if (l != null) {
                        if (in == 0) {
                            checkParamSize();
                             param.append(",");
                        }
                        this.writeAuditLogListValue(l);
                        in = 0;
                    }
                    else {
                        if (in == 0){
                            checkParamSize();
                            param.append(",");
                        }
                        String s = (String) mc.attrs().get("displayname");
                        if (s == null) {
                            param.append(String.format("%s[]{", mc.key()));
                        }
                        else {
                            param.append(String.format("%s[]{", s));
                        }
                        checkParamSize();
                        writeKeyName(mc);
                        in = 0;
                    }
                }
                else {
                    // Every other member type is a single value, formatted by valueType from the
                    // member and its string form.
                    cnt = 1;
                    String key = mc.key();
                    if (in == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    // getMemberToString supplies the fallback text that valueType prints when no
                    // displayformat or value meanings apply.
                    valueType(mc,key, d.getMember(key),d.getMemberToString(key));
                    in = 0;
                }
            }
            checkParamSize();
            param.append("}");
            // When the last member handled was the top-level ErrorInfo, the unsent remainder is
            // dropped; chunks already sent by checkParamSize stay sent.
            if (cnt == 0) {
                param.setLength(0);
            }
            // checkParamSize may send 511 characters here, so the length is checked again before
            // the remainder is sent as its own chunk.
            if (param.length() > 0) {
                checkParamSize();
                if (param.length() > 0) {
                    this.parameter = String.format("%s", param);
                    param.setLength(0);
                    writeAuditLog();
                }
            }
        } catch (SanDataException e) {
            logger.warning(SanLogger.getStackTrace(e));
        }
    }

    /**
     * Prints a class's structure with no values, as used for absent objects and lists and for
     * empty lists. Nested objects become Name{...}, lists Name[]{...}, ErrorInfo becomes
     * Result=null, and other members become key=null; the text is closed with "}". Example: a
     * class with members A (int) and B (String) yields "A=null,B=null}" after the caller's
     * "Name{".
     */
    private void writeKeyName(SanClass sc) throws SanDataException, SanRmiException {
        int cnt = 1;
        for (SanClass mc : sc.memberClassList()) {
            if (mc.type().equals("Object")) {
                if (mc.key().equals("ErrorInfo")) {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    // An ErrorInfo object is represented by its result slot only, not by its
                    // members.
                    param.append("Result=null");
                    cnt = 0;
                }
                else {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    String s = (String) mc.attrs().get("displayname");
                    checkParamSize();
                    if (s == null) {
                        param.append(String.format("%s{", mc.key()));
                    }
                    else {
                        param.append(String.format("%s{", s));
                    }
                    writeKeyName(mc);
                    cnt = 0;
                }
            }
            else if (mc.type().equals("List")) {
                if (cnt == 0) {
                    checkParamSize();
                    param.append(",");
                }
                String s = (String) mc.attrs().get("displayname");
                if (s == null) {
                    param.append(String.format("%s[]{", mc.key()));
                }
                else {
                    param.append(String.format("%s[]{", s));
                }
                writeKeyName(mc);
                cnt = 0;
            }
            else {
                // ErrorCode and MessageId are left out of the schema; all other simple members are
                // printed as key=null because valueType receives a null value.
                if (mc.key().equals("ErrorCode") || mc.key().equals("MessageId")) {
                }
                else {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    valueType(mc, mc.key(), null, null);
                    cnt = 0;
                }
            }
        }
        checkParamSize();
        param.append("}");
    }

    /**
     * Example: ErrorCode 3 with MessageId {12, 345} gives "Error(00012-000345)", and ErrorCode 0
     * gives "Normal end". Both branches together cover every int, so result is always set once
     * this method is reached.
     */
    private void topErrInfo(SanObject o) throws SanDataException, SanRmiException {
        int code = o.getInt("ErrorCode");
        if (code != 0) {
            this.messageId = o.getIntArray("MessageId");
            // %05d and %06d zero-pad the two message-id parts to fixed widths of 5 and 6 digits.
            result = "Error(" + String.format("%05d", this.messageId[0]) + "-" + String.format("%06d", this.messageId[1]) + ")";
        }
        else if (code == 0){
            result = "Normal end";
        }
    }

    /**
     * Appends one key=value pair. The key is the member's displayname when it has one, and the
     * value is chosen by the member's declared type; s_str is the caller's string form and is
     * printed unchanged unless a type branch replaces it.
     */
    private void valueType(SanClass sc, String key, Object o, String s_str) throws SanDataException, SanRmiException {
        String s = (String) sc.attrs().get("displayname");
        if (s != null) {
            key = s;
        }
        checkParamSize();
        // A missing value prints as key=null whatever its type, which is how writeKeyName prints
        // schema-only members.
        if (o == null) {
            param.append(String.format("%s=%s", key, null));
        }
        else{
            if (sc.type().equals("int")) {
                String disp = (String) sc.attrs().get("displayformat");
                int i = (int) o;
                if (disp != null) {
                    // "%[Port]" is not a format string: the int is an index into the port table
                    // chosen by StorageInfo.Model. A model other than the three listed leaves port
                    // as an empty new String().
                    if (disp.equals("%[Port]")) {
                        String port = new String();

                        // Reads StorageInfo from the session data passed to the constructor, not
                        // from the request or response being logged.
                        int model = data.getObj("StorageInfo").getInt("Model");
                        if(model == 8320) {
                             port = portlocation_s[i];
                        }
                        else if(model == 8340) {
                             port = portlocation_m[i];
                        }
                        else if(model == 8360) {
                             port = portlocation_h[i];
                        }
                        s_str = port;
                    }
                    else {
                        s_str = String.format(disp, i);
                    }
                }
                // When both values and meanings_of_values are set, the text from
                // SanDataUtility.convertToMeaning replaces any displayformat or port result for
                // this int.
                int[] values = (int[]) sc.attrs().get("values");
                String[] meanings = (String[]) sc.attrs().get("meanings_of_values");
                if (values != null && meanings != null) {
                    s_str = SanDataUtility.convertToMeaning(i, values, meanings);
                }
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("long")) {
                String disp = (String) sc.attrs().get("displayformat");
                long i = (long) o;
                if (disp != null) {
                    s_str = String.format(disp, i);
                }
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("float")) {
                String disp = (String) sc.attrs().get("displayformat");
                Float i = (Float) o;
                if (disp != null) {
                    s_str = String.format(disp, i);
                }
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("double")) {
                String disp = (String) sc.attrs().get("displayformat");
                Double i = (Double) o;
                if (disp != null) {
                    s_str = String.format(disp, i);
                }
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("String")) {
                String disp = (String) sc.attrs().get("displayformat");
                String str = (String) o;
                if (disp != null) {
                    s_str = String.format(disp, str);
                }
                // String values are wrapped in double quotes, and a displayformat is applied to
                // the string before quoting.
                param.append(String.format("%s=\"%s\"", key, s_str));
            }
            else if (sc.type().equals("int[]")) {
                // The length attribute sets how many elements are boxed into Object[] so that
                // String.format can spread them over the format's placeholders. For example,
                // length 2 with format "%d-%d" and {3, 7} gives "3-7"; the array must hold at
                // least length elements.
                int length = (int) sc.attrs().get("length");
                int[] vals = new int[length];
                Object[] objs = new Object[length];
                int[] oi = (int[]) o;
                for (int i = 0; i < length; i++) {
                    objs[i] = oi[i];
                }
                String disp = (String) sc.attrs().get("displayformat");
                if (disp != null) {
                    s_str = String.format(disp, objs);
                }
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("byte[]")) {
                param.append(String.format("%s=\"%s\"", key, s_str));
            }
            else if (sc.type().equals("boolean")){
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("BitSet")){
                param.append(String.format("%s=%s", key, s_str));
            }
            else if (sc.type().equals("Data")){
                param.append(String.format("%s=%s", key, s_str));
            }
        }
    }

    /**
     * Writes every member of a present object at any depth below the top level, using the same
     * rules as writeAuditLogData, and always appends the object's closing "}". cnt is 0 after the
     * first member so that later members get a leading comma.
     */
    protected void writeAuditLogObjValue(SanObject o) throws SanDataException, SanRmiException {
        int cnt = 1;
        for (SanClass mc : o.memberClassList()) {
            if (mc.type().equals("Object")) {
                SanObject obj = o.getObj(mc.key());
                if (obj != null) {
                    if (obj.key().equals("ErrorInfo")) {
                        if (cnt == 0){
                            checkParamSize();
                            param.append(",");
                        }
                        // A nested ErrorInfo is printed inline as Result=..., unlike the top-level
                        // one, which only sets the final result.
                        checkResult(obj);
                        cnt = 0;
                    }
                    else {
                        if (o != null) {
                            if (cnt == 0) {
                                checkParamSize();
                                param.append(",");
                            }
                        }
                        String s = (String) obj.attrs().get("displayname");
                        checkParamSize();
                        if (s == null) {
                            param.append(String.format("%s{", obj.key()));
                        }
                        else {
                            param.append(String.format("%s{", s));
                        }
                        writeAuditLogObjValue(obj);
                        cnt = 0;
                    }
                }
                else {
                    // The comma goes before both branches, so an absent ErrorInfo prints as
                    // Result=null and any other absent object prints as its schema.
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    if (mc.key().equals("ErrorInfo")){
                        checkParamSize();
                        param.append("Result=null");
                        cnt = 0;
                    }
                    else {
                        String s = (String) mc.attrs().get("displayname");
                        checkParamSize();
                        if (s == null) {
                            param.append(String.format("%s{", mc.key()));
                        }
                        else {
                            param.append(String.format("%s{", s));
                        }
                        checkParamSize();
                        writeKeyName(mc);
                        cnt = 0;
                    }
                }
            }
            else if (mc.type().equals("List")) {
                SanList l = o.getList(mc.key());
                if (l != null) {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                        // A present list prints its elements itself; the caller writes no list
                        // name or brace around it.
                        this.writeAuditLogListValue(l);
                        cnt = 0;
                }
                else {
                        if (cnt == 0) {
                            checkParamSize();
                            param.append(",");
                        }
                    checkParamSize();
                    String s = (String) mc.attrs().get("displayname");
                        if (s == null) {
                            param.append(String.format("%s[]{", mc.key()));
                        }
                        else {
                            param.append(String.format("%s[]{", s));
                        }
                    checkParamSize();
                    writeKeyName(mc);
                    cnt = 0;
                }
            }
            else {
                if (cnt == 0) {
                    checkParamSize();
                    param.append(",");
                }
                Object ob = o.getMember(mc.key());
                String osttr = o.getMemberToString(mc.key());
                valueType(mc,mc.key(), ob, osttr);
                cnt = 0;
            }
        }
        checkParamSize();
        param.append(String.format("}"));
    }

    /**
     * Appends Result=Error(xxxxx-yyyyyy) or Result=Normal end from the object's ErrorCode and
     * MessageId, and stores the message id in messageId. It does not change result, so nested
     * errors never alter the final write's Result.
     */
    private void checkResult(SanObject object) throws SanDataException, SanRmiException {
        checkParamSize();
        String str = new String();
        if (object.getMember("ErrorCode") != null) {
            int code = object.getInt("ErrorCode");
            if (code != 0) {
                this.messageId = object.getIntArray("MessageId");
                str = "Result=Error(" + String.format("%05d", this.messageId[0]) + "-" + String.format("%06d", this.messageId[1]) + ")";
            }
            else if (code == 0){
                str = "Result=Normal end";
            }

            param.append(str);
        }
        else {
            // With no ErrorCode member the string is empty, so nothing is appended after any comma
            // the caller already wrote.
            param.append(str);
        }
    }

    /**
     * Prints each non-null element as Name[i]{...}, where i is the element's position in the list,
     * so null elements leave gaps. For example, elements 0 and 2 present gives
     * "L[0]{...},L[2]{...}". The closing brace of each element is added here because
     * writeElementObjValue does not add one.
     */
    protected void writeAuditLogListValue(SanList l) throws SanDataException, SanRmiException {
        int cnt = 1;
        for (int i = 0; i < l.size(); i++) {
            SanObject obj = l.getObj(i);
            if (obj != null) {
                if (cnt == 0) {
                    checkParamSize();
                    param.append(",");
                }
                String s = (String) l.attrs().get("displayname");
                checkParamSize();
                if (s == null) {
                    // The list's own displayname attribute, when present, replaces its key for
                    // every element.
                    param.append(String.format("%s[%d]{", l.key(), i));
                }
                else {
                    param.append(String.format("%s[%d]{", s, i));
                }
                writeElementObjValue(obj);
                cnt = 0;
                checkParamSize();
                param.append("}");
            }
        }
        // An empty list still appears as Name[]{...} with its element schema, so the log shows the
        // list was present but had no elements.
        if(l.size() == 0) {
            String s = (String) l.attrs().get("displayname");
            checkParamSize();
            if (s == null) {
                param.append(String.format("%s[]{", l.key()));
            }
            else {
                param.append(String.format("%s[]{", s));
            }
            int i = 0;
            writeKeyName(l);
        }
    }

    /**
     * Writes the members of one list element with the same rules as writeAuditLogObjValue but
     * without a closing brace; writeAuditLogListValue appends it. ErrorInfo is detected here by
     * the member's class key rather than the object's key.
     */
    protected void writeElementObjValue(SanObject o) throws SanDataException, SanRmiException {
        int cnt = 1;
        for (SanClass mc : o.memberClassList()) {
            if (mc.type().equals("Object")) {
                SanObject obj = o.getObj(mc.key());
                if (obj != null) {
                    if (mc.key().equals("ErrorInfo")){
                        if (cnt == 0) {
                            checkParamSize();
                            param.append(",");
                        }
                        checkResult(obj);
                        cnt = 0;
                    }
                    else {
                        if (cnt == 0) {
                            checkParamSize();
                            param.append(",");
                        }
                        String s = (String) obj.attrs().get("displayname");
                        checkParamSize();
                        if (s == null) {
                            param.append(String.format("%s{", obj.key()));
                        }
                        else {
                            param.append(String.format("%s{", s));
                        }
                        if (obj != null){
                            writeAuditLogObjValue(obj);
                            cnt = 0;
                        }
                    }
                }
                else {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    if(mc.key().equals("ErrorInfo")) {
                        checkParamSize();
                        param.append("Result=null");
                        cnt = 0;
                    }
                    else {
                        String s = (String) mc.attrs().get("displayname");
                        if (s == null) {
                            param.append(String.format("%s{", mc.key()));
                        }
                        else {
                            param.append(String.format("%s{", s));
                        }
                        writeKeyName(mc);
                        cnt = 0;
                    }
                }
            }
            else if (mc.type().equals("List")) {
                SanList l = o.getList(mc.key());
                if (l != null) {
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    writeAuditLogListValue(l);
                    cnt = 0;
                }
                else{
                    if (cnt == 0) {
                        checkParamSize();
                        param.append(",");
                    }
                    String s = (String) mc.attrs().get("displayname");
                    if (s == null) {
                        param.append(String.format("%s[]{", mc.key()));
                    }
                    else {
                        param.append(String.format("%s[]{", s));
                    }
                    writeKeyName(mc);
                    cnt = 0;
                }
            }
            else {
                if (cnt == 0) {
                    checkParamSize();
                    param.append(",");
                }
                Object ob = o.getMember(mc.key());
                String osttr = o.getMemberToString(mc.key());
                valueType(mc,mc.key(), ob, osttr);
                cnt = 0;
            }
        }
    }

    /**
     * Called before most appends, so the buffer rarely grows far past 511 characters. Once it
     * holds 511 or more, the first 511 are sent as one detail chunk and removed, e.g. 600 buffered
     * characters send 511 and keep 89. The cut can fall inside a key, value or brace.
     */
    protected void checkParamSize() throws SanDataException, SanRmiException {
        if (param.length() >= 511) {
            // The %.511s precision truncates the buffer's text to its first 511 characters.
            this.parameter = String.format("%.511s", param);
            param.delete(0, 511);
            writeAuditLog();
        }
    }

    /**
     * Sends the current parameter text as one detail chunk for the open handle; chunks must arrive
     * in buffer order because the text is cut at fixed positions.
     */
    private void writeAuditLog() throws SanDataException, SanRmiException {
        SanRequest request = isetdetail.getRequest().clone();
        request.putLong("AuditLogHandle", audithandle);
        request.putString("Parameter", parameter);
        // flg is cleared right after its first use, so only the first chunk of this instance is
        // marked as first.
        request.putBoolean("FirstFlg", flg);
        flg = false;
        robj.privateinvoke(isetdetail, data, request);
    }

    /**
     * Copies values from a request or response into the template wherever a member key matches.
     * The template decides which members exist, and missing nested objects or lists are created in
     * it before recursing; source members with no matching template key are ignored.
     */
    private void createAuditLogData(SanObject oldm, SanData newd) throws SanDataException, SanRmiException {
        for (SanClass oldsc :oldm.memberClassList()) {
            // Each source member is compared with every template member, so the cost is the
            // product of the two member counts; the template's member type picks the branch.
            for (SanClass newsc :newd.memberClassList()) {
                if (newsc.type().equals("Object")) {
                    if (oldsc.key().equals(newsc.key())) {
                        SanObject ob = oldm.getObj(oldsc.key());
                        if (ob != null) {
                            SanObject objo_ob= newd.getObj(newsc.key());
                            if (objo_ob == null) {
                                objo_ob = newd.newObj(newsc.key());
                            }
                            createObjValue(ob, objo_ob);
                        }
                    }
                }
                else if (newsc.type().equals("List")) {
                    if (oldsc.key().equals(newsc.key())) {
                        SanList l = oldm.getList(oldsc.key());
                        if (l != null) {
                            SanList objo_l = newd.getList(newsc.key());
                            if (objo_l == null) {
                                objo_l = newd.newList(newsc.key());
                            }
                            createListValue(l, objo_l);
                        }
                    }
                }
                else {
                    if (oldsc.key().equals(newsc.key())) {
                        createValue(newsc, oldm, newd);
                    }
                }
            }
        }
    }

    /**
     * Copies one simple member by the type named in newsc, and only when the source holds a
     * non-null value. Types not listed, such as Data, are not copied, so their template members
     * stay as they were.
     */
    private void createValue(SanClass newsc, SanObject oldm, SanObject newd) throws SanDataException {
        if (oldm.getMember(newsc.key()) != null) {
            if (newsc.type().equals("int")) {
                newd.putInt(newsc.key(), oldm.getInt(newsc.key()));
            }
            else if (newsc.type().equals("long")) {
                newd.putLong(newsc.key(), oldm.getLong(newsc.key()));
            }
            else if (newsc.type().equals("float")){
                newd.putFloat(newsc.key(), oldm.getFloat(newsc.key()));
            }
            else if (newsc.type().equals("double")){
                newd.putDouble(newsc.key(), oldm.getDouble(newsc.key()));
            }
            else if (newsc.type().equals("boolean")){
                newd.putBoolean(newsc.key(), oldm.getBoolean(newsc.key()));
            }
            else if (newsc.type().equals("String")){
                newd.putString(newsc.key(), oldm.getString(newsc.key()));
            }
            else if (newsc.type().equals("BitSet")){
                newd.putBitSet(newsc.key(), oldm.getBitSet(newsc.key()));
            }
            else if (newsc.type().equals("int[]")){
                newd.putIntArray(newsc.key(), oldm.getIntArray(newsc.key()));
            }
            else if (newsc.type().equals("byte[]")){
                newd.putByteArray(newsc.key(), oldm.getByteArray(newsc.key()));
            }
        }
    }

    /**
     * Recursive copy for nested objects. Here the branch is chosen by the source member's type,
     * while the template must contain a member with the same key for anything to be copied.
     */
    protected void createObjValue(SanObject oldm, SanObject objm) throws SanDataException, SanRmiException {
        for (SanClass oldsc :oldm.memberClassList()) {
            for (SanClass objsc :objm.memberClassList()) {
                if (oldsc.type().equals("Object")) {
                    if (oldsc.key().equals(objsc.key())) {
                        SanObject ob = oldm.getObj(oldsc.key());
                        if (ob != null) {
                            SanObject objo_ob= objm.getObj(objsc.key());
                            if (objo_ob == null) {
                                objo_ob = objm.newObj(objsc.key());
                            }
                            createObjValue(ob, objo_ob);
                        }
                    }
                }
                else if (oldsc.type().equals("List")) {
                    if (oldsc.key().equals(objsc.key())) {
                        SanList l = oldm.getList(oldsc.key());
                        if (l != null) {
                            SanList objo_l = objm.getList(objsc.key());
                            if (objo_l == null) {
                                objo_l = objm.newList(objsc.key());
                            }
                            createListValue(l, objo_l);
                        }
                    }
                }
                else {
                    if (oldsc.key().equals(objsc.key())) {
                        createValue(oldsc, oldm, objm);
                    }
                }
            }
        }
    }

    /**
     * Matches elements by position. An empty target first gets an element added at i, an existing
     * element at i is reused, and any other missing position gets a new element. For example, a
     * source of 3 elements into a target of 1 reuses index 0 and adds indexes 1 and 2.
     */
    protected void createListValue(SanList l, SanList objl) throws SanDataException, SanRmiException {
        for (int i = 0; i < l.size(); i++) {
            SanObject obj = l.getObj(i);
            SanObject n = null;
            // After this add the target is no longer empty, so the check below looks up index i
            // again.
            if (objl.size() == 0) {
                n = objl.addObj(i);
            }
            if(objl.size() != 0) {
                if(objl.size() > i) {
                    n = objl.getObj(i);
                }
            }

            if (n == null) {
                n = objl.addObj(i);
            }

            if (obj != null && n!= null) {
                createElementObjValue(obj, n);
            }
        }
    }

    /**
     * Copies the members of one list element into the matching target element, with the same rules
     * as createObjValue; nested objects and lists are created in the target when missing.
     */
    protected void createElementObjValue(SanObject oldm, SanObject objm) throws SanDataException, SanRmiException {
        for (SanClass oldsc :oldm.memberClassList()) {
            for (SanClass objsc :objm.memberClassList()) {
                if (oldsc.type().equals("Object")) {
                    if (oldsc.key().equals(objsc.key())) {
                        SanObject obj = oldm.getObj(oldsc.key());
                        if (obj != null) {
                            SanObject objo_ob= objm.getObj(objsc.key());
                            if (objo_ob == null) {
                                objo_ob = objm.newObj(objsc.key());
                            }
                            createObjValue(obj, objo_ob);
                        }
                    }
                }
                else if (oldsc.type().equals("List")) {
                    if (oldsc.key().equals(objsc.key())) {
                        SanList l = oldm.getList(oldsc.key());
                        if (l != null) {
                            SanList objo_l = objm.getList(objsc.key());
                            if (objo_l == null) {
                                objo_l = objm.newList(objsc.key());
                            }
                            createListValue(l, objo_l);
                        }
                    }
                }
                else {
                    if (oldsc.key().equals(objsc.key())) {
                        createValue(oldsc, oldm, objm);
                    }
                }
            }
        }
    }
}
