package stubs.array;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import lanvivan.serverux.standin.ManagementServer;
import stubs.supervisor.PublicRegistry;

import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the array's native functions behind JNIFunctions (libNativeMAINFunctions). The
 * JNI library stubs/src/main/c/SanDataAccessor.c hands each native call of JNIFunctions to the
 * static method of the same name here; the functions run against the one array state,
 * {@link ArrayState}. When the RMI server loads the functions, the array's management server
 * stand-in ({@link ManagementServer}) starts in the same process, over the same state, bound in
 * the RMI server's private registry, and stops with the process; with it the SVP supervisor's
 * public SSL registry ({@link PublicRegistry}), where the RMI server and the management server's
 * objects are bound too.
 */
public final class NativeMainFunctions {

    /** The library that the definitions name as "lib". */
    public static final String LIBRARY = "NativeMAINFunctions";

    /** A function of the array, run against its state. */
    private interface Function {
        void run(ArrayState array, SanRequest request, SanResponse response) throws Exception;
    }

    /** The functions the stand-in array has; a function's index is its place in this table. */
    private static final Map<String, Function> FUNCTIONS = new LinkedHashMap<>();

    static {
        FUNCTIONS.put("NativeSANauthenticateStorageUser", ArrayState::authenticate);
        FUNCTIONS.put("NativeSANlockSystem", ArrayState::lockSystem);
        FUNCTIONS.put("NativeSANunlockSystem", (array, request, response) -> array.unlockSystem(request, response, false));
        FUNCTIONS.put("NativeSANunlockSystemForcibly", (array, request, response) -> array.unlockSystem(request, response, true));
        FUNCTIONS.put("NativeSANlockResource", ArrayState::lockResource);
        FUNCTIONS.put("NativeSANunlockResource", (array, request, response) -> array.unlockResource(request, response, false));
        FUNCTIONS.put("NativeSANunlockResourceForcibly", (array, request, response) -> array.unlockResource(request, response, true));
        FUNCTIONS.put("NativeSANunlockSystemAndResourceForcibly", (array, request, response) -> array.unlockAll(response));
        FUNCTIONS.put("SANcreateAuditLogHandle", (array, request, response) -> array.createAuditLogHandle(response));
        FUNCTIONS.put("SANsetAuditLogDetail", ArrayState::setAuditLogDetail);
        FUNCTIONS.put("SANwriteAuditLog", ArrayState::writeAuditLog);
        FUNCTIONS.put("SANcloseAuditLogHandle", ArrayState::closeAuditLogHandle);
        FUNCTIONS.put("MNTreadDkcStatus_Internal", (array, request, response) -> array.readStatus("DkcStatus", response));
        FUNCTIONS.put("MNTreadDbStatus_Internal", (array, request, response) -> array.readStatus("DbStatus", response));
        FUNCTIONS.put("SANreadStorageManagementServer", ArrayState::readStorageManagementServer);
        FUNCTIONS.put("SANreadStorageInfo", (array, request, response) -> array.readStorageInfo(response));
        FUNCTIONS.put("MNTcreateLdevs", ArrayState::createLdevs);
        FUNCTIONS.put("MNTcreateParityGroups", ArrayState::createParityGroups);
        FUNCTIONS.put("MNTdeleteParityGroups", ArrayState::deleteParityGroups);
        FUNCTIONS.put("MNTreadDriveBoxInfo", (array, request, response) -> array.read("DriveBoxes", "DriveBoxes", response));
        FUNCTIONS.put("iSCSIreadAllPortInfo", (array, request, response) -> array.read("iScsiPorts", "iScsiPorts", response));
        FUNCTIONS.put("iSCSIreadAlliScsiInitiators", (array, request, response) -> array.read("iScsiInitiators", "iScsiPorts", response));
        FUNCTIONS.put("LUNMcreateiScsiTarget", (array, request, response) -> array.changeiScsiTargets(request, response, true, false));
        FUNCTIONS.put("LUNMdeleteiScsiTarget", (array, request, response) -> array.changeiScsiTargets(request, response, false, false));
        FUNCTIONS.put("LUNMcreateiScsiName", (array, request, response) -> array.changeiScsiTargets(request, response, true, true));
        FUNCTIONS.put("LUNMdeleteiScsiName", (array, request, response) -> array.changeiScsiTargets(request, response, false, true));
        FUNCTIONS.put("LUNMreadAllPortiScsiInfo", (array, request, response) -> array.readiScsiTargets(response));
        FUNCTIONS.put("iSCSIreadPortNetworkConditions", (array, request, response) -> array.read("iScsiPortConditions", "iScsiPorts", response));
    }

    /** The functions' names, in the order of their indexes. */
    private static final List<String> NAMES = new ArrayList<>(FUNCTIONS.keySet());

    private static final Logger LOGGER = Logger.getLogger(NativeMainFunctions.class.getName());

    private NativeMainFunctions() {
    }

    /**
     * @return the index of the function, or -1 when the library does not have it
     */
    public static int loadNativeFunctions(String filePath, String groupName) {
        return LIBRARY.equals(filePath) ? NAMES.indexOf(groupName) : -1;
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
                Registry supervisor = PublicRegistry.start();
                if (supervisor != null) {
                    managementServer.bind(supervisor);
                }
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
        String name = NAMES.get(functionId);
        try {
            FUNCTIONS.get(name).run(array, request, response);
            return 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "nativeinvoke failed : " + name, e);
            return -1;
        }
    }
}
