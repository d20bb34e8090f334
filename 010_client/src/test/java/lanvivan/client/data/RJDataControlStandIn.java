/*
 * Opens and closes a ServerSocket on port 0 to learn a free port and starts a ManagementServer on
 * that port. It then creates the data control and hands it the server object looked up in the RMI
 * registry on the same port. close only stops the server; the data control is left as it is.
 */
package lanvivan.client.data;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.standin.ManagementServer;

/**
 * The screens' tests begin behind the licence check: the management server stand-in on a free
 * port, and the data control of the console, to which the test's own call hands the stand-in's
 * server object where the refused licence check would have led.
 */
public final class RJDataControlStandIn implements AutoCloseable {

	/** The data control of the console. */
	public final RJDataControl control;

	private final ManagementServer server;

	/**
	 * Starts the stand-in and creates the data control.
	 *
	 * @throws Exception when the stand-in cannot start
	 */
	public RJDataControlStandIn() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ManagementServer(port);
		control = RJDataControl.createDataControl(new RJDataStartParam());
		control.setServer((RmiObj_09_00_00) LocateRegistry.getRegistry(port).lookup(ManagementServer.SERVER_BIND_NAME));
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
