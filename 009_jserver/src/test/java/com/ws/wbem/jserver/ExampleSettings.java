/*
 * Helpers shared by the server tests. copy lays out a settings tree whose CIM-XML endpoints listen
 * on free loopback ports, and start runs the server in a separate JVM and waits for its port.
 * post, instanceName and className build and send raw CIM-XML intrinsic calls. copy must run
 * before a server starts on the tree, since the server reads its settings from the files copy
 * writes.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.cim.CIMObjectPath;

import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;

/**
 * The example settings tree (009_jserver/example/properties) as a test server starts from it, with
 * its CIM-XML endpoints moved to free loopback ports.
 */
public final class ExampleSettings {

	/**
	 * The path is relative, so tests must run with the directory that holds 009_jserver as the
	 * working directory.
	 */
	private static final String EXAMPLE = "009_jserver/example/properties/";

	private ExampleSettings() {
	}

	/**
	 * Copies jserver.properties, followed by pMoreProperties, and jserver.repository into
	 * pBasedir/properties.
	 * 
	 * @return the HTTP port and the HTTPS port
	 */
	public static int[] copy(File pBasedir, String pMoreProperties) throws IOException {
		File props = new File(pBasedir, "properties");
		props.mkdirs();
		// Each port comes from a socket opened on port 0 and closed again, so it was free when it
		// was chosen.
		int[] ports = { freePort(), freePort() };
		// ISO-8859-1 maps every byte to one char and back, so the properties file is copied byte
		// for byte with pMoreProperties appended.
		Files.write(new File(props, "jserver.properties").toPath(), (new String(Files.readAllBytes(new File(EXAMPLE
				+ "jserver.properties").toPath()), StandardCharsets.ISO_8859_1) + pMoreProperties)
				.getBytes(StandardCharsets.ISO_8859_1));
		// Each endpoint's PortNumber line, found by the line before it, is swapped for a free port
		// followed by BindToAddress 127.0.0.1. If the example text differs, replace leaves that
		// port unchanged.
		String repository = new String(Files.readAllBytes(new File(EXAMPLE + "jserver.repository").toPath()), StandardCharsets.UTF_8)
				.replace("4204\nPortNumber uint32 5988", "4204\nPortNumber uint32 " + ports[0] + "\nBindToAddress string 127.0.0.1")
				.replace("4406\nPortNumber uint32 5989", "4406\nPortNumber uint32 " + ports[1] + "\nBindToAddress string 127.0.0.1");
		Files.write(new File(props, "jserver.repository").toPath(), repository.getBytes(StandardCharsets.UTF_8));
		return ports;
	}

	/**
	 * Starts the server in its own process, as the README's command does, in pBasedir, and waits
	 * until it listens on pPort.
	 * 
	 * @return the server's process; its output goes to pBasedir/server.log
	 */
	public static Process start(File pBasedir, int pPort) throws IOException, InterruptedException {
		// The child JVM gets the test classpath and the base directory as jserver.basedir, with
		// stdout and stderr merged into server.log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System
				.getProperty("java.class.path"), "-Djserver.basedir=" + pBasedir.getPath(),
				"com.ws.wbem.jserver.StartJWBEMServer").directory(pBasedir).redirectErrorStream(true).redirectOutput(
				new File(pBasedir, "server.log")).start();
		// Up to 300 tries 100 ms apart, about 30 seconds in all. The first connection that
		// succeeds shows the server is listening.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", pPort)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// A server that never listens is killed so it does not outlive the test.
		server.destroy();
		throw new IOException("The server did not open port " + pPort);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Posts an intrinsic method call, as any CIM-XML client does, as admin.
	 *
	 * @return the HTTP status and the body, e.g. "200 <?xml ..."
	 */
	public static String post(String scheme, int port, String password, String namespace, String method, String params)
			throws IOException {
		// A slash in the namespace splits it into NAMESPACE elements: "root/cimv2" becomes
		// NAME="root" followed by NAME="cimv2".
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"7\" "
				+ "PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"" + method + "\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\""
				+ namespace.replace("/", "\"/><NAMESPACE NAME=\"") + "\"/></LOCALNAMESPACEPATH>" + params + "</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
		HttpURLConnection conn = (HttpURLConnection) new URL(scheme, "127.0.0.1", port, "/cimom").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
		conn.setRequestProperty("CIMOperation", "MethodCall");
		conn.setRequestProperty("CIMMethod", method);
		conn.setRequestProperty("CIMObject", namespace);
		// The Basic credentials are the base64 of admin:password.
		conn.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 is returned on its own, such as "401", and the body is not
		// read.
		int status = conn.getResponseCode();
		if (status != 200)
			return Integer.toString(status);
		try (InputStream in = conn.getInputStream()) {
			return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return the IPARAMVALUE pParam holding the instance name pPath
	 */
	public static String instanceName(String param, String path) {
		StringBuilder sb = new StringBuilder("<IPARAMVALUE NAME=\"").append(param).append("\">");
		CIMXMLCodec.appendInstanceName(sb, new CIMObjectPath(path));
		return sb.append("</IPARAMVALUE>").toString();
	}

	/**
	 * @return the IPARAMVALUE ClassName
	 */
	public static String className(String name) {
		return "<IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"" + name + "\"/></IPARAMVALUE>";
	}
}
