/*
 * Checks the provider's instrumentation classes end to end through one server shared by every
 * test. startServer must run first, since post reads the HTTP port of the shared ProviderServer.
 * Each test posts CIM-XML operations in the NS namespace, pulls the sorted values of one key or
 * property from each response with values, and compares them with the data the example settings
 * describe. stopServer closes the server, puts back the default SSL context that trustKey
 * returned, and stops the RMI server process.
 */
package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.ws.wbem.jserver.ExampleSettings;

import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider's instrumentation classes by family, through a real server behind the licence
 * check (as DispatchTest): their instances and the associations that join them to volumes, pools,
 * ports and the system, from the stand-in array's data.
 */
public class InstrumentationClassesTest {

	/**
	 * Namespace of every request and of every object path that instance builds.
	 */
	private static final String NS = "root/hitachi/smis";

	/**
	 * Common prefix of the expected keys: most expected values are this name, a dot and a suffix.
	 */
	private static final String SYSTEM_NAME = "HM800S 200.400001";

	/**
	 * Shared by all tests: set in startServer and released in stopServer.
	 */
	private static RmiServerProcess svp;
	private static SSLContext sslBefore;
	private static ProviderServer provider;

	@BeforeClass
	public static void startServer() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		// Keeps the context that trustKey returns, so stopServer can make it the JVM default
		// again.
		sslBefore = svp.trustKey();
		// A non-null server object makes ProviderServer hand it to the provider and wait for Ready
		// or Warning 02 rather than for the licence refusal; the extra line is appended to
		// provider.properties.
		provider = new ProviderServer(svp, LocateRegistry.getRegistry("127.0.0.1", svp.publicPort,
				new SanSSLClientSocketFactory()).lookup("RmiObj_09_00_00"), "VersionCheckInterval=1\n");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Null when the ProviderServer constructor threw, so close is skipped and the rest of the
		// teardown still runs.
		if (null != provider) {
			provider.close();
		}
		// Restores the JVM-wide default so later test classes do not run with the context set up
		// for this server.
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	/**
	 * Every request goes over plain HTTP to the server's port as user admin in NS; ExampleSettings
	 * builds the request from the method name and the parameter XML.
	 */
	private static String post(String method, String params) throws Exception {
		return ExampleSettings.post("http", provider.port, "admin", NS, method, params);
	}

	/**
	 * Collects every value of the named key binding or property found anywhere in a CIM-XML
	 * response.
	 */
	private static List<String> values(String pXml, String pKey) {
		List<String> ret = new ArrayList<String>();
		// The group is the text after the tag that carries NAME="pKey", skipping an optional
		// KEYVALUE or VALUE start tag, up to the next '<'; e.g. PROPERTY NAME="Primordial"
		// TYPE="boolean"><VALUE>FALSE</VALUE> yields FALSE, and an element with no text yields an
		// empty string.
		Matcher m = Pattern.compile("NAME=\"" + pKey + "\"[^>]*>(?:<KEYVALUE[^>]*>)?(?:<VALUE>)?([^<]*)<").matcher(pXml);
		while (m.find()) {
			ret.add(m.group(1));
		}
		// Sorted so that the assertions do not depend on the order in which the server returns
		// instances.
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Builds the ObjectName parameter of an association call from a class and its key bindings,
	 * written as in an object path after the dot.
	 */
	private static String instance(String pClass, String pKeys) {
		return ExampleSettings.instanceName("ObjectName", NS + ":" + pClass + "." + pKeys);
	}

	@Test
	public void pools() throws Exception {
		// The two parity groups of chassis 1 are the pools of volumes.
		List<String> pools = values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StoragePool")), "InstanceID");
		// Sorted, so the pool ending .1.1 comes before .1.2.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".1.1", SYSTEM_NAME + ".1.2"), pools);
		// GetInstance takes an InstanceName parameter, not the ObjectName that instance builds, so
		// the path is written out here.
		String pool = post("GetInstance", ExampleSettings.instanceName("InstanceName", NS + ":HITACHI_StoragePool.InstanceID=\""
				+ SYSTEM_NAME + ".1.1\""));
		assertEquals(Arrays.asList("FALSE"), values(pool, "Primordial"));
		// The volumes of parity group 1-1, and the pool of a volume.
		String volumes = post("AssociatorNames", instance("HITACHI_StoragePool", "InstanceID=\"" + SYSTEM_NAME + ".1.1\""));
		// Asserts only that at least one associated instance has a DeviceID; the whole response is
		// the message, so a failure shows what came back.
		assertTrue(volumes, values(volumes, "DeviceID").size() > 0);
		// The primordial pool is keyed by the system name with a fixed suffix, one per array.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".Primordial"), values(post("EnumerateInstanceNames", ExampleSettings
				.className("HITACHI_StoragePoolPrimordial")), "InstanceID"));
		// PoolID is read from full instances because enumerated names carry only key bindings.
		assertEquals(Arrays.asList("ThinProvisioningPool:" + SYSTEM_NAME + ".0"), values(post("EnumerateInstances", ExampleSettings.className("HITACHI_ThinProvisioningPool")),
				"PoolID"));
		// A view of each volume of parity group 1-1 and 1-2.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".1.1", SYSTEM_NAME + ".1.1", SYSTEM_NAME + ".1.2"), values(post(
				"EnumerateInstanceNames", ExampleSettings.className("HITACHI_VolumeView")), "SPInstanceID"));
	}

	@Test
	public void ports() throws Exception {
		// The array's two Fibre Channel ports, each with its SCSI endpoint, in the processor
		// systems of their controllers.
		List<String> wwns = Arrays.asList("50060E8010000000", "50060E8010000010");
		// The ports and their endpoints are expected to carry the same WWNs, as DeviceID on one
		// class and Name on the other.
		assertEquals(wwns, values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_FCPort")), "DeviceID"));
		assertEquals(wwns, values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_SCSIProtocolEndpoint")), "Name"));
		String port = post("EnumerateInstances", ExampleSettings.className("HITACHI_FCPort"));
		// Sorting makes 0 and 1 the expected order whichever port is listed first.
		assertEquals(Arrays.asList("0", "1"), values(port, "PortNumber"));
		// Point to point (10), at 16 Gbps.
		assertEquals(Arrays.asList("10", "10"), values(port, "PortType"));
		assertEquals(Arrays.asList("14025000000", "14025000000"), values(port, "Speed"));
		// The hosting system name is taken from the server's answer rather than fixed; the first
		// sorted name goes into the four-key path of the first port.
		List<String> systems = values(port, "SystemName");
		String processor = post("AssociatorNames", instance("HITACHI_FCPort", "CreationClassName=\"HITACHI_FCPort\",DeviceID=\""
				+ wwns.get(0) + "\",SystemCreationClassName=\"HITACHI_StorageProcessorSystem\",SystemName=\"" + systems.get(0) + "\""));
		// contains rather than equals, so other associated instances that also carry a Name may be
		// returned.
		assertTrue(processor, values(processor, "Name").contains(systems.get(0)));
		// A single importing controller is expected, with DeviceID Importing.
		assertEquals(Arrays.asList("Importing"), values(post("EnumerateInstanceNames", ExampleSettings.className(
				"HITACHI_ImportingSCSIProtocolController")), "DeviceID"));
		// The host WWN of host group 1A-G00 and the iSCSI name of target 0 are the hardware IDs.
		assertEquals(Arrays.asList("50060E8000000001", "iqn.1994-04.example.host:0"), values(post("EnumerateInstances",
				ExampleSettings.className("HITACHI_StorageHardwareID")), "StorageID"));
	}

	@Test
	public void chassis() throws Exception {
		// The processor blades are in chassis 0; the channel adapters are the processor cards.
		String dkc = SYSTEM_NAME + ".DKC-0";
		// Tag is a key of the chassis class, so enumerating names is enough.
		assertEquals(Arrays.asList(dkc), values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_DKCChassis")),
				"Tag"));
		List<String> cards = values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageProcessorCard")), "Tag");
		// The card tags end in the adapter numbers 0 and 2.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".0", SYSTEM_NAME + ".2"), cards);
		// CHB-1A (adapter 0) is in chassis 0.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".0"), values(post("AssociatorNames", instance("HITACHI_DKCChassis",
				"CreationClassName=\"HITACHI_DKCChassis\",Tag=\"" + dkc + "\"")), "Tag"));
	}

	@Test
	public void iSCSI() throws Exception {
		// Port 2 (CL3-A) is the array's iSCSI port: its Ethernet port and IP and TCP endpoints.
		String ip = post("EnumerateInstances", ExampleSettings.className("HITACHI_IPProtocolEndpoint"));
		// IPv4Address is a property, so full instances are enumerated, and their SystemName is
		// reused below.
		assertEquals(Arrays.asList("192.168.0.102"), values(ip, "IPv4Address"));
		assertEquals(Arrays.asList("3260"), values(post("EnumerateInstances", ExampleSettings.className(
				"HITACHI_TCPProtocolEndpoint")), "PortNumber"));
		assertEquals(Arrays.asList("2.0060E8000066"), values(post("EnumerateInstanceNames", ExampleSettings.className(
				"HITACHI_EthernetPort")), "DeviceID"));
		// Its iSCSI target is port 2's protocol controller, beside the host groups of ports 0 and 1.
		assertEquals(Arrays.asList("0.0", "1.0", "2.0"), values(post("EnumerateInstanceNames", ExampleSettings.className(
				"HITACHI_SCSIProtocolController")), "DeviceID"));
		// The IP endpoint is hosted by the processor system of the port's controller.
		String system = values(ip, "SystemName").get(0);
		// The association from the endpoint named 2 must return exactly the one system whose name
		// the endpoint's SystemName key carries.
		assertEquals(Arrays.asList(system), values(post("AssociatorNames", instance("HITACHI_IPProtocolEndpoint",
				"CreationClassName=\"HITACHI_IPProtocolEndpoint\",Name=\"2\",SystemCreationClassName="
						+ "\"HITACHI_StorageProcessorSystem\",SystemName=\"" + system + "\"")), "Name"));
	}

	@Test
	public void snapshot() throws Exception {
		// Pool 1 is the array's snapshot pool; each array has one unpaired snapshot volume pool and
		// one collection each of snapshot sources and targets.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".1"), values(post("EnumerateInstanceNames", ExampleSettings.className(
				"HITACHI_SnapshotPool")), "InstanceID"));
		// Its capacity of 1048576 MB, all of it free.
		assertEquals(Arrays.asList("1099511627776"), values(post("EnumerateInstances", ExampleSettings.className(
				"HITACHI_SnapshotPool")), "TotalManagedSpace"));
		// These collections and the unpaired pool are each keyed by the system name and a fixed
		// suffix, so exactly one of each is expected.
		assertEquals(Arrays.asList(SYSTEM_NAME + ".SnapshotSourceResources"), values(post("EnumerateInstanceNames",
				ExampleSettings.className("HITACHI_AllocatedSnapshotSourceResources")), "InstanceID"));
		assertEquals(Arrays.asList(SYSTEM_NAME + ".SnapshotTargetResources"), values(post("EnumerateInstanceNames",
				ExampleSettings.className("HITACHI_AllocatedSnapshotTargetResources")), "InstanceID"));
		assertEquals(Arrays.asList(SYSTEM_NAME + ".UnpairedSnapshotVolumePool"), values(post("EnumerateInstanceNames",
				ExampleSettings.className("HITACHI_UnpairedSnapshotVolumePool")), "InstanceID"));
	}

	@Test
	public void disks() throws Exception {
		// Enumerated before the disks, and the response is kept for the Tag check below.
		String dku = post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_DKUChassis"));
		// The ten drives of the drive box, in drive chassis DKU-00, of one product.
		List<String> disks = new ArrayList<String>();
		// The expected tags are the system name, .0 and drive numbers 0 to 9; each number is a
		// single digit, so the sorted strings keep the loop's order.
		for (int rdev = 0; rdev < 10; rdev++) {
			disks.add(SYSTEM_NAME + ".0." + rdev);
		}
		assertEquals(disks, values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_PhysicalDisk")), "Tag"));
		assertEquals(Arrays.asList(SYSTEM_NAME + ".DKU-00"), values(dku, "Tag"));
		// The drive chassis is expected to associate with exactly the ten drives and no other
		// instance that has a Tag.
		assertEquals(disks, values(post("AssociatorNames", instance("HITACHI_DKUChassis", "CreationClassName=\"HITACHI_DKUChassis\",Tag=\""
				+ SYSTEM_NAME + ".DKU-00\"")), "Tag"));
		// Vendor shows up in the enumerated names, so the product's names carry it as a key.
		assertEquals(Arrays.asList("HITACHI"), values(post("EnumerateInstanceNames", ExampleSettings.className(
				"HITACHI_DiskProduct")), "Vendor"));
	}
}
