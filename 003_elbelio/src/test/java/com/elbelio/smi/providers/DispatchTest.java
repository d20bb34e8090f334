package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.smi.common.ProviderStatusUtils;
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
 * CIM-XML requests through a real server that runs the provider's services from the provider's
 * example settings against the SVP RMI server stand-in, behind the licence check: the stand-in's
 * management server is handed to the provider's connection (RMIObjectCache.handedOverForTests).
 */
public class DispatchTest {

	private static final String NS = "root/hitachi/smis";

	private static RmiServerProcess svp;
	private static SSLContext sslBefore;
	private static ProviderServer provider;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		sslBefore = svp.trustKey();
		provider = new ProviderServer(svp.publicPort, LocateRegistry.getRegistry("127.0.0.1", svp.publicPort,
				new SanSSLClientSocketFactory()).lookup("RmiObj_09_00_00"), "VersionCheckInterval=30\n");
		port = provider.port;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (null != provider) {
			provider.close();
		}
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	private static String post(String method, String params) throws Exception {
		return ExampleSettings.post("http", port, "admin", NS, method, params);
	}

	/** The stand-in array's storage system: its model and serial number. */
	private static final String SYSTEM = NS
			+ ":HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"HM800S 200.400001\"";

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
		assertEquals(Arrays.asList("HM800S 200.400001"), values(post("EnumerateInstanceNames", ExampleSettings
				.className("HITACHI_StorageSystem")), "Name"));
		String system = post("GetInstance", ExampleSettings.instanceName("InstanceName", SYSTEM));
		assertEquals(Arrays.asList("HM800S 200.400001"), values(system, "ElementName"));
	}

	@Test
	public void unknownKeyIsNotFound() throws Exception {
		String answer = post("GetInstance", ExampleSettings.instanceName("InstanceName", SYSTEM.replace("400001", "400002")));
		assertTrue(answer, answer.contains("<ERROR CODE=\"6\""));
	}

	@Test
	public void systemConformsToTheArrayProfiles() throws Exception {
		String profiles = post("Associators", ExampleSettings.instanceName("ObjectName", SYSTEM));
		assertEquals(Arrays.asList("1.7.0", "1.6.0", "1.5.0"), values(profiles, "RegisteredVersion"));
		String references = post("ReferenceNames", ExampleSettings.instanceName("ObjectName", SYSTEM));
		assertEquals(3, references.split("<INSTANCENAME CLASSNAME=\"HITACHI_StorageSystemConformsToProfile\">").length - 1);
	}

	@Test
	public void disksAreTheDrivesOfTheDriveBoxes() throws Exception {
		List<String> ids = values(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_DiskDrive")), "DeviceID");
		Collections.sort(ids);
		List<String> drives = new ArrayList<String>();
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
		assumeTrue("the stand-in does not serve all the reads that fill the cache", "Ready(Detail Code 00)".equals(ProviderStatusUtils
				.getCurrentStatus()));
		String volumes = post("EnumerateInstances", ExampleSettings.className("HITACHI_StorageVolume"));
		List<String> blocks = values(volumes, "NumberOfBlocks");
		Collections.sort(blocks);
		// Sizes are in KB (two blocks each); the pool volume's comes from its pool pages
		assertEquals(Arrays.asList("16777216", "4128768", "4194304", "8388608"), blocks);
	}
}
