package lanvivan.serverux.standin;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;
import stubs.array.ArrayState;

/**
 * Stand-in for the array's management server: binds in a registry (by default one it starts on
 * the port of system property lanvivan.standin.port, else 11099, the SVP's private registry port)
 * the control object, under the name that {@link SanRmiMultiDKCUtility#makeLookupPath} gives,
 * and the server object over {@link ArrayState}, under the name "RmiObj_09_00_00".
 */
public final class ManagementServer {

	private static final Logger LOGGER = Logger.getLogger("lanvivan.serverux.standin");

	/** Bind name of the server object. */
	public static final String SERVER_BIND_NAME = "RmiObj_09_00_00";

	/** The registry. */
	private final Registry registry;

	/** Whether the registry was started here. */
	private final boolean ownRegistry;

	/** The control object's bind name. */
	private final String controlBindName = SanRmiMultiDKCUtility.makeLookupPath("");

	/** The control object. */
	private final Remote control;

	/** The server object. */
	private final Remote server;

	/**
	 * Starts the server with a registry of its own.
	 *
	 * @param port the registry's port
	 * @throws Exception when the array cannot be loaded or the registry cannot start
	 */
	public ManagementServer(final int port) throws Exception {
		this(LocateRegistry.createRegistry(port), true);
	}

	/**
	 * Starts the server in a registry that another program started, e.g. the SVP's RMI server.
	 *
	 * @param registry the registry
	 * @throws Exception when the array cannot be loaded
	 */
	public ManagementServer(final Registry registry) throws Exception {
		this(registry, false);
	}

	private ManagementServer(final Registry registry, final boolean ownRegistry) throws Exception {
		ArrayState state = ArrayState.get();
		this.registry = registry;
		this.ownRegistry = ownRegistry;
		control = new ControlObject();
		server = (Remote) Proxy.newProxyInstance(RmiObj_09_00_00.class.getClassLoader(),
				new Class<?>[] {RmiObj_09_00_00.class}, new ServerObject(state));
		registry.rebind(controlBindName, UnicastRemoteObject.exportObject(control, 0));
		registry.rebind(SERVER_BIND_NAME, UnicastRemoteObject.exportObject(server, 0));
		LOGGER.info("management server stand-in bound as " + controlBindName + " and " + SERVER_BIND_NAME);
	}

	/**
	 * Binds the objects in another registry too, under the same names, e.g. the SVP supervisor's
	 * public registry.
	 *
	 * @param other the registry
	 * @throws Exception when the registry cannot be reached
	 */
	public void bind(final Registry other) throws Exception {
		other.rebind(controlBindName, control);
		other.rebind(SERVER_BIND_NAME, server);
	}

	/**
	 * Unexports the objects, and the registry if it was started here, else unbinds them from it.
	 *
	 * @throws Exception when an object is no longer exported or bound
	 */
	public void stop() throws Exception {
		UnicastRemoteObject.unexportObject(control, true);
		UnicastRemoteObject.unexportObject(server, true);
		if (ownRegistry) {
			UnicastRemoteObject.unexportObject(registry, true);
		} else {
			registry.unbind(controlBindName);
			registry.unbind(SERVER_BIND_NAME);
		}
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
