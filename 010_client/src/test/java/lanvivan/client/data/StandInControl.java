/*
 * Builds the same setup as RJDataControlStandIn but keeps the control private behind getControl.
 * It finds a free port, starts a ManagementServer there, and gives the data control the server
 * object from the RMI registry on that port. When used with try-with-resources, close stops the
 * server.
 */
package lanvivan.client.data;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.standin.ManagementServer;

/**
 * For the screens' tests: the management server stand-in on a free port, and the console's data
 * control handed its server object where the (refused) licence check would have led.
 */
public final class StandInControl implements AutoCloseable {

	private final ManagementServer server;
	private final RJDataControl control;

	/**
	 * Starts the stand-in and creates the console's data control over it.
	 *
	 * @throws Exception when the stand-in does not start
	 */
	public StandInControl() throws Exception {
		int port;
		// Port 0 asks the system for any free port. The socket is closed at once so the
		// ManagementServer can bind to that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ManagementServer(port);
		control = RJDataControl.createDataControl(new RJDataStartParam());
		control.setServer((RmiObj_09_00_00) LocateRegistry.getRegistry(port).lookup(ManagementServer.SERVER_BIND_NAME));
	}

	/**
	 * Returns the data control.
	 *
	 * @return the console's data control
	 */
	public RJDataControl getControl() {
		return control;
	}

	/** Stops the stand-in. */
	public void close() throws Exception {
		server.stop();
	}
}
