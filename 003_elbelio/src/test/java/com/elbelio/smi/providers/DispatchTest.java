/*
 * Drives the CIM-XML server with plain requests and checks the answers as text. startServer starts
 * the SVP RMI server and a ProviderServer on it, and sends one request while the licence check
 * still refuses the provider. It then hands the provider the server's remote object and waits for
 * the Ready status. The saved refusal is what one test checks, and every other test runs against
 * the ready provider. Answers are read by values, a regex over the XML, not by a parser, and
 * stopServer restores the default SSL context saved at start.
 */
package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.ws.wbem.jserver.ExampleSettings;

import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CIM-XML requests through a real server that runs the provider's services from the provider's
 * example settings against the SVP RMI server stand-in: refused by the licence check, then behind
 * it, with the stand-in's management server handed to the provider's connection
 * (RMIObjectCache.handedOverForTests).
 */
public class DispatchTest {

	/**
	 * The namespace of every request except the interop profile lookup.
	 */
	private static final String NS = "root/hitachi/smis";
	/** The one cipher suite that the provider's settings give the server's HTTPS endpoint. */
	private static final String CIPHER_SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

	private static RmiServerProcess svp;
	private static SSLContext sslBefore;
	private static ProviderServer provider;
	private static int port;
	/** The answer to a request while the licence check refuses the provider. */
	private static String refused;

	@BeforeClass
	public static void startServer() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		// Kept so that stopServer can put back the JVM's default SSL context, which the HTTPS test
		// also uses through SSLContext.getDefault.
		sslBefore = svp.trustKey();
		// The settings text gives a version check interval of 1 and exactly one cipher suite.
		provider = new ProviderServer(svp, null, "VersionCheckInterval=1\nCipherSuites=" + CIPHER_SUITE + "\n");
		port = provider.port;
		// Has to come before handOver, because only then does the licence check still refuse;
		// refusedLicenceCheckFailsTheRequests checks this saved answer.
		refused = post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageSystem"));
		// Looks up "RmiObj_09_00_00" in the registry at the server's public port over SSL sockets,
		// and hands that remote object to the provider's connection.
		provider.handOver(LocateRegistry.getRegistry("127.0.0.1", svp.publicPort, new SanSSLClientSocketFactory()).lookup(
				"RmiObj_09_00_00"));
		// The cache fills in the server's class loader, where StartJWBEMServer loads the server.
		assertEquals("Ready(Detail Code 00)", ProviderStatusUtils.getCurrentStatus());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// provider stays null if its constructor threw, and the rest of the cleanup still runs.
		if (null != provider) {
			provider.close();
		}
		// The default is restored before the RMI server stops, so later test classes in this JVM
		// get the default they had before.
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	private static String post(String method, String params) throws Exception {
		// Every request goes over http to the server's port, as user admin, in NS.
		return ExampleSettings.post("http", port, "admin", NS, method, params);
	}

	/** The stand-in array's storage system: its model and serial number. */
	private static final String SYSTEM = NS
			+ ":HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"HM800S 200.400001\"";

	/**
	 * Collects the text right after each element named pKey, in document order. The regex skips
	 * the rest of the opening tag and an optional KEYVALUE or VALUE tag, then takes everything up
	 * to the next '<'. For example, NAME="Name"><KEYVALUE VALUETYPE="string">HM800S 200.400001<
	 * yields "HM800S 200.400001", and an element with no value text yields "".
	 */
	private static List<String> values(String pXml, String pKey) {
		List<String> ret = new ArrayList<String>();
		Matcher m = Pattern.compile("NAME=\"" + pKey + "\"[^>]*>(?:<KEYVALUE[^>]*>)?(?:<VALUE>)?([^<]*)<").matcher(pXml);
		while (m.find()) {
			ret.add(m.group(1));
		}
		return ret;
	}

	@Test
	public void enumeratesAndGetsTheStorageSystem() throws Exception {
		// Exactly one storage system is listed, keyed by its model and serial.
		assertEquals(Arrays.asList("HM800S 200.400001"), values(post("EnumerateInstanceNames", ExampleSettings
				.className("HITACHI_StorageSystem")), "Name"));
		String system = post("GetInstance", ExampleSettings.instanceName("InstanceName", SYSTEM));
		// The instance's ElementName equals its Name.
		assertEquals(Arrays.asList("HM800S 200.400001"), values(system, "ElementName"));
	}

	@Test
	public void refusedLicenceCheckFailsTheRequests() throws Exception {
		// Code 1 is CIM_ERR_FAILED, and the description is the provider's text when it has nothing
		// to manage.
		assertTrue(refused, refused.contains("<ERROR CODE=\"1\" DESCRIPTION=\"No devices to manage.\""));
	}

	@Test
	public void unknownKeyIsNotFound() throws Exception {
		// Only the serial differs, so the key is well formed and the answer must be 6,
		// CIM_ERR_NOT_FOUND.
		String answer = post("GetInstance", ExampleSettings.instanceName("InstanceName", SYSTEM.replace("400001", "400002")));
		assertTrue(answer, answer.contains("<ERROR CODE=\"6\""));
	}

	@Test
	public void missingDiskDriveIsNotFound() throws Exception {
		// The drive box holds drives 0.0 to 0.9; 0.99 is well formed but names no drive.
		String answer = post("GetInstance", ExampleSettings.instanceName("InstanceName", NS
				+ ":HITACHI_DiskDrive.CreationClassName=\"HITACHI_DiskDrive\",DeviceID=\"0.99\","
				+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"HM800S 200.400001\""));
		assertTrue(answer, answer.contains("<ERROR CODE=\"6\""));
	}

	@Test
	public void systemConformsToTheArrayProfiles() throws Exception {
		// The associated profiles come back in this order: 1.7.0, then 1.6.0, then 1.5.0.
		String profiles = post("Associators", ExampleSettings.instanceName("ObjectName", SYSTEM));
		assertEquals(Arrays.asList("1.7.0", "1.6.0", "1.5.0"), values(profiles, "RegisteredVersion"));
		String references = post("ReferenceNames", ExampleSettings.instanceName("ObjectName", SYSTEM));
		// The number of split pieces minus one is the number of occurrences: three instance names,
		// one for each profile.
		assertEquals(3, references.split("<INSTANCENAME CLASSNAME=\"HITACHI_StorageSystemConformsToProfile\">").length - 1);
		// Going from the interop side, the 1.7.0 array profile leads back to the same system.
		String systems = ExampleSettings.post("http", port, "admin", "interop", "AssociatorNames", ExampleSettings
				.instanceName("ObjectName", "interop:HITACHI_Array17Profile.InstanceID=\"Array:1.7.0\""));
		assertEquals(Arrays.asList("HM800S 200.400001"), values(systems, "Name"));
		String names = post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageSystemConformsToProfile"));
		assertEquals(3, names.split("<INSTANCENAME CLASSNAME=\"HITACHI_StorageSystemConformsToProfile\">").length - 1);
	}

	@Test
	public void disksAreTheDrivesOfTheDriveBoxes() throws Exception {
		List<String> ids = values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_DiskDrive")), "DeviceID");
		// Sorted as strings, which matches numeric order as long as each drive number is one
		// digit.
		Collections.sort(ids);
		List<String> drives = new ArrayList<String>();
		// Builds "0.0" to "0.9".
		for (int rdev = 0; rdev < 10; rdev++) {
			drives.add("0." + rdev);
		}
		assertEquals(drives, ids);
		// The drive box is of type 1: 3.5 inch drives.
		List<String> formFactors = values(post("EnumerateInstances", ExampleSettings.className("HITACHI_DiskDrive")), "FormFactor");
		assertEquals(Collections.nCopies(10, "4"), formFactors);
	}

	@Test
	public void volumesAreTheLdevsWithTheirSizes() throws Exception {
		String volumes = post("EnumerateInstances", ExampleSettings.className("HITACHI_StorageVolume"));
		List<Long> blocks = new ArrayList<Long>();
		for (String value : values(volumes, "NumberOfBlocks")) {
			blocks.add(Long.valueOf(value));
		}
		// Sorted so that the check does not depend on the enumeration order. At two blocks per KB,
		// 4194304 blocks are 2097152 KB (2 GiB), and 16777216 blocks are 8 GiB.
		Collections.sort(blocks);
		// The array's LDEVs: sizes in KB (two blocks each); the pool volume's from its pool pages.
		assertEquals(Arrays.asList(4128768L, 4194304L, 4194304L, 8388608L, 16777216L), blocks);
		// LDEV vvol0 is a thin volume of pool 0.
		List<String> thin = values(volumes, "ThinlyProvisioned");
		// Sorting puts "FALSE" before "TRUE", so the check says exactly one of the five volumes is
		// thin.
		Collections.sort(thin);
		assertEquals(Arrays.asList("FALSE", "FALSE", "FALSE", "FALSE", "TRUE"), thin);
		// Every volume, normal or thin, is an open-system one: fixed block.
		assertEquals(Collections.nCopies(5, "2"), values(volumes, "DataOrganization"));
	}

	@Test
	public void suspendedAndCancelledProviderStaysReady() throws Exception {
		// The provider's first initializer ends once its cache is filled (it looks every 5 s).
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(
				"RMI object initializer thread")); i++) {
			// Checks up to 100 times, 100 ms apart, about 10 s in all, for a live "RMI object
			// initializer thread"; after that it goes on whether or not the thread has ended.
			Thread.sleep(100);
		}
		// Logs in as admin with password admin.
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("admin"));
		subject.getPrivateCredentials().add(new PasswordCredential("admin"));
		// The status service lives in the interop namespace.
		CIMObjectPath service = new CIMObjectPath("http://127.0.0.1:" + port + "/interop:HITACHI_ProviderStatusService");
		try (WBEMClient client = WBEMClientFactory.getClient("CIM-XML")) {
			client.initialize(service, subject, null);
			// Suspends first, then cancels the suspension; each call must return 0.
			for (String method : new String[] { "SuspendService", "CancelSuspendService" }) {
				assertEquals(method, 0, ((UnsignedInteger32) client.invokeMethod(service, method, null, null)).intValue());
			}
		}
		ProviderServer.waitForStatus("Ready(Detail Code 00)");
		// The provider connects once: no connection at a version check starts its cache again.
		for (int i = 0; i < 300; i++) {
			// Runs 300 checks 10 ms apart, about 3 s in all, and each must read Ready. A read that
			// throws WBEMException is skipped rather than failing the test.
			Thread.sleep(10);
			try {
				assertEquals("Ready(Detail Code 00)", ProviderStatusUtils.getCurrentStatus());
			} catch (WBEMException beingWritten) {
			}
		}
	}

	@Test
	public void httpsOffersTheCipherSuiteOfTheProvidersSettingsAlone() throws Exception {
		// Uses the JVM's default SSL context; the negotiated suite must be CIPHER_SUITE.
		try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1",
				provider.httpsPort)) {
			socket.startHandshake();
			assertEquals(CIPHER_SUITE, socket.getSession().getCipherSuite());
		}
		try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1",
				provider.httpsPort)) {
			// The client offers only an AES 256 suite, so the handshake must fail. fail() throws
			// an AssertionError, which the SSLHandshakeException catch does not take, so a
			// successful handshake fails the test.
			socket.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" });
			socket.startHandshake();
			fail("another suite was offered");
		} catch (SSLHandshakeException refused) {
		}
	}
}
