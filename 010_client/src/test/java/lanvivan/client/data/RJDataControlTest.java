/*
 * Starts a ManagementServer on a free port and points the data control at it through the RMIPort
 * system property. connect is expected to fail with end status PART_CONNECT, 2 and a message with
 * an error level above zero. The test then looks up the server object in the RMI registry itself,
 * hands it over with setServer, and reads through getDataInfEx, which ends with status 0, 0. The
 * property is cleared and the server stopped in finally, so a failed assertion leaves neither
 * behind.
 */
package lanvivan.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_OUT;
import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.standin.ManagementServer;

import org.junit.Test;

/**
 * The data control reaches the management server stand-in, which refuses the licence; a test's
 * own call then hands it the server object.
 */
public class RJDataControlTest {

	@Test
	public void connectionIsRefusedByTheLicenceCheck() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ManagementServer server = new ManagementServer(port);
		System.setProperty("RMIPort", String.valueOf(port));
		try {
			RJDataControl control = RJDataControl.createDataControl(new RJDataStartParam());
			assertFalse(control.connect());
			assertEquals(Arrays.asList(RJDataControl.PART_CONNECT, 2), control.getEndStatus());
			RJDataMsg msg = control.getMsg(RJDataControl.PART_CONNECT, 2);
			assertTrue(msg.getMessage(), msg.getMessage().endsWith("(1-2)\nThe program product is not licensed."));
			assertTrue(msg.getErrorLevel() > 0);

			RmiObj_09_00_00 rmiObj = (RmiObj_09_00_00) LocateRegistry.getRegistry(port).lookup(ManagementServer.SERVER_BIND_NAME);
			control.setServer(rmiObj);
			control.getDataInfEx(rmiObj.createObj(0x08000001)); // the pools
			assertEquals(Arrays.asList(0, 0), control.getEndStatus());
			assertTrue(control.getDataInfExData() instanceof Robj_interface_POOLgetAllPoolInfoSx_OUT);
		} finally {
			System.clearProperty("RMIPort");
			server.stop();
		}
	}
}
