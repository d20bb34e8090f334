/*
 * Runs a JWBEM server inside the test JVM. The constructor fills a new temporary base directory
 * with the example jserver settings, the RMI process's key store and the provider's example conf
 * and dat files, writes provider.properties, points the base-directory system properties at it and
 * starts the server. The provider lives in the server's own class loader, so the RMI server object
 * is passed by reflection into that loader's copy of this class, which sets RMIObjectCache's test
 * field. Callers then poll the status through ProviderStatusUtils, and must call close, which
 * stops the server and clears the field.
 */
package com.elbelio.smi.providers;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.MarshalledObject;
import java.util.Arrays;

/**
 * A real server in this JVM, started as StartJWBEMServer starts it (its classes in a class loader
 * of their own), that runs the provider's services from the provider's example settings against
 * the SVP RMI server stand-in, behind the licence check: the management server stand-in's server
 * object is handed to the provider's connection (RMIObjectCache.handedOverForTests).
 */
final class ProviderServer {

	/**
	 * Started by the constructor and stopped by close.
	 */
	private final StartJWBEMServer server = new StartJWBEMServer();
	/** The class loader of the server's classes. */
	private final ClassLoader loader;

	/** The server's HTTP port. */
	final int port;
	/** The server's HTTPS port, whose key is the SVP's. */
	final int httpsPort;

	/**
	 * Starts the server and waits until the provider's cache is filled, or has failed; without a
	 * server object, until the licence check has refused the provider.
	 * 
	 * @param pSvp
	 *            the SVP RMI server stand-in, whose public registry and key the server takes
	 * @param pServerObject
	 *            the management server stand-in's server object, or null
	 * @param pProviderProperties
	 *            more lines of the provider's provider.properties
	 */
	ProviderServer(RmiServerProcess pSvp, Object pServerObject, String pProviderProperties) throws Exception {
		// A new temporary directory each time, so files written by an earlier server are never
		// reused.
		File base = Files.createTempDirectory("smi").toFile();
		File jserver = new File(base, "wbem/jserver");
		// The returned array holds the HTTP port first and the HTTPS port second.
		int[] ports = ExampleSettings.copy(jserver, "");
		port = ports[0];
		httpsPort = ports[1];
		new File(jserver, "keys").mkdirs();
		// The HTTPS key store is a copy of the RMI process's own key store file.
		Files.copy(pSvp.keystore, new File(jserver, "keys/server.p12").toPath());
		// The example files are read relative to the working directory, so the tests must run from
		// the directory that holds 003_elbelio.
		for (String file : new String[] { "conf/array-setting-01.properties", "dat/providerdata.properties" }) {
			new File(base, file).getParentFile().mkdirs();
			Files.copy(new File("003_elbelio/example/" + file).toPath(), new File(base, file).toPath());
		}
		// The fixed lines come first and the caller's lines last, so a caller's line needs its own
		// trailing newline.
		Files.write(new File(base, "conf/provider.properties").toPath(), ("OperationMode=file\nRMIPortNumber="
				+ pSvp.publicPort + "\n" + pProviderProperties).getBytes());
		// Both properties must be set before server.start so the server reads its settings from
		// the new tree.
		System.setProperty("com.ws.jserver.basedir", jserver.getPath());
		System.setProperty(JServerProperties.BASEDIR, jserver.getPath());
		server.start();
		// The class of any object of the provider handle gives the server's class loader, which
		// setHandedOver needs later.
		loader = server.getProviderHandle().getClass().getClassLoader();
		if (null == pServerObject) {
			waitForStatus("Warning(Detail Code 08)");
		} else {
			handOver(pServerObject);
		}
	}

	/**
	 * Hands the management server stand-in's server object to the provider's connection, and
	 * waits until the provider's cache is filled, or has failed.
	 */
	void handOver(Object pServerObject) throws Exception {
		// Wrapped in a MarshalledObject so it is serialized here and read again inside the
		// server's loader with that loader's classes.
		setHandedOver(new MarshalledObject<Object>(pServerObject));
		// Warning 02: some classes could not be cached.
		waitForStatus("Ready(Detail Code 00)", "Warning(Detail Code 02)");
	}

	/**
	 * Waits until the provider's status is one of these.
	 */
	static void waitForStatus(String... pStatus) throws Exception {
		// Starts at null, which no listed status equals, so at least one poll happens.
		String status = null;
		// Polls every 100 ms, at most 600 times (about a minute); after that it returns without
		// error, whatever the status.
		for (int i = 0; i < 600 && !Arrays.asList(pStatus).contains(status); i++) {
			Thread.sleep(100);
			// The status cannot be read while the provider is still starting, so the exception
			// only means to keep waiting.
			try {
				status = ProviderStatusUtils.getCurrentStatus();
			} catch (javax.wbem.WBEMException notYet) {
			}
		}
	}

	/**
	 * Sets the field in the server's class loader, through this class as that loader has it, so
	 * that the object is read there with the server's types.
	 */
	private void setHandedOver(MarshalledObject<Object> pServerObject) throws Exception {
		// Loads this class again by name through the server's loader, giving a copy whose
		// RMIObjectCache is the server's own class.
		Method here = loader.loadClass(ProviderServer.class.getName()).getDeclaredMethod("setHandedOverHere",
				MarshalledObject.class);
		here.setAccessible(true);
		// The method is static, so it is invoked with a null receiver.
		here.invoke(null, pServerObject);
	}

	private static void setHandedOverHere(MarshalledObject<Object> pServerObject) throws Exception {
		Field handedOver = RMIObjectCache.class.getDeclaredField("handedOverForTests");
		handedOver.setAccessible(true);
		// get() reads the object with the loader of this copy; the null that close passes clears
		// the field.
		handedOver.set(null, null == pServerObject ? null : pServerObject.get());
	}

	/**
	 * Stops the server and the provider's service.
	 */
	void close() throws Exception {
		// Runs even when no object was handed over, and leaves the field null.
		server.stop();
		setHandedOver(null);
	}
}
