/*
 * Starts a ManagementServer on a free local port before each test and stops it afterwards. The
 * tests reach the server only through java.rmi.Naming lookups, as a remote client would. They read
 * indexes and details, apply changes either inside a transaction or as one list, and check that
 * configuration versions, WWN counts and host groups change exactly as the changes ask. Each
 * object that createObj returns is cast straight to the interface the test expects, so a wrong
 * code fails with ClassCastException rather than with an assertion.
 */
package lanvivan.serverux.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HexFormat;

import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_AddWWN;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_IN;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_OUT;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry3;
import lanvivan.common.Robj_interface_DelWWN;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_OUT;
import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJiHostGroup;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RJiWWN;
import lanvivan.common.Robj_interface_SetHostMode;
import lanvivan.common.Robj_interface_RSGgetRsg;
import lanvivan.common.Robj_interface_RSGgetRsgs_OUT;
import lanvivan.serverux.standin.ManagementServer;
import lanvivan.serversx.data.RJiLDEVIndex;
import lanvivan.serversx.data.RJiPGIndex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The array's management server over RMI, as a client reaches it: the control object, its
 * licence check, and reads and a committed change through the server object.
 */
public class RmiObjTest {

	private ManagementServer server;

	private String registryUrl;

	@Before
	public void start() throws Exception {
		int port;
		// Binding to port 0 lets the system pick a free port. The socket is closed before
		// ManagementServer starts, so the server can take that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ManagementServer(port);
		// The trailing slash lets a bind name be appended directly, as in registryUrl +
		// SERVER_BIND_NAME.
		registryUrl = "rmi://127.0.0.1:" + port + "/";
	}

	@After
	public void stop() throws Exception {
		// Each test gets its own server instance, built in start and stopped here.
		server.stop();
	}

	@Test
	public void controlObjectAnswersAndRefusesTheLicence() throws Exception {
		// The control object's path comes from SanRmiMultiDKCUtility, unlike the server object,
		// which the other tests look up by its bind name.
		RmiControlObj control = (RmiControlObj) Naming.lookup(SanRmiMultiDKCUtility.makeLookupPath(registryUrl));
		assertNotNull(control.getTime());
		try {
			control.checkLicenseSx("user", "password", 0, "127.0.0.1", "");
			fail("the licence check passed");
		} catch (SANRmiException e) {
			// The expected refusal is a SANRmiException carrying error code 2; a normal return
			// from checkLicenseSx fails the test.
			assertEquals(2, e.getErrCode());
		}
	}

	@Test
	public void readsAndCommitsThroughTheServerObject() throws Exception {
		// Behind the licence check: the server object is taken from the registry directly.
		RmiObj_09_00_00 rmi = (RmiObj_09_00_00) Naming.lookup(registryUrl + ManagementServer.SERVER_BIND_NAME);
		RJiPGIndex pg = (RJiPGIndex) rmi.createObj(100728852);
		// Asks for the LDEVs of the parity group with IFB4 1 and IPG 1. The test expects two
		// LDEVs, the second of which is LDEV 1.
		pg.setIFB4(1);
		pg.setIPG(1);
		Robj_interface_RJiLDEVIndex[] ldevs = rmi.getLDEVIndex(new RJiPGIndex[] {pg});
		assertEquals(2, ldevs.length);
		assertEquals(1, ldevs[1].getSLDEV());

		// The same key is used for the summary read and the detail read, so both must move by the
		// same step after the commit.
		int basic = 0x06010001;
		// The version is read before the change. For example, if this returns 5, both reads after
		// the commit must return 6.
		int version = rmi.getConfVerSummary().getNVer(basic);
		Robj_interface_AddLUPath path = (Robj_interface_AddLUPath) rmi.getCloneMaker()
				.createClone(rmi.createObj(100728880));
		// The new path maps port 0, host group 0, LUN 1 to the second LDEV found above.
		path.setSPort((short) 0);
		path.setSHostGroup((short) 0);
		path.setSLUN((short) 1);
		path.setSLDKC(ldevs[1].getSLDKC());
		path.setSCU(ldevs[1].getSCU());
		path.setSLDEV(ldevs[1].getSLDEV());
		// The transaction is opened, the single change is queued, and then it is committed; the
		// reads that follow all run after the commit.
		rmi.setTransactionStart();
		rmi.setMethods(Collections.singletonList(path));
		rmi.setCommit();

		Robj_interface_RJiPortIndex port = (Robj_interface_RJiPortIndex) rmi.createObj(100728854);
		port.setSPort((short) 0);
		// After the commit, port 0 must show two LU paths, with the added one second and on LUN 1.
		Robj_interface_RJiLUPathIndex[] paths = rmi.getLUPathIndex(port);
		assertEquals(2, paths.length);
		assertTrue(paths[1].getSLUN() == 1);
		assertEquals(version + 1, rmi.getConfVerSummary().getNVer(basic));
		assertEquals(version + 1, rmi.getConfVerDetail(new int[] {basic}).getConfVerDetail(basic).getNVer());
		// The LDEV counts its new path.
		assertEquals(1, rmi.getLDEVInfoDetail2(new Robj_interface_RJiLDEVIndex[] {ldevs[1]}, null)[0].getILUPathNumber());
	}

	@Test
	public void hostGroupsCarryTheirWwnsThroughChanges() throws Exception {
		RmiObj_09_00_00 rmi = (RmiObj_09_00_00) Naming.lookup(registryUrl + ManagementServer.SERVER_BIND_NAME);
		// Host group details are read once per port from getPortIndex. The change below is written
		// to port 1 and read back at entry 1.
		Robj_interface_RJiHostGroupInfoDetail[] ports = rmi.getHostGroupInfoDetail(rmi.getPortIndex());
		assertEquals(3, ports.length); // two Fibre Channel ports and an iSCSI port
		Robj_interface_RJiHostGroup group = ports[0].getObjHostGroup()[0];
		assertEquals("1A-G00", group.getStrHostgroupNickName());
		assertArrayEquals(HexFormat.of().parseHex("50060e8000000001"), group.getObjWWN()[0].getByWWN());
		// The total WWN count before any change; each later step checks the total against wwns or
		// wwns + 1.
		int wwns = rmi.getAllWWNList().length;

		// The same RJiWWN object serves the add below and, after being renamed, the delete.
		Robj_interface_RJiWWN wwn = (Robj_interface_RJiWWN) rmi.createObj(0x06010018);
		wwn.setByWWN(HexFormat.of().parseHex("50060e8000000002"));
		wwn.setStrWWNNickName("host2");
		Robj_interface_AddWWN add = (Robj_interface_AddWWN) rmi.createObj(100728893);
		add.setSPort((short) 1);
		add.setSHostgroupID((short) 0);
		add.setObjWWN(new Robj_interface_RJiWWN[] {wwn});
		// A list with a change the array does not know changes nothing.
		try {
			// The second element is an index object, not a change. The whole list must fail with
			// SetRmiException and leave the WWN count unchanged, so the add in the same list must
			// not be applied either.
			rmi.setAllMethods(new ArrayList<Object>(Arrays.asList(add, rmi.createObj(100728854))));
			fail("an unknown change was applied");
		} catch (SetRmiException e) {
			assertEquals(wwns, rmi.getAllWWNList().length);
		}
		// Sets host mode 12 with an empty option set. It is applied in the same list as the add.
		Robj_interface_SetHostMode mode = (Robj_interface_SetHostMode) rmi.createObj(100728889);
		mode.setSPort((short) 1);
		mode.setSHostgroupID((short) 0);
		mode.setByHostMode((byte) 12);
		mode.setBtOption(new BitSet());
		// With both changes in one list, port 1's first group must afterwards show mode 12 and
		// exactly the one added WWN.
		rmi.setAllMethods(new ArrayList<Object>(Arrays.asList(add, mode)));
		assertEquals(12, rmi.getHostGroupInfoDetail(rmi.getPortIndex())[1].getObjHostGroup()[0].getByHostMode());
		Robj_interface_RJiWWN[] added = rmi.getHostGroupInfoDetail(rmi.getPortIndex())[1].getObjHostGroup()[0].getObjWWN();
		assertEquals(1, added.length);
		assertEquals("host2", added[0].getStrWWNNickName());
		assertEquals(wwns + 1, rmi.getAllWWNList().length);

		// The provider names the WWN it deletes by the WWN itself.
		wwn.setStrWWNNickName("50060e8000000002");
		Robj_interface_DelWWN del = (Robj_interface_DelWWN) rmi.createObj(0x06010041);
		del.setSPort((short) 1);
		del.setSHostgroupID((short) 0);
		del.setObjWWN(new Robj_interface_RJiWWN[] {wwn});
		// The delete must empty the group's WWN list and bring the total back to wwns.
		rmi.setAllMethods(new ArrayList<Object>(Collections.singletonList(del)));
		assertEquals(0, rmi.getHostGroupInfoDetail(rmi.getPortIndex())[1].getObjHostGroup()[0].getObjWWN().length);
		assertEquals(wwns, rmi.getAllWWNList().length);
	}

	@Test
	public void providersReadsCarryLdevSizesPoolsAndNames() throws Exception {
		RmiObj_09_00_00 rmi = (RmiObj_09_00_00) Naming.lookup(registryUrl + ManagementServer.SERVER_BIND_NAME);
		RJiLDEVIndex ldev = (RJiLDEVIndex) rmi.createObj(0x06010011);
		// Only SLDEV is set, so LDKC and CU keep whatever values createObj gave them.
		ldev.setSLDEV((short) 1);
		Robj_interface_DKCgetLDEVInfoDetail_IN in = (Robj_interface_DKCgetLDEVInfoDetail_IN) rmi.createObj(0x06020107);
		in.setRJiLDEVIndex(new Robj_interface_RJiLDEVIndex[] {ldev});
		// The getting-parameters object is passed just as it was created, with nothing set on it.
		in.setGettingParamLDEV((Robj_interface_RJSetGettingParamLDEV) rmi.createObj(0x0601001B));
		// getCmnData takes an input object and returns an output that is cast to the matching _OUT
		// interface. The pool and resource-group reads below follow the same pattern.
		Robj_interface_RJiLDEVInfoDetail3[] details = ((Robj_interface_DKCgetLDEVInfoDetail_OUT) rmi.getCmnData(in)).getLDEVInfoDetail();
		assertEquals(1, details.length);
		// In the server's initial configuration, LDEV 1 must report size 4194304 and RAID level 5.
		assertEquals(4194304L, details[0].getLLDEVSize());
		assertEquals(5, details[0].getIRaidLevel());
		// The first int, 1 << 31, is -2147483648, with only the top bit set. For that input, LDEV
		// 1's retention term must be 30.
		assertEquals(30, rmi.getGuardRetention((byte) 0, new int[] {1 << 31, 0})[0].getIRetentionTerm((short) 1));

		Robj_interface_POOLgetAllPoolInfoSx_IN pools = (Robj_interface_POOLgetAllPoolInfoSx_IN) rmi.createObj(0x08000001);
		// Takes the first pool from the all-pools read; its ID is used again below to look up its
		// name.
		Robj_interface_POOLInfoDetailSx pool = ((Robj_interface_POOLgetAllPoolInfoSx_OUT) rmi.getCmnData(pools)).getDataObject().getObjPoolInfo()[0];
		assertEquals(2097152L, pool.getLPoolCapa());
		assertEquals(1, pool.getIPoolVolNum());
		// getResourceName is called with kind 2 and the pool ID, which must give pool0, and with
		// kind 1 and {0, 1}, which must give vol0.
		assertEquals("pool0", rmi.getResourceName(2, new int[] {pool.getSPoolId()})[0].getName());
		assertEquals("vol0", rmi.getResourceName(1, new int[] {0, 1})[0].getName());
		assertArrayEquals(HexFormat.of().parseHex("50060e8010000010"), rmi.getPortInfoDetail()[1].getByPortWWN());

		// Every resource is in the meta resource group, 0, which holds them all.
		Robj_interface_RSGgetRsg rsg = ((Robj_interface_RSGgetRsgs_OUT) rmi.getCmnData(rmi.createObj(0x06020000))).getRsgs().get(0);
		assertEquals("meta_resource", rsg.getRsg().getNickname());
		// The meta group's LDEV list must be as long as the full LDEV index list.
		assertEquals(rmi.getLDEVIndex().length, rsg.getLdevs().size());
		// The group's second host group must be on port 1.
		assertEquals(1, rsg.getHostGrps().get(1).getSPort());

		// The drives, each with its parity group, as the provider's PDEV entries take them.
		Robj_interface_DKCgetPDEVInfoEntry2[] drives = rmi.getPDEVInfo2().getObjEntry();
		// There must be ten drives. The last one is in parity group 2 and, once cast to the Entry3
		// form, reports HDD status 0.
		assertEquals(10, drives.length);
		assertEquals(2, drives[9].getObjPGIndex().getIPG());
		assertEquals(0, ((Robj_interface_DKCgetPDEVInfoEntry3) drives[9]).getHDDStatus());
		assertEquals("400001", ((Robj_interface_DISKgetSubsystemInfoEx2) rmi.getSubsystemInfoEx()).getStrDKCFullSerialNumber());
	}
}
