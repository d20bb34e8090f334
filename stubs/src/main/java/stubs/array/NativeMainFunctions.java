package stubs.array;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import lanvivan.serverux.standin.ManagementServer;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the array's native functions behind JNIFunctions (libNativeMAINFunctions). The
 * JNI library stubs/src/main/c/SanDataAccessor.c hands each native call of JNIFunctions to the
 * static method of the same name here; the functions run against the one array state,
 * {@link ArrayState}. When the RMI server loads the functions, the array's management server
 * stand-in ({@link ManagementServer}) starts in the same process, over the same state, bound in
 * the RMI server's private registry, and stops with the process.
 */
public final class NativeMainFunctions {

    /** The library that the definitions name as "lib". */
    public static final String LIBRARY = "NativeMAINFunctions";

    /** The functions the stand-in array has; a function's index is its place in this list. */
    private static final List<String> FUNCTIONS = Arrays.asList(
            "NativeSANauthenticateStorageUser", "NativeSANlockSystem", "NativeSANunlockSystem",
            "NativeSANunlockSystemForcibly", "NativeSANlockResource", "NativeSANunlockResource",
            "NativeSANunlockResourceForcibly", "NativeSANunlockSystemAndResourceForcibly",
            "SANcreateAuditLogHandle", "SANsetAuditLogDetail", "SANwriteAuditLog", "SANcloseAuditLogHandle",
            "MNTreadDkcStatus_Internal", "MNTreadDbStatus_Internal", "SANreadStorageManagementServer",
            "SANreadStorageInfo", "MNTcreateLdevs", "MNTcreateParityGroups", "MNTdeleteParityGroups",
            "MNTreadDriveBoxInfo", "iSCSIreadAllPortInfo", "iSCSIreadAlliScsiInitiators",
            "LUNMcreateiScsiTarget", "LUNMdeleteiScsiTarget", "LUNMcreateiScsiName", "LUNMdeleteiScsiName");

    private static final Logger LOGGER = Logger.getLogger(NativeMainFunctions.class.getName());

    private NativeMainFunctions() {
    }

    /**
     * @return the index of the function, or -1 when the library does not have it
     */
    public static int loadNativeFunctions(String filePath, String groupName) {
        return LIBRARY.equals(filePath) ? FUNCTIONS.indexOf(groupName) : -1;
    }

    /** The array's management server, once started. */
    private static ManagementServer managementServer;

    public static synchronized short startLoadingNativeFunctions(int pools) {
        try {
            if (managementServer == null) {
                managementServer = new ManagementServer(SanRmiServer.getPrivateRegistry());
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        managementServer.stop();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "the management server did not stop", e);
                    }
                }));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "the management server did not start", e);
            return -1;
        }
    }

    public static short endLoadingNativeFunctions() {
        return 0;
    }

    /**
     * Runs a function. Refusals are answered in the response's ErrorInfo; a failure of the call
     * itself returns -1.
     */
    public static short nativeinvoke(int functionId, SanData internalParameter, SanRequest request, SanResponse response) {
        ArrayState array = ArrayState.get();
        try {
            switch (FUNCTIONS.get(functionId)) {
            case "NativeSANauthenticateStorageUser":
                array.authenticate(request, response);
                break;
            case "NativeSANlockSystem":
                array.lockSystem(request, response);
                break;
            case "NativeSANunlockSystem":
                array.unlockSystem(request, response, false);
                break;
            case "NativeSANunlockSystemForcibly":
                array.unlockSystem(request, response, true);
                break;
            case "NativeSANlockResource":
                array.lockResource(request, response);
                break;
            case "NativeSANunlockResource":
                array.unlockResource(request, response, false);
                break;
            case "NativeSANunlockResourceForcibly":
                array.unlockResource(request, response, true);
                break;
            case "NativeSANunlockSystemAndResourceForcibly":
                array.unlockAll(response);
                break;
            case "SANcreateAuditLogHandle":
                array.createAuditLogHandle(response);
                break;
            case "SANsetAuditLogDetail":
                array.setAuditLogDetail(request, response);
                break;
            case "SANwriteAuditLog":
                array.writeAuditLog(request, response);
                break;
            case "SANcloseAuditLogHandle":
                array.closeAuditLogHandle(request, response);
                break;
            case "MNTreadDkcStatus_Internal":
                array.readStatus("DkcStatus", response);
                break;
            case "MNTreadDbStatus_Internal":
                array.readStatus("DbStatus", response);
                break;
            case "SANreadStorageManagementServer":
                array.readStorageManagementServer(request, response);
                break;
            case "SANreadStorageInfo":
                array.readStorageInfo(response);
                break;
            case "MNTcreateLdevs":
                array.createLdevs(request, response);
                break;
            case "MNTcreateParityGroups":
                array.createParityGroups(request, response);
                break;
            case "MNTdeleteParityGroups":
                array.deleteParityGroups(request, response);
                break;
            case "MNTreadDriveBoxInfo":
                array.read("DriveBoxes", "DriveBoxes", response);
                break;
            case "iSCSIreadAllPortInfo":
                array.read("iScsiPorts", "iScsiPorts", response);
                break;
            case "iSCSIreadAlliScsiInitiators":
                array.read("iScsiInitiators", "iScsiPorts", response);
                break;
            case "LUNMcreateiScsiTarget":
                array.changeiScsiTargets(request, response, true, false);
                break;
            case "LUNMdeleteiScsiTarget":
                array.changeiScsiTargets(request, response, false, false);
                break;
            case "LUNMcreateiScsiName":
                array.changeiScsiTargets(request, response, true, true);
                break;
            case "LUNMdeleteiScsiName":
                array.changeiScsiTargets(request, response, false, true);
                break;
            default:
                return -1;
            }
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "nativeinvoke failed : " + FUNCTIONS.get(functionId), e);
            return -1;
        }
    }
}
