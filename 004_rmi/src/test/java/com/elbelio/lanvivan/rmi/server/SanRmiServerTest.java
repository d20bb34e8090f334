/*
 * Exercises the RMI server end to end through one server process, started for the whole class and
 * shared. Locks, parity groups, LDEVs and iSCSI objects made by one test therefore remain for the
 * others, so each test uses its own ids or undoes its changes. Requests are built from the
 * server's definitions with newData and newRequest and sent with invoke. A refused call either
 * throws SanRmiException or returns error code 3000, in the response or in an entry's ErrorInfo.
 */
package com.elbelio.lanvivan.rmi.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.BitSet;

import javax.net.ssl.SSLContext;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.standin.ManagementServer;
import lanvivan.serversx.data.RJiPGIndex;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SVP RMI server's jobs through a real server process on loopback, with the array stand-in
 * behind its native functions.
 */
public class SanRmiServerTest {

    private static RmiServerProcess svp;
    private static SanRemote remote;

    @BeforeClass
    public static void startServer() throws Exception {
        svp = new RmiServerProcess();
        remote = svp.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        svp.stop();
    }

    /** A GeneralParameter as a client builds it; with a user, for the functions that authenticate. */
    private static SanData generalParameter(String user, String password) throws Exception {
        // Model 8320 and serial 400001 match the pair in RmiServerProcess.BIND_NAME.
        SanData gp = remote.newData("GeneralParameter");
        gp.newObj("ClientInfo").putString("HostName", "127.0.0.1");
        SanObject storage = gp.newObj("StorageInfo");
        storage.putInt("Model", 8320);
        storage.putInt("SerialNumber", 400001);
        // With no user, the AccountInfo object is not created at all, which refusedCalls relies
        // on.
        if (user != null) {
            gp.newObj("AccountInfo").putString("UserName", user);
            gp.getObj("AccountInfo").putString("Password", password);
        }
        return gp;
    }

    private static SanData maintenance() throws Exception {
        return generalParameter("maintenance", "raid-maint");
    }

    /**
     * Passes only when invoke throws: the code must match exactly and the message only by prefix,
     * and the full message is shown on failure.
     */
    private static void assertRefused(int code, String message, SanData gp, SanRequest request) throws Exception {
        try {
            remote.invoke(gp, request);
            fail("invoke was not refused");
        } catch (SanRmiException e) {
            assertEquals(code, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void serverLoadsItsDefinitionsAndRuns() throws Exception {
        // SsoOption is never set here, so the 0 comes from the definition the server loaded.
        assertEquals(0, remote.newData("GeneralParameter").newObj("AccountInfo").getInt("SsoOption"));
        SanRequest request = remote.newRequest(generalParameter(null, null), "SANlockSystem");
        assertEquals("SANlockSystem", request.id());
        assertEquals(0, request.getInt("SsoOption"));
    }

    @Test
    public void authenticateStorageUser() throws Exception {
        SanData gp = generalParameter(null, null);
        SanRequest request = remote.newRequest(gp, "SANauthenticateStorageUser");
        request.putString("UserName", "maintenance");
        request.putString("Password", "raid-maint");
        SanResponse response = remote.invoke(gp, request);
        assertEquals(0, response.errorCode());
        assertTrue(response.getObj("AccountInfo").getBoolean("AllResourceGroup"));

        request.putString("Password", "wrong");
        response = remote.invoke(gp, request);
        // A bad password given in the request is reported in the response's error code, not
        // thrown, unlike a bad AccountInfo in refusedCalls.
        assertEquals(3000, response.errorCode());
    }

    @Test
    public void lockAndUnlockSystemAndResource() throws Exception {
        SanData gp = generalParameter(null, null);
        SanRequest lock = remote.newRequest(gp, "SANlockSystem");
        lock.putString("UserName", "maintenance");
        lock.putString("Password", "raid-maint");
        SanResponse locked = remote.invoke(gp, lock);
        assertEquals(0, locked.errorCode());
        // The test releases every lock it takes, leaving the shared server unlocked for the other
        // tests.
        long id = locked.getLong("ResourcelockId");
        // The array is locked: a second lock is refused until the first is released.
        assertEquals(3000, remote.invoke(gp, lock).errorCode());

        SanRequest unlock = remote.newRequest(gp, "SANunlockSystem");
        unlock.putLong("ResourcelockId", id);
        SanResponse unlocked = remote.invoke(gp, unlock);
        assertEquals(0, unlocked.errorCode());
        assertFalse(unlocked.getBoolean("LockStatus"));
        // The lock id is gone once released.
        assertEquals(3000, remote.invoke(gp, unlock).errorCode());

        BitSet groups = new BitSet();
        // Bit 3 selects the resource group to lock; the same bitmap is sent on unlock, and the
        // response's bitmap comes back empty.
        groups.set(3);
        SanRequest lockResource = remote.newRequest(gp, "SANlockResource");
        lockResource.putString("UserName", "maintenance");
        lockResource.putString("Password", "raid-maint");
        lockResource.putBitSet("ResourceGroupBitmap", groups);
        SanResponse resourceLocked = remote.invoke(gp, lockResource);
        assertEquals(0, resourceLocked.errorCode());
        SanRequest unlockResource = remote.newRequest(gp, "SANunlockResource");
        unlockResource.putLong("ResourcelockId", resourceLocked.getLong("ResourcelockId"));
        unlockResource.putBitSet("ResourceGroupBitmap", groups);
        SanResponse resourceUnlocked = remote.invoke(gp, unlockResource);
        assertEquals(0, resourceUnlocked.errorCode());
        assertTrue(resourceUnlocked.getBitSet("ResourceGroupBitmap").isEmpty());
    }

    @Test
    public void readMntDkcAndDbStatus() throws Exception {
        SanData gp = maintenance();
        // Both statuses read 1 on the array behind the server.
        assertEquals(1, remote.invoke(gp, remote.newRequest(gp, "MNTreadDkcStatus")).getInt("DkcStatus"));
        assertEquals(1, remote.invoke(gp, remote.newRequest(gp, "MNTreadDbStatus")).getInt("DbStatus"));
    }

    @Test
    public void providerFindsTheServersInTheSupervisorsSslRegistry() throws Exception {
        // The finally restores the previous JVM-wide SSL context, so later tests connect without
        // this trust.
        SSLContext before = svp.trustKey();
        try {
            // As the provider's connection does: the RMI server from the SSL registry, then the
            // management server under the name the RMI server answers, in the same registry.
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", svp.publicPort, new SanSSLClientSocketFactory());
            // This lookup goes to the public SSL registry on svp.publicPort, not to the private
            // registry svp.registry.
            SanRemote supervised = (SanRemote) registry.lookup("com.elbelio.lanvivan.rmi.supervisor.rmiserver");
            // The provider asks for the management server with ClientInfo alone.
            SanData clientOnly = supervised.newData("GeneralParameter");
            clientOnly.newObj("ClientInfo").putString("HostName", "127.0.0.1");
            SanRequest server = supervised.newRequest(clientOnly, "SANreadStorageManagementServer");
            server.putInt("Model", 8320);
            server.putInt("SerialNumber", 400001);
            // The bind name comes from the server's answer, so this lookup checks that the name is
            // bound in the same registry.
            RmiControlObj control = (RmiControlObj) registry.lookup(supervised.invoke(clientOnly, server).getString("RmiControlObjBindName"));
            assertNotNull(control.getTime());
            try {
                control.checkLicenseSx("maintenance", "raid-maint", 1, "127.0.0.1", "");
                fail("the licence check passed");
            } catch (SANRmiException e) {
                // checkLicenseSx must throw with error code 2 for these credentials.
                assertEquals(2, e.getErrCode());
            }
            // The management server is also reachable through the SSL registry under its fixed
            // bind name.
            assertNotNull(((RmiObj_09_00_00) registry.lookup(ManagementServer.SERVER_BIND_NAME)).getServerTime());
        } finally {
            SSLContext.setDefault(before);
        }
    }

    @Test
    public void arrayFunctionsOfTheProvider() throws Exception {
        SanData gp = maintenance();
        // The returned serial number matches the one sent in StorageInfo.
        assertEquals(400001, remote.invoke(gp, remote.newRequest(gp, "SANreadStorageInfo")).getInt("SerialNumber"));

        SanRequest createPg = remote.newRequest(gp, "MNTcreateParityGroups");
        SanObject pg = createPg.newList("ParityGroups").addObj();
        pg.putIntArray("Id", new int[] {1, 3});
        pg.putInt("RaidLevel", 5);
        SanList drives = pg.newList("Drives");
        // Drives {0,4} to {0,7} give the RAID level 5 group {1,3} four drives.
        for (int rdev = 4; rdev < 8; rdev++) {
            drives.addObj().putIntArray("Id", new int[] {0, rdev});
        }
        SanResponse pgs = remote.invoke(gp, createPg);
        // Results come per entry in ErrorInfo, not in the response's own error code.
        assertEquals(0, pgs.getList("ParityGroups").getObj(0).getObj("ErrorInfo").getInt("ErrorCode"));
        // The same drives are now in use.
        pg.putIntArray("Id", new int[] {1, 4});
        assertEquals(3000, remote.invoke(gp, createPg).getList("ParityGroups").getObj(0).getObj("ErrorInfo").getInt("ErrorCode"));

        SanRequest createLdevs = remote.newRequest(gp, "MNTcreateLdevs");
        SanObject ldev = createLdevs.newList("Ldevs").addObj();
        ldev.putIntArray("Id", new int[] {0, 0, 5});
        ldev.putIntArray("ParityGroupId", new int[] {1, 3});
        ldev.putInt("EmulationType", 625);
        ldev.putLong("Capacity", 1024L);
        SanObject created = remote.invoke(gp, createLdevs).getList("Ldevs").getObj(0);
        assertArrayEquals(new int[] {0, 0, 5}, created.getIntArray("Id"));
        assertEquals(0, created.getObj("ErrorInfo").getInt("ErrorCode"));
        // One array: the management server reads the new parity group's LDEV.
        RmiObj_09_00_00 rmi = (RmiObj_09_00_00) svp.registry.lookup(ManagementServer.SERVER_BIND_NAME);
        RJiPGIndex pgIndex = (RJiPGIndex) rmi.createObj(100728852);
        // 1 and 3 are the two parts of the parity group id created above; the single LDEV found
        // has last id part 5.
        pgIndex.setIFB4(1);
        pgIndex.setIPG(3);
        Robj_interface_RJiLDEVIndex[] ldevs = rmi.getLDEVIndex(new RJiPGIndex[] {pgIndex});
        assertEquals(1, ldevs.length);
        assertEquals(5, ldevs[0].getSLDEV());

        // A parity group that holds an LDEV is not deleted.
        SanRequest deletePg = remote.newRequest(gp, "MNTdeleteParityGroups");
        // Refused because LDEV {0,0,5} is in the group, so the group and the LDEV both stay for
        // the rest of the class.
        deletePg.newList("ParityGroups").addObj().putIntArray("Id", new int[] {1, 3});
        assertEquals(3000, remote.invoke(gp, deletePg).getList("ParityGroups").getObj(0).getObj("ErrorInfo").getInt("ErrorCode"));

        SanObject port = remote.invoke(gp, remote.newRequest(gp, "iSCSIreadAllPortInfo")).getList("iScsiPorts").getObj(0);
        // Values are read from the first iSCSI port the server reports.
        assertEquals(3260, port.getInt("TcpPortNumber"));
        assertEquals(1500, port.getObj("EthernetMtuSize").getInt("Mtu"));
        SanObject target = remote.invoke(gp, remote.newRequest(gp, "iSCSIreadAlliScsiInitiators")).getList("iScsiPorts").getObj(0);
        assertEquals("iqn.1994-04.example.array:0", target.getObj("iScsiInitiator").getString("Name"));
    }

    /** A request for target 1 of port 2 (CL3-A, the iSCSI port), with the initiator name when given. */
    private static SanRequest iScsiTargetRequest(SanData gp, String function, String initiator) throws Exception {
        // Each call builds a new request, so the create and delete requests carry the same port 2,
        // target 1 and name.
        SanRequest request = remote.newRequest(gp, function);
        SanObject port = request.newList("iScsiPorts").addObj();
        port.putInt("Id", 2);
        SanObject target = port.newList("iScsiTargets").addObj();
        target.putInt("Id", 1);
        if (initiator != null) {
            target.newList("RemoteiScsiNames").addObj().putString("Name", initiator);
        }
        return request;
    }

    @Test
    public void iScsiTargetsAndNamesOfTheProvidersPathJobs() throws Exception {
        SanData gp = maintenance();
        SanRequest createTarget = iScsiTargetRequest(gp, "LUNMcreateiScsiTarget", null);
        assertEquals(0, remote.invoke(gp, createTarget).errorCode());
        // Each create is sent twice, and the second is refused with 3000 as a duplicate. The
        // deletes then run in reverse order, name before target. A second target delete is refused
        // because the target is gone, leaving nothing behind for other tests.
        assertEquals(3000, remote.invoke(gp, createTarget).errorCode());
        SanRequest createName = iScsiTargetRequest(gp, "LUNMcreateiScsiName", "iqn.1994-04.example.host:1");
        assertEquals(0, remote.invoke(gp, createName).errorCode());
        assertEquals(3000, remote.invoke(gp, createName).errorCode());
        assertEquals(0, remote.invoke(gp, iScsiTargetRequest(gp, "LUNMdeleteiScsiName", "iqn.1994-04.example.host:1")).errorCode());
        SanRequest deleteTarget = iScsiTargetRequest(gp, "LUNMdeleteiScsiTarget", null);
        assertEquals(0, remote.invoke(gp, deleteTarget).errorCode());
        assertEquals(3000, remote.invoke(gp, deleteTarget).errorCode());
    }

    @Test
    public void auditedFunctionWritesItsAuditLogEntry() throws Exception {
        SanData gp = maintenance();
        SanRequest createLdevs = remote.newRequest(gp, "MNTcreateLdevs");
        SanObject ldev = createLdevs.newList("Ldevs").addObj();
        ldev.putIntArray("Id", new int[] {0, 0, 6});
        ldev.putIntArray("ParityGroupId", new int[] {1, 1});
        ldev.putLong("Capacity", 2048L);
        // The invoke result is not checked; only the audit entry is.
        remote.invoke(gp, createLdevs);

        Path auditLog = svp.rmiserver.resolve("log/auditlog.log");
        // Polls up to 50 times at 100 ms for the LDEV id, written as 00:00:06, to show up in the
        // audit log in the server's log folder.
        for (int i = 0; i < 50 && !(Files.exists(auditLog) && new String(Files.readAllBytes(auditLog)).contains("00:00:06")); i++) {
            Thread.sleep(100);
        }
        String entry = new String(Files.readAllBytes(auditLog));
        // The entry lists the given fields: ParityGroupId {1,1} is written as 1-1, and
        // EmulationType, not set here, is absent.
        assertTrue(entry, entry.contains("MNT Create LDEVs Normal end {Ldevs[0]{Id=00:00:06,ParityGroupId=1-1,Capacity=2048,Result=Normal end}}"));
    }

    @Test
    public void refusedCalls() throws Exception {
        SanData gp = maintenance();
        SanRequest request = remote.newRequest(gp, "SANreadStorageInfo");
        // The GeneralParameter is checked before the request runs: a null one, one without
        // AccountInfo and one with a wrong password all throw 3000.
        assertRefused(3000, "GeneralParameter is null", null, request);
        assertRefused(3000, "Invalid GeneralParameter.AccountInfo", generalParameter(null, null), request);
        assertRefused(3000, "Invalid GeneralParameter.AccountInfo", generalParameter("maintenance", "wrong"), request);
        try {
            // An unknown function id is refused already while building the request, before any
            // invoke.
            remote.newRequest(gp, "SANnoSuchFunction");
            fail("unknown function was not refused");
        } catch (SanRmiException e) {
            assertEquals(3000, e.getCode());
            assertTrue(e.getMessage().startsWith("Invalid Function ID"));
        }
    }
}
