package lanvivan.serverux.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.rmi.Naming;
import java.util.Collections;

import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.serverux.standin.ManagementServer;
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
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ManagementServer(port);
		registryUrl = "rmi://127.0.0.1:" + port + "/";
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void controlObjectAnswersAndRefusesTheLicence() throws Exception {
		RmiControlObj control = (RmiControlObj) Naming.lookup(SanRmiMultiDKCUtility.makeLookupPath(registryUrl));
		assertNotNull(control.getTime());
		try {
			control.checkLicenseSx("user", "password", 0, "127.0.0.1", "");
			fail("the licence check passed");
		} catch (SANRmiException e) {
			assertEquals(2, e.getErrCode());
		}
	}

	@Test
	public void readsAndCommitsThroughTheServerObject() throws Exception {
		// Behind the licence check: the server object is taken from the registry directly.
		RmiObj_09_00_00 rmi = (RmiObj_09_00_00) Naming.lookup(registryUrl + ManagementServer.SERVER_BIND_NAME);
		RJiPGIndex pg = (RJiPGIndex) rmi.createObj(100728852);
		pg.setIFB4(1);
		pg.setIPG(1);
		Robj_interface_RJiLDEVIndex[] ldevs = rmi.getLDEVIndex(new RJiPGIndex[] {pg});
		assertEquals(2, ldevs.length);
		assertEquals(1, ldevs[1].getSLDEV());

		int basic = 0x06010001;
		int version = rmi.getConfVerSummary().getNVer(basic);
		Robj_interface_AddLUPath path = (Robj_interface_AddLUPath) rmi.getCloneMaker()
				.createClone(rmi.createObj(100728880));
		path.setSPort((short) 0);
		path.setSHostGroup((short) 0);
		path.setSLUN((short) 1);
		path.setSLDKC(ldevs[1].getSLDKC());
		path.setSCU(ldevs[1].getSCU());
		path.setSLDEV(ldevs[1].getSLDEV());
		rmi.setTransactionStart();
		rmi.setMethods(Collections.singletonList(path));
		rmi.setCommit();

		Robj_interface_RJiPortIndex port = (Robj_interface_RJiPortIndex) rmi.createObj(100728854);
		port.setSPort((short) 0);
		Robj_interface_RJiLUPathIndex[] paths = rmi.getLUPathIndex(port);
		assertEquals(2, paths.length);
		assertTrue(paths[1].getSLUN() == 1);
		assertEquals(version + 1, rmi.getConfVerSummary().getNVer(basic));
		assertEquals(version + 1, rmi.getConfVerDetail(new int[] {basic}).getConfVerDetail(basic).getNVer());
	}
}
