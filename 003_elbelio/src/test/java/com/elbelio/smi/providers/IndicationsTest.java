/*
 * Checks that the provider sends indications to a subscribed CIM-XML listener. startServer starts
 * the SVP RMI server, an in-JVM ManagementServer on a free registry port, and a ProviderServer
 * given that server's remote object. It also starts a loopback HttpServer that turns each posted
 * indication into a "class value" string on the received queue. Tests subscribe by creating a
 * filter and a subscription in interop that point at the one destination made at start, then
 * change the shared ArrayState, and take matching strings from the queue with next. Each test
 * starts with an empty queue and removes its subscription, so its alerts do not reach later tests.
 */
package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;
import com.ws.wbem.jserver.ExampleSettings;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.net.ssl.SSLContext;

import lanvivan.serverux.standin.ManagementServer;
import stubs.array.ArrayState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Indications through a real server that runs the provider's services against the array
 * stand-ins, behind the licence check, to a CIM-XML listener on loopback that subscribes through
 * CIM-XML CreateInstance. The management server stand-in runs in this JVM, over this JVM's
 * array state, which the tests change; it is handed to the provider's connection
 * (RMIObjectCache.handedOverForTests).
 */
public class IndicationsTest {

	private static final String INTEROP = "interop";

	private static RmiServerProcess svp;
	private static ManagementServer managementServer;
	private static SSLContext sslBefore;
	private static ProviderServer provider;
	private static HttpServer listener;
	private static int port;
	/**
	 * Made once in startServer and never deleted; every subscription shares it.
	 */
	private static CIMObjectPath destination;

	/** What the listener received: the indication's class and its description or source instance. */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * Counts the error log entries added, which keeps each reference code and time new.
	 */
	private static int logs;

	@BeforeClass
	public static void startServer() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		sslBefore = svp.trustKey();
		int registry;
		// Port 0 makes the OS pick a free port; the socket is closed so that the
		// ManagementServer's registry can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			registry = socket.getLocalPort();
		}
		managementServer = new ManagementServer(registry);
		// Gives the provider the management server's remote object, with intervals of 1 for the
		// version and error checks.
		provider = new ProviderServer(svp, LocateRegistry.getRegistry("127.0.0.1", registry).lookup(
				ManagementServer.SERVER_BIND_NAME), "VersionCheckInterval=1\nErrorCheckInterval=1\n");
		port = provider.port;
		// Binds to loopback on any free port; a backlog of 0 means the system default.
		listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			try {
				// Goes down two levels with CIMXMLCodec.first to the indication's instance
				// element, then reads it under a path that has only its CLASSNAME.
				Element instance = CIMXMLCodec.first(CIMXMLCodec.first(CIMXMLCodec.parse(exchange.getRequestBody())));
				CIMInstance indication = CIMXMLCodec.readInstance(instance, new CIMObjectPath(null, null, null, null, instance
						.getAttribute("CLASSNAME"), null));
				Object about = indication.getPropertyValue("SourceInstance");
				// Lifecycle indications are recorded with their SourceInstance and others with
				// their Description, for example "HITACHI_AlertIndication AC1001".
				received.add(indication.getClassName() + " " + (null == about ? indication.getPropertyValue("Description") : about));
				// A length of -1 sends no response body.
				exchange.sendResponseHeaders(200, -1);
			} catch (Exception e) {
				// Any failure to read the indication answers 400, and nothing is queued.
				exchange.sendResponseHeaders(400, -1);
			}
			// The exchange is closed on both paths.
			exchange.close();
		});
		listener.start();
		// The destination URL is the listener's root path.
		destination = create("CIM_ListenerDestinationCIMXML", "listener", new CIMProperty<String>("Destination",
				CIMDataType.STRING_T, "http://127.0.0.1:" + listener.getAddress().getPort() + "/"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		listener.stop(0);
		if (null != provider) {
			provider.close();
		}
		managementServer.stop();
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	@Before
	public void forgetReceived() {
		received.clear();
	}

	private static CIMProperty<String> key(String pName, String pValue) {
		// The final true marks the property as a key.
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, true);
	}

	private static CIMObjectPath create(CIMObjectPath pPath, CIMProperty<?>... pProperties) throws Exception {
		// Wraps the instance in CreateInstance's NewInstance parameter.
		StringBuilder sb = new StringBuilder("<IPARAMVALUE NAME=\"NewInstance\">");
		CIMXMLCodec.appendInstance(sb, new CIMInstance(pPath, pProperties));
		String answer = ExampleSettings.post("http", port, "admin", INTEROP, "CreateInstance", sb.append("</IPARAMVALUE>")
				.toString());
		// Requires a 200 status line and an INSTANCENAME in the answer, then returns the path it
		// was given, not the one in the answer.
		assertTrue(answer, answer.startsWith("200 ") && answer.contains("<INSTANCENAME"));
		return pPath;
	}

	/**
	 * Creates a filter or listener destination in the interop namespace, named pName.
	 */
	private static CIMObjectPath create(String pClass, String pName, CIMProperty<?>... pMore) throws Exception {
		// Every filter and destination gets the same system keys; only the class and the name
		// vary.
		CIMProperty<?>[] keys = { key("SystemCreationClassName", "CIM_ComputerSystem"), key("SystemName", "test"),
				key("CreationClassName", pClass), key("Name", pName) };
		// All properties together: the keys first, then pMore.
		CIMProperty<?>[] props = new CIMProperty<?>[keys.length + pMore.length];
		System.arraycopy(keys, 0, props, 0, keys.length);
		System.arraycopy(pMore, 0, props, keys.length, pMore.length);
		return create(new CIMObjectPath(null, null, null, INTEROP, pClass, keys), props);
	}

	/**
	 * @return the subscription of the listener to a new filter of the query
	 */
	private static CIMObjectPath subscribe(String pName, String pQuery) throws Exception {
		// The filter is a WQL query over root/hitachi/smis.
		CIMObjectPath filter = create("CIM_IndicationFilter", pName, new CIMProperty<String>("Query", CIMDataType.STRING_T,
				pQuery), new CIMProperty<String>("QueryLanguage", CIMDataType.STRING_T, "WQL"), new CIMProperty<String>(
				"SourceNamespace", CIMDataType.STRING_T, "root/hitachi/smis"));
		// The subscription is keyed by its two references, Filter and Handler, which are also sent
		// as its properties.
		CIMProperty<?>[] refs = { new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter,
				true), new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), destination, true) };
		return create(new CIMObjectPath(null, null, null, INTEROP, "CIM_IndicationSubscription", refs), refs);
	}

	private static String delete(CIMObjectPath pPath) throws Exception {
		// Returns the raw answer unchecked, so callers can expect an error.
		return ExampleSettings.post("http", port, "admin", INTEROP, "DeleteInstance", ExampleSettings.instanceName("InstanceName",
				pPath.toString()));
	}

	private static void unsubscribe(CIMObjectPath pSubscription) throws Exception {
		String answer = delete(pSubscription);
		// Deletion must answer 200 with no ERROR element.
		assertTrue(answer, answer.startsWith("200 ") && !answer.contains("<ERROR"));
	}

	/**
	 * Adds an entry to the array's error log.
	 * 
	 * @return its reference code
	 */
	private static String newErrorLogEntry() {
		// logs is incremented before the sum, so the first entry is "AC1001" and the second is
		// "AC1002".
		String refCode = "AC" + (1000 + ++logs);
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("StrEventListREFCODE", refCode);
		entry.put("StrEventListDate", "2026/12/14");
		// The first entry gets the time "23:00:01".
		entry.put("StrEventListTime", "23:00:0" + logs);
		ArrayState.get().add("ErrorLogs", entry, 0);
		return refCode;
	}

	private static String next(String pStart) throws InterruptedException {
		String indication;
		do {
			// Each poll waits up to 30 s. Strings with another prefix are dropped, and null comes
			// back once 30 s pass with nothing.
			indication = received.poll(30, TimeUnit.SECONDS);
		} while (null != indication && !indication.startsWith(pStart));
		return indication;
	}

	/**
	 * Subscribes the listener to alerts with a new filter and sees a new error log entry arrive.
	 * 
	 * @return the subscription
	 */
	private static CIMObjectPath alertArrives(String pFilter) throws Exception {
		CIMObjectPath subscription = subscribe(pFilter, "SELECT * FROM HITACHI_AlertIndication");
		String refCode = newErrorLogEntry();
		// An alert is recorded by its Description, which must be the new entry's reference code.
		assertEquals("HITACHI_AlertIndication " + refCode, next("HITACHI_AlertIndication " + refCode));
		return subscription;
	}

	@Test
	public void newErrorLogEntryArrivesAsAlert() throws Exception {
		unsubscribe(alertArrives("alerts"));
	}

	@Test
	public void newVolumeArrivesAsInstanceCreation() throws Exception {
		// The provider finds new LDEVs once its cache is filled.
		assumeTrue("the stand-in does not serve all the reads that fill the cache", "Ready(Detail Code 00)".equals(
				ProviderStatusUtils.getCurrentStatus()));
		CIMObjectPath subscription = subscribe("volumes", "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume");
		// Starts from the first LDEV's fields in the array state, drops ILUPathNumber, gives it
		// LDEV 9 and the name vol9, and adds it in the basic area.
		Map<String, String> ldev = ArrayState.get().list("Ldevs").get(0);
		ldev.remove("ILUPathNumber");
		ldev.put("SLDEV", "9");
		ldev.put("Name", "vol9");
		ArrayState.get().add("Ldevs", ldev, ArrayState.AREA_BASIC);
		String indication = next("HITACHI_InstCreation");
		// The recorded SourceInstance must be a HITACHI_StorageVolume with DeviceID 9.
		assertTrue(indication, null != indication && indication.contains("CLASSNAME=\"HITACHI_StorageVolume\"")
				&& indication.contains("<PROPERTY NAME=\"DeviceID\" TYPE=\"string\"><VALUE>9</VALUE>"));
		unsubscribe(subscription);
	}

	@Test
	public void removedSubscriptionGetsNothing() throws Exception {
		// At this point the subscription has just delivered an alert.
		CIMObjectPath subscription = alertArrives("removed");
		// The filter and the destination that a subscription names are not deleted; the filter is once it names none.
		CIMObjectPath filter = (CIMObjectPath) subscription.getKeyValue("Filter");
		// Code 1 is CIM_ERR_FAILED: the filter and the destination are refused while the
		// subscription names them.
		assertTrue(delete(filter).contains("<ERROR CODE=\"1\""));
		assertTrue(delete(destination).contains("<ERROR CODE=\"1\""));
		unsubscribe(subscription);
		// Once the subscription is gone, the filter deletes without error; the destination stays
		// for the other tests.
		unsubscribe(filter);
		// Waits 2 s and then clears the queue, so an indication already on its way is not taken
		// for one sent after the removal.
		Thread.sleep(2000);
		received.clear();
		newErrorLogEntry();
		// A new error log entry must bring nothing within 5 s.
		assertNull(received.poll(5, TimeUnit.SECONDS));
	}
}
