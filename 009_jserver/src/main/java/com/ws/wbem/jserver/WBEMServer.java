/*
 * start loads the settings, reads the repository file from the properties directory and wraps it
 * in a CIMOMHandle that is also published in the static sHandle. It then creates each configured
 * service through this class's own loader. A service that is also a BaseInstanceProvider is
 * registered with the handle before it is initialized. close stops the services in reverse order,
 * then closes the handle's other providers, and clears sHandle only if it still refers to this
 * server's handle.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * The WBEM server: its repository, the handle through which its providers, services and protocol
 * adapters reach it, and its services, started in the order jserver.properties names them and
 * closed in the reverse order. A service that is a provider too serves the classes registered for
 * its Java class.
 */
public class WBEMServer {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	/**
	 * Static, so it is shared by all code that this loader defined; volatile so that other threads
	 * see the handle once start publishes it.
	 */
	private static volatile CIMOMHandle sHandle;

	private InternalProvider mRepository;
	private CIMOMHandle mHandle;
	private final List<JServerService> mServices = new ArrayList<JServerService>();

	/**
	 * Reads the settings and the repository, then starts the services. A service that can not be
	 * loaded or started is logged and left out.
	 * 
	 * @exception IOException
	 *                if the settings or the repository can not be read
	 */
	public synchronized void start() throws IOException {
		JServerProperties.load();
		mRepository = new InternalProvider();
		mRepository.load(new File(JServerProperties.getPropertiesDirectory(), JServerSettings.getRepositoryFile()));
		mHandle = new CIMOMHandle(mRepository, getClass().getClassLoader());
		// Published before the services are created, so providers constructed in the loop below
		// can already reach the server.
		sHandle = mHandle;
		for (String name : JServerSettings.getServices()) {
			try {
				Object service = Class.forName(name, true, getClass().getClassLoader()).getDeclaredConstructor()
						.newInstance();
				// A provider whose initialize then throws stays registered with the handle but
				// never enters mServices, so close later treats it as a plain provider.
				if (service instanceof BaseInstanceProvider) {
					mHandle.addProvider((BaseInstanceProvider) service);
				}
				((JServerService) service).initialize(this, mHandle, mLogger);
				mServices.add((JServerService) service);
				mLogger.log(Level.INFO, "Started service {0}", name);
			} catch (Exception | LinkageError e) {
				mLogger.log(Level.SEVERE, "Could not start service " + name, e);
			}
		}
		mLogger.info("WBEM server started");
	}

	/**
	 * @return the handle the server hands its providers, services and protocol adapters
	 */
	public CIMOMHandle getProviderHandle() {
		return mHandle;
	}

	/**
	 * @return the handle of the running server, which providers have before they are initialized,
	 *         or null
	 */
	public static CIMOMHandle getServerHandle() {
		return sHandle;
	}

	/**
	 * Closes the services, last started first, then the other providers.
	 */
	public synchronized void close() {
		// A copy is kept so that the provider loop can still tell services apart after mServices
		// is cleared.
		List<JServerService> services = new ArrayList<JServerService>(mServices);
		Collections.reverse(services);
		for (JServerService service : services) {
			try {
				service.close();
				mLogger.log(Level.INFO, "Stopped service {0}", service.getClass().getName());
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Could not stop service " + service.getClass().getName(), e);
			}
		}
		// Cleared so that a second close does not stop the services again.
		mServices.clear();
		if (null != mHandle) {
			for (BaseInstanceProvider provider : mHandle.getProviders()) {
				try {
					// Services that are providers were already closed above; this check keeps them
					// from being closed twice.
					if (!services.contains(provider)) {
						provider.close();
					}
				} catch (WBEMException e) {
					mLogger.log(Level.SEVERE, "Could not close provider " + provider.getClass().getName(), e);
				}
			}
		}
		// Another server may have published its own handle since then, and that one is left in
		// place.
		if (sHandle == mHandle) {
			sHandle = null;
		}
		mLogger.info("WBEM server stopped");
	}
}
