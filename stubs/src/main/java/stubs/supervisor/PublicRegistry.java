package stubs.supervisor;

import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.lanvivan.util.SanProperties;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Logger;

import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Stand-in for the SVP supervisor's public RMI registry: an SSL registry at the port
 * {@value SanRmiServer#KEY_RMIREGISTRY_PUBLICPORT} of the supervisor's env.properties, where the
 * storage provider looks up the RMI server under {@value #RMISERVER_BIND_NAME} and then the
 * objects of the array's management server under the names the RMI server and the control
 * object answer. It runs in the RMI server's process, started with the array stand-in; its key is
 * JSSE's default (javax.net.ssl.keyStore), as the clients' {@link SanSSLClientSocketFactory}
 * trusts JSSE's default trust store.
 */
public final class PublicRegistry {

    /** The RMI server's bind name in the public registry. */
    public static final String RMISERVER_BIND_NAME = "com.elbelio.lanvivan.rmi.supervisor.rmiserver";

    private static final Logger LOGGER = Logger.getLogger(PublicRegistry.class.getName());

    private PublicRegistry() {
    }

    /**
     * Starts the registry and binds the running RMI server's remote object in it.
     *
     * @return the registry, or null when env.properties names no public port
     * @throws RemoteException when the registry cannot start
     */
    public static Registry start() throws RemoteException {
        SanProperties env = SanRmiServer.getEnvProperties();
        String port = env == null ? null : env.getProperty(SanRmiServer.KEY_RMIREGISTRY_PUBLICPORT);
        if (port == null) {
            return null;
        }
        Registry registry = LocateRegistry.createRegistry(Integer.parseInt(port.trim()),
                new SanSSLClientSocketFactory(), new SslRMIServerSocketFactory());
        registry.rebind(RMISERVER_BIND_NAME, SanRmiServer.getRemoteObject());
        LOGGER.info("supervisor's public SSL registry on port " + port + ", RMI server bound as " + RMISERVER_BIND_NAME);
        return registry;
    }
}
