/*
 * Runs the CIM-XML adapter end to end against one StartJWBEMServer that all tests in the class
 * share. startServer copies the example settings onto free ports with a password and makes a
 * self-signed PKCS12 key with keytool. It installs a trust store built from that key as the
 * default for HTTPS connections, then points the server at the temporary tree through
 * JServerProperties.BASEDIR. Tests talk to the server with raw posts from ExampleSettings or
 * through a WBEMClient. Because the server is shared, a change one test makes, such as a renamed
 * instance or a stopped port, is seen by the tests that run after it.
 */
package com.ws.wbem.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The CIM-XML jobs through a real server, started as StartJWBEMServer starts it from the example
 * settings, with its endpoints moved to free loopback ports and a keystore made by keytool.
 */
public class ClientProtocolAdapterTest {

	@ClassRule
	public static final TemporaryFolder sDir = new TemporaryFolder();

	/**
	 * The system keys that every endpoint and service path below shares.
	 */
	private static final String SYSTEM = "SystemCreationClassName=\"CIM_ComputerSystem\",SystemName=\"unknown\"";
	private static final String HTTP_ENDPOINT = "interop:CIM_TCPProtocolEndpoint.CreationClassName=\"CIM_TCPProtocolEndpoint\","
			+ "Name=\"CIM-XML-HTTP\"," + SYSTEM;

	private static StartJWBEMServer sServer;
	private static int sHttpPort;
	private static int sHttpsPort;
	private static SSLContext sTrust;

	@BeforeClass
	public static void startServer() throws Exception {
		File base = sDir.getRoot();
		// The leading newline keeps the added password on its own line even if the copied file
		// does not end with one.
		int[] ports = ExampleSettings.copy(base, "\njserver.password=secret\n");
		sHttpPort = ports[0];
		sHttpsPort = ports[1];
		File keystore = new File(base, "keys/server.p12");
		keystore.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass",
				"changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero exit means keytool failed, so no test runs without the key.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		// The generated key's own certificate becomes the trust anchor of this context, so the
		// self-signed server certificate is accepted.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		sTrust = SSLContext.getInstance("TLS");
		sTrust.init(null, tmf.getTrustManagers(), null);
		// ExampleSettings.post opens an HttpsURLConnection for https, so this default is what lets
		// those posts reach the server.
		HttpsURLConnection.setDefaultSSLSocketFactory(sTrust.getSocketFactory());

		System.setProperty(JServerProperties.BASEDIR, base.getPath());
		sServer = new StartJWBEMServer();
		sServer.start();
	}

	@AfterClass
	public static void stopServer() {
		// startServer may fail before sServer is set. Clearing the property keeps it from leaking
		// into later test classes.
		if (null != sServer)
			sServer.stop();
		System.clearProperty(JServerProperties.BASEDIR);
	}

	private static String post(String scheme, int port, String password, String method, String params) throws IOException {
		return ExampleSettings.post(scheme, port, password, "interop", method, params);
	}

	private static String instanceName(String param, String path) {
		return ExampleSettings.instanceName(param, path);
	}

	private static String className(String name) {
		return ExampleSettings.className(name);
	}

	/**
	 * The Subject carries user admin and the given password. The scheme, host and port of the
	 * initializing path choose which endpoint the client talks to.
	 */
	private static WBEMClient client(String scheme, int port, String password) throws WBEMException {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("admin"));
		subject.getPrivateCredentials().add(new PasswordCredential(password));
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
		client.initialize(new CIMObjectPath(scheme + "://127.0.0.1:" + port + "/interop:CIM_TCPProtocolEndpoint"), subject,
				new Locale[] { Locale.ENGLISH });
		return client;
	}

	/**
	 * The request goes over HTTPS with the right password, so stopping the HTTP port never cuts
	 * off the request itself. The output array has room for one argument, and try-with-resources
	 * closes each client.
	 */
	private static UnsignedInteger32 requestStateChange(int state) throws WBEMException {
		try (WBEMClient client = client("https", sHttpsPort, "secret")) {
			return (UnsignedInteger32) client.invokeMethod(new CIMObjectPath(HTTP_ENDPOINT), "RequestStateChange",
					new CIMArgument<?>[] { new CIMArgument<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
							new UnsignedInteger16(state)) }, new CIMArgument<?>[1]);
		}
	}

	@Test
	public void enumeratesAndGetsInstancesOverHttp() throws Exception {
		String names = post("http", sHttpPort, "secret", "EnumerateInstanceNames", className("WS_ObjectManagerAdapter"));
		// post returns the status and a space before the body, as in "200 <?xml ...", so
		// substring(4) leaves only the XML.
		Element answer = CIMXMLCodec.parse(new ByteArrayInputStream(names.substring(4).getBytes(StandardCharsets.UTF_8)));
		List<Element> paths = CIMXMLCodec.children(CIMXMLCodec.child(answer, "IRETURNVALUE"));
		assertEquals(names, 3, paths.size());
		// This relies on the names coming back in a stable order with the TLS adapter second,
		// which the check below confirms.
		String instance = post("http", sHttpPort, "secret", "GetInstance", instanceName("InstanceName",
				CIMXMLCodec.readObjectPath(paths.get(1), "interop").toString()));
		assertTrue(instance, instance.contains("<IRETURNVALUE><INSTANCE CLASSNAME=\"WS_ObjectManagerAdapter\">")
				&& instance.contains("<VALUE>CIM-XML-TLS</VALUE>"));
		String endpoints = post("http", sHttpPort, "secret", "EnumerateInstances", className("CIM_TCPProtocolEndpoint"));
		// The HTTPS endpoint must report the port ExampleSettings.copy moved it to, not the one in
		// the example.
		assertTrue(endpoints, endpoints.contains("<VALUE.NAMEDINSTANCE><INSTANCENAME CLASSNAME=\"CIM_TCPProtocolEndpoint\">")
				&& endpoints.contains("<PROPERTY NAME=\"PortNumber\" TYPE=\"uint32\"><VALUE>" + sHttpsPort + "</VALUE>"));
	}

	@Test
	public void walksAssociationsOverHttps() throws Exception {
		String service = instanceName("ObjectName", "interop:WS_ProtocolService.CreationClassName=\"WS_ProtocolService\","
				+ "Name=\"CIM-XML\"," + SYSTEM);
		String associators = post("https", sHttpsPort, "secret", "Associators", service
				+ "<IPARAMVALUE NAME=\"ResultClass\"><CLASSNAME NAME=\"CIM_TCPProtocolEndpoint\"/></IPARAMVALUE>");
		// Splitting on a marker gives one more piece than it has occurrences: two associated
		// endpoints give three pieces, hence the minus one.
		assertEquals(associators, 2, associators.split("<VALUE.OBJECTWITHPATH><INSTANCEPATH><NAMESPACEPATH><HOST>").length - 1);
		// replace turns NAME="ClassName" into NAME="ResultClass". It is case-sensitive, so the
		// CLASSNAME element is left alone.
		String references = post("https", sHttpsPort, "secret", "ReferenceNames", service + className("CIM_ServiceAccessBySAP")
				.replace("ClassName", "ResultClass"));
		assertEquals(references, 2, references.split("<OBJECTPATH><INSTANCEPATH>").length - 1);
		assertTrue(references, references.contains("CLASSNAME=\"CIM_ServiceAccessBySAP\""));
	}

	@Test
	public void modifiesAnInstance() throws Exception {
		StringBuilder named = new StringBuilder("<IPARAMVALUE NAME=\"ModifiedInstance\"><VALUE.NAMEDINSTANCE>");
		CIMXMLCodec.appendInstanceName(named, new CIMObjectPath("interop:WS_ObjectManager.CreationClassName=\"WS_ObjectManager\","
				+ "Name=\"JServer\"," + SYSTEM));
		named.append("<INSTANCE CLASSNAME=\"WS_ObjectManager\"><PROPERTY NAME=\"ElementName\" TYPE=\"string\">"
				+ "<VALUE>renamed</VALUE></PROPERTY></INSTANCE></VALUE.NAMEDINSTANCE></IPARAMVALUE>");
		// Only ElementName is sent. An empty IMETHODRESPONSE is the success answer, and the later
		// enumeration shows the change was kept.
		String modified = post("http", sHttpPort, "secret", "ModifyInstance", named.toString());
		assertTrue(modified, modified.contains("<IMETHODRESPONSE NAME=\"ModifyInstance\"></IMETHODRESPONSE>"));
		String instances = post("http", sHttpPort, "secret", "EnumerateInstances", className("WS_ObjectManager"));
		assertTrue(instances, instances.contains("<VALUE>renamed</VALUE>"));
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		// A refused Basic login comes back from post as the bare status text, with no body.
		assertEquals("401", post("http", sHttpPort, "wrong", "EnumerateInstances", className("WS_ObjectManager")));
		try (WBEMClient client = client("http", sHttpPort, "wrong")) {
			// fail throws an AssertionError, not a WBEMException, so it escapes the catch below if
			// the call succeeds.
			client.invokeMethod(new CIMObjectPath(HTTP_ENDPOINT), "RequestStateChange", new CIMArgument<?>[0], null);
			fail("a wrong password must be refused");
		}
		catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
		}
	}

	@Test
	public void answersAnUnknownClassWithInvalidClass() throws Exception {
		String answer = post("http", sHttpPort, "secret", "EnumerateInstances", className("CIM_NoSuchClass"));
		// An unknown class still gets an HTTP 200, with the error carried inside the CIM-XML body.
		assertTrue(answer, answer.contains("<ERROR CODE=\"5\""));
	}

	@Test
	public void requestStateChangeStopsAndStartsThePort() throws Exception {
		// The test expects return code 5 for state 7 and 0 for state 3. After state 3 the HTTP
		// port no longer accepts connections.
		assertEquals(new UnsignedInteger32(5), requestStateChange(7));
		assertEquals(new UnsignedInteger32(0), requestStateChange(3));
		try {
			// With the port closed, getResponseCode in post cannot connect and throws
			// ConnectException.
			post("http", sHttpPort, "secret", "EnumerateInstances", className("WS_ObjectManager"));
			fail("the HTTP port must be closed");
		}
		catch (ConnectException e) {
			// closed as requested
		}
		// State 2 opens the port again, and the endpoint then reports EnabledState 2.
		assertEquals(new UnsignedInteger32(0), requestStateChange(2));
		assertTrue(post("http", sHttpPort, "secret", "GetInstance", instanceName("InstanceName", HTTP_ENDPOINT)).contains("<PROPERTY NAME=\"EnabledState\" TYPE=\"uint16\"><VALUE>2</VALUE>"));
	}
}
