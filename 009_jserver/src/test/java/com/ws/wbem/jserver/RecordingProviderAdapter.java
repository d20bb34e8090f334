/*
 * Records each lifecycle call of a provider adapter in one JVM-wide system property, which a test
 * reads to see which call came last.
 */
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * A provider protocol adapter for the tests: it tells its state in the system property
 * jserver.test.adapter, which the server's class loader shares with the test.
 */
public class RecordingProviderAdapter implements ProviderAdapter {

	public void initialize(ProviderHandle pHandle) {
		System.setProperty("jserver.test.adapter", "initialized");
	}

	public void start(CIMInstance pAdapter) {
		// Name is read from the adapter instance passed in, giving e.g. "started PPA-Test".
		System.setProperty("jserver.test.adapter", "started " + pAdapter.getPropertyValue("Name"));
	}

	public void stop() {
		System.setProperty("jserver.test.adapter", "stopped");
	}
}
