package com.elbelio.smi.providers;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A real server in this JVM that runs the provider's services from the provider's example
 * settings against the SVP RMI server stand-in, behind the licence check: the management server
 * stand-in's server object is handed to the provider's connection (RMIObjectCache.handedOverForTests).
 */
final class ProviderServer {

	private final WBEMServer server = new WBEMServer();

	/** The server's HTTP port. */
	final int port;

	/**
	 * Starts the server and waits until the provider's cache is filled, or has failed; without a
	 * server object, until the licence check has refused the provider.
	 * 
	 * @param pRmiPort
	 *            the SVP supervisor's public registry port
	 * @param pServerObject
	 *            the management server stand-in's server object, or null
	 * @param pProviderProperties
	 *            more lines of the provider's provider.properties
	 */
	ProviderServer(int pRmiPort, Object pServerObject, String pProviderProperties) throws Exception {
		File base = Files.createTempDirectory("smi").toFile();
		File jserver = new File(base, "wbem/jserver");
		port = ExampleSettings.copy(jserver, "")[0];
		for (String file : new String[] { "conf/array-setting-01.properties", "dat/providerdata.properties" }) {
			new File(base, file).getParentFile().mkdirs();
			Files.copy(new File("003_elbelio/example/" + file).toPath(), new File(base, file).toPath());
		}
		Files.write(new File(base, "conf/provider.properties").toPath(), ("OperationMode=file\nRMIPortNumber=" + pRmiPort
				+ "\n" + pProviderProperties).getBytes());
		System.setProperty("com.ws.jserver.basedir", jserver.getPath());
		System.setProperty(JServerProperties.BASEDIR, jserver.getPath());
		if (null == pServerObject) {
			server.start();
			waitForStatus("Warning(Detail Code 08)");
		} else {
			handOver(pServerObject);
		}
	}

	/**
	 * Hands the management server stand-in's server object to the provider's connection, starts
	 * the server if it has not started, and waits until the provider's cache is filled, or has
	 * failed.
	 */
	void handOver(Object pServerObject) throws Exception {
		setHandedOver(pServerObject);
		if (null == server.getProviderHandle()) {
			server.start();
		}
		// Warning 02: some classes could not be cached, as the stand-in does not serve all reads.
		waitForStatus("Ready(Detail Code 00)", "Warning(Detail Code 02)");
	}

	private static void waitForStatus(String... pStatus) throws Exception {
		String status = null;
		for (int i = 0; i < 600 && !Arrays.asList(pStatus).contains(status); i++) {
			Thread.sleep(100);
			try {
				status = ProviderStatusUtils.getCurrentStatus();
			} catch (javax.wbem.WBEMException notYet) {
			}
		}
	}

	private static void setHandedOver(Object pServerObject) throws Exception {
		Field handedOver = RMIObjectCache.class.getDeclaredField("handedOverForTests");
		handedOver.setAccessible(true);
		handedOver.set(null, pServerObject);
	}

	/**
	 * Stops the server and the provider's service.
	 */
	void close() throws Exception {
		server.close();
		new HitachiCacheMangerService().close();
		setHandedOver(null);
	}
}
