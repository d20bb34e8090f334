package lanvivan.serverux.standin;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;

/**
 * Stand-in for the array's management server: starts a registry on a port (system property
 * lanvivan.standin.port, default 11099) and binds there the control object, under the name that
 * {@link SanRmiMultiDKCUtility#makeLookupPath} gives, and the server object over
 * {@link ArrayState}, under the name "RmiObj_09_00_00".
 */
public final class ManagementServer {

	private static final Logger LOGGER = Logger.getLogger("lanvivan.serverux.standin");

	/** Bind name of the server object. */
	public static final String SERVER_BIND_NAME = "RmiObj_09_00_00";

	/** The registry started here. */
	private final Registry registry;

	/** The exported objects. */
	private final Remote control;
	private final Remote server;

	/**
	 * Starts the server.
	 *
	 * @param port the registry's port
	 * @throws Exception when the array cannot be loaded or the registry cannot start
	 */
	public ManagementServer(final int port) throws Exception {
		ArrayState state = ArrayState.get();
		registry = LocateRegistry.createRegistry(port);
		control = new ControlObject();
		server = (Remote) Proxy.newProxyInstance(RmiObj_09_00_00.class.getClassLoader(),
				new Class<?>[] {RmiObj_09_00_00.class}, new ServerObject(state));
		registry.rebind(SanRmiMultiDKCUtility.makeLookupPath(""),
				UnicastRemoteObject.exportObject(control, 0));
		registry.rebind(SERVER_BIND_NAME, UnicastRemoteObject.exportObject(server, 0));
		LOGGER.info("management server stand-in bound on port " + port + " as "
				+ SanRmiMultiDKCUtility.makeLookupPath("") + " and " + SERVER_BIND_NAME);
	}

	/**
	 * Returns the registry.
	 *
	 * @return the registry started here
	 */
	public Registry getRegistry() {
		return registry;
	}

	/**
	 * Unexports the objects and the registry.
	 *
	 * @throws RemoteException never in practice
	 */
	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(control, true);
		UnicastRemoteObject.unexportObject(server, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * Starts the server and keeps it running.
	 *
	 * @param args none
	 * @throws Exception when it cannot start
	 */
	public static void main(final String[] args) throws Exception {
		new ManagementServer(Integer.getInteger("lanvivan.standin.port", 11099));
		Thread.currentThread().join();
	}
}
