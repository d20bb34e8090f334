/*
 * Sets up and drives the shared server for the jobs tests. start launches an RMI server process,
 * copies the example WBEM and provider settings into a temporary tree, points the provider at that
 * RMI port, sets the array's remote object into RMIObjectCache, and starts WBEMServer in this JVM.
 * It then polls until the provider reports a usable status and its cache lists volumes, and
 * records the second condition in cached. Tests reach the server through static helpers that post
 * raw CIM-XML and parse the answers with CIMXMLCodec, invoke methods through the client, or call
 * the array object directly. stop must follow start so that it closes the client, the server and
 * the cache and restores the default SSLContext.
 */
package com.elbelio.smi.jobs;

import static org.junit.Assert.assertNotNull;

import com.elbelio.lanvivan.rmi.server.RmiServerProcess;
import com.elbelio.lanvivan.rmi.ssl.SanSSLClientSocketFactory;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;
import com.ws.wbem.jserver.ExampleSettings;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.RmiObj_09_00_00;

import org.w3c.dom.Element;

/**
 * The server of the jobs' tests: the provider in a real WBEM server against the SVP RMI server
 * stand-in, behind the licence check (RMIObjectCache.handedOverForTests), and the ways the tests
 * reach it: the project's CIM-XML client, CIM-XML requests and the stand-in array's server object.
 */
final class JobsServer {

	/**
	 * The class has only static members, so it is never instantiated.
	 */
	private JobsServer() {
	}

	static final String NS = "root/hitachi/smis";
	static final String SERIAL = "400001";
	/**
	 * The key names the configuration service of the array whose serial is SERIAL, and this path
	 * is the target of the job methods.
	 */
	static final CIMObjectPath SERVICE = new CIMObjectPath(NS
			+ ":HITACHI_StorageConfigurationService.CreationClassName=\"HITACHI_StorageConfigurationService\",Name=\"" + SERIAL + "\"");

	static RmiServerProcess svp;
	static SSLContext sslBefore;
	static WBEMServer server;
	static int port;
	/** Whether the provider's cache holds the array's volumes, which the jobs look up. */
	static boolean cached;
	static RmiObj_09_00_00 array;
	/** The project's CIM-XML client, logged in as admin. */
	static WBEMClient client;

	/** Starts the RMI server stand-in and the WBEM server with the provider, and waits for its cache. */
	static void start() throws Exception {
		svp = new RmiServerProcess();
		svp.start();
		// sslBefore is set back as the default SSLContext in stop.
		sslBefore = svp.trustKey();
		File base = Files.createTempDirectory("smi").toFile();
		File jserver = new File(base, "wbem/jserver");
		// The WBEM settings go under wbem/jserver of the temporary root, beside the conf and dat
		// folders. The first port returned is used for every CIM-XML request.
		port = ExampleSettings.copy(jserver, "")[0];
		for (String file : new String[] { "conf/array-setting-01.properties", "dat/providerdata.properties" }) {
			new File(base, file).getParentFile().mkdirs();
			// The source paths are relative to the working folder, so the tests must run from the
			// folder that holds 003_elbelio.
			Files.copy(new File("003_elbelio/example/" + file).toPath(), new File(base, file).toPath());
		}
		// provider.properties points the provider at the RMI server's public port, and the other
		// two settings are written as they stand.
		Files.write(new File(base, "conf/provider.properties").toPath(), ("OperationMode=file\nRMIPortNumber=" + svp.publicPort
				+ "\nVersionCheckInterval=2\n").getBytes());
		// Both base-directory properties are set before the server is created, so the server
		// starts from the copied settings.
		System.setProperty("com.ws.jserver.basedir", jserver.getPath());
		System.setProperty(JServerProperties.BASEDIR, jserver.getPath());
		array = (RmiObj_09_00_00) LocateRegistry.getRegistry("127.0.0.1", svp.publicPort, new SanSSLClientSocketFactory())
				.lookup("RmiObj_09_00_00");
		// Setting the private static field by reflection hands the looked-up array object to
		// RMIObjectCache before the server starts.
		Field handedOver = RMIObjectCache.class.getDeclaredField("handedOverForTests");
		handedOver.setAccessible(true);
		handedOver.set(null, array);
		server = new WBEMServer();
		server.start();
		String status = "";
		// Warning 02: some classes could not be cached, as the stand-in does not serve all reads.
		for (int i = 0; i < 600 && !status.startsWith("Ready") && !status.startsWith("Warning(Detail Code 02)"); i++) {
			Thread.sleep(100);
			try {
				status = ProviderStatusUtils.getCurrentStatus();
			} catch (WBEMException notYet) {
			}
		}
		// The client logs in as admin with the password admin.
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("admin"));
		subject.getPrivateCredentials().add(new PasswordCredential("admin"));
		client = WBEMClientFactory.getClient("CIM-XML");
		client.initialize(new CIMObjectPath("http://127.0.0.1:" + port + "/" + NS + ":HITACHI_StorageSystem"), subject, null);
		// A second poll of up to a minute waits for a non-empty volume enumeration. If one never
		// comes, cached stays false and the tests that assume it are skipped.
		for (int i = 0; i < 600 && !cached; i++) {
			Thread.sleep(100);
			cached = !paths(post("EnumerateInstanceNames", ExampleSettings.className("HITACHI_StorageVolume"))).isEmpty();
		}
	}

	/** Stops the servers. */
	static void stop() throws Exception {
		// The null checks let stop run after a start that failed before the client or the server
		// existed.
		if (null != client) {
			client.close();
		}
		if (null != server) {
			server.close();
		}
		new HitachiCacheMangerService().close();
		SSLContext.setDefault(sslBefore);
		svp.stop();
	}

	static RMIObjectCache rmi() throws WBEMException {
		// Returns the provider's RMI object for SERIAL, through which tests query the provider's
		// own view of the array.
		return RMIObjectMapping.getRMIObjectMapping(SERIAL).getRMIObject();
	}

	static String nameOnArray(int kind, int number) throws Exception {
		Robj_interface_RJiResourceName[] names = array.getResourceName(kind, new int[] { number });
		// An empty answer gives null rather than an exception.
		return names.length == 0 ? null : names[0].getName();
	}

	/** Submits a job, waits for it and returns it. */
	static CIM_ConcreteJob run(AbstractJobImpl job) throws WBEMException {
		CIM_ConcreteJob concrete = job.submitJob();
		try {
			// Errors from the wait are swallowed so that the caller can inspect the failed job's
			// state and error description.
			ProviderLibs.waitForJob(concrete);
		} catch (WBEMException failed) {
			// the job's own error, checked by the caller
		}
		return concrete;
	}

	static String post(String method, String params) throws Exception {
		return ExampleSettings.post("http", port, "admin", NS, method, params);
	}

	/** @return the paths that an answer returns */
	static List<CIMObjectPath> paths(String answer) throws Exception {
		List<CIMObjectPath> ret = new ArrayList<CIMObjectPath>();
		// The first four characters of post's answer are skipped before parsing. Each child of
		// IRETURNVALUE is read as a path in NS, so an empty return gives an empty list.
		Element body = CIMXMLCodec.child(CIMXMLCodec.parse(new ByteArrayInputStream(answer.substring(4).getBytes(StandardCharsets.UTF_8))),
				"IRETURNVALUE");
		for (Element e : CIMXMLCodec.children(body)) {
			ret.add(CIMXMLCodec.readObjectPath(e, NS));
		}
		return ret;
	}

	/** @return the instance that the server returns for a path */
	static CIMInstance instance(CIMObjectPath pPath) throws Exception {
		String answer = post("GetInstance", ExampleSettings.instanceName("InstanceName", pPath.toString()));
		Element body = CIMXMLCodec.child(CIMXMLCodec.parse(new ByteArrayInputStream(answer.substring(4).getBytes(StandardCharsets.UTF_8))),
				"IRETURNVALUE");
		// The first child of IRETURNVALUE is read as the instance, under the requested path.
		return CIMXMLCodec.readInstance(CIMXMLCodec.first(body), pPath);
	}

	/**
	 * Invokes a method through the project's CIM-XML client and, when it starts a job (4096), waits
	 * until the server shows the job ended, with the time it started running.
	 *
	 * @return the method's return value, then the job's JobState (0 without a job)
	 */
	static int[] invoke(CIMObjectPath pObject, String pMethod, CIMArgument<?>[] pOut, CIMArgument<?>... pIn) throws Exception {
		// invokeMethod fills pOut, so its length must cover the method's output arguments.
		int ret = ((UnsignedInteger32) client.invokeMethod(pObject, pMethod, pIn, pOut)).intValue();
		int state = 0;
		for (CIMArgument<?> out : pOut) {
			// The Job argument is followed only when the return value is MRV_JOB_STARTED.
			if (ProviderConstants.MRV_JOB_STARTED == ret && null != out && "Job".equals(out.getName())) {
				CIMObjectPath job = (CIMObjectPath) out.getValue();
				// state starts at 2 so that the loop is entered, and polling ends once JobState is
				// 7 or more. The loop has no limit of its own, so the tests' timeouts bound it.
				for (state = 2; state < 7; Thread.sleep(100)) {
					state = ((UnsignedInteger16) instance(job).getPropertyValue("JobState")).intValue();
				}
				assertNotNull("the job never showed as running", instance(job).getPropertyValue("StartTime"));
			}
		}
		// For example, a job that completes gives {4096, 7}, and a call that starts no job gives
		// its return value with 0.
		return new int[] { ret, state };
	}

	/** @return the paths of a class's instances, as the server enumerates them */
	static List<CIMObjectPath> names(String pClass) throws Exception {
		return paths(post("EnumerateInstanceNames", ExampleSettings.className(pClass)));
	}

	/** @return the element of a class that a job (a method's Job argument) affects */
	static CIMObjectPath affected(CIMArgument<?> pJob, String pClass) throws Exception {
		// Returns the first associator of the class. An empty answer makes get(0) throw
		// IndexOutOfBoundsException.
		return paths(post("AssociatorNames", ExampleSettings.instanceName("ObjectName", pJob.getValue().toString())
				+ "<IPARAMVALUE NAME=\"ResultClass\"><CLASSNAME NAME=\"" + pClass + "\"/></IPARAMVALUE>")).get(0);
	}

	/** @return the path that the server gives a volume */
	static CIMObjectPath volume(String pDeviceID) throws Exception {
		// Scans every enumerated volume for the DeviceID and gives null when none matches, as
		// happens after a volume is returned to its pool.
		for (CIMObjectPath path : names("HITACHI_StorageVolume")) {
			if (pDeviceID.equals(path.getKeyValue("DeviceID"))) {
				return path;
			}
		}
		return null;
	}
}
