/*
 * Acts as an indication handler that only records each delivery in a JVM-wide system property, so
 * a test can read it even when the server loads this class through its own loader.
 */
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * An indication handler adapter for the tests: it tells what it delivered in the system property
 * jserver.test.indication, which the server's class loader shares with the test.
 */
public class RecordingIndicationHandler implements IndicationHandler {

	public void initialize(ProviderHandle pHandle) {
	}

	public void start(CIMInstance pAdapter) {
	}

	public void stop() {
	}

	public void shutdown() {
	}

	public void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions) {
		// Each delivery overwrites the last one, giving e.g. "X to 1" for class X and one
		// subscription.
		System.setProperty("jserver.test.indication", pIndication.getClassName() + " to " + pSubscriptions.length);
	}
}
