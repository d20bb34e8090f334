/*
 * Serves CIM-XML operations over the JDK's built-in HTTP server. createListeningPort starts an
 * HTTP or HTTPS listener for each port and sends every request to handle, which uses the shared
 * CIMOMHandle, so initialize must have stored it first. handle checks the method and the Basic
 * credentials, parses the body, marks the handle with the user, and passes IMETHODCALL elements to
 * intrinsic and other calls to extrinsic. Both helpers build the response XML as text and turn any
 * failure into an embedded CIM error through error, so a request that parses always gets status
 * 200.
 */
package com.ws.wbem.jserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.ws.wbem.client.adapter.cimxml.CIMXMLCodec;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.w3c.dom.Element;

/**
 * The CIM-XML protocol adapter (DSP0200): it listens on the ports that the protocol's endpoints
 * open, over HTTP or HTTPS, checks each request's basic authentication against the server's user
 * and password, decodes the CIM-XML operation, runs it on the server and encodes the result or
 * the CIM error back.
 */
public class ClientProtocolAdapter implements RequestHandler {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/** Room for the output arguments that a method fills */
	private static final int MAX_OUT_ARGS = 8;

	private final String mProtocolName;
	/**
	 * Open listeners by port. The map is concurrent so that isListening can read it without the
	 * lock that createListeningPort and deleteListeningPort hold while they change it.
	 */
	private final Map<Integer, HttpServer> mListeners = new ConcurrentHashMap<Integer, HttpServer>();
	private CIMOMHandle mHandle;

	/**
	 * @param protocolName
	 *            the protocol's name, e.g. "CIM-XML"
	 */
	public ClientProtocolAdapter(String protocolName) {
		mProtocolName = protocolName;
	}

	/**
	 * @return the protocol's name
	 */
	public String getProtocolName() {
		return mProtocolName;
	}

	/**
	 * Hands the adapter the server whose operations it serves.
	 *
	 * @exception WBEMException
	 *                CIM_ERR_FAILED if the server has not started
	 */
	public void initialize(WBEMServer server) throws WBEMException {
		mHandle = server.getProviderHandle();
		if (null == mHandle)
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The server has not started");
	}

	/**
	 * Opens a listening port; a port that is already open stays as it is.
	 *
	 * @param port
	 *            the port
	 * @param boundedAddress
	 *            the host name or address to bind to, or <code>null</code> for all
	 * @param tlsInfo
	 *            the TLS settings of an HTTPS port, <code>null</code> for HTTP
	 * @exception WBEMException
	 *                CIM_ERR_FAILED if the port can not be opened
	 */
	public synchronized void createListeningPort(int port, String boundedAddress, TLSInfo tlsInfo) throws WBEMException {
		// A port already in the map is left as it is even when tlsInfo differs, so a port can only
		// switch between HTTP and HTTPS after it has been deleted.
		if (mListeners.containsKey(port))
			return;
		try {
			InetSocketAddress address = null == boundedAddress ? new InetSocketAddress(port)
					: new InetSocketAddress(boundedAddress, port);
			HttpServer listener;
			if (null != tlsInfo) {
				final SSLContext context = tlsInfo.createSSLContext();
				HttpsServer https = HttpsServer.create(address, 0);
				https.setHttpsConfigurator(new HttpsConfigurator(context) {
					@Override
					public void configure(HttpsParameters params) {
						// Each new TLS connection starts from the context's defaults. Cipher
						// suites are narrowed only when TLSInfo names some, and client
						// certificates are required exactly when mutual authentication is asked
						// for.
						SSLParameters ssl = context.getDefaultSSLParameters();
						if (null != tlsInfo.getEnabledCipherSuites())
							ssl.setCipherSuites(tlsInfo.getEnabledCipherSuites());
						ssl.setNeedClientAuth(tlsInfo.isMutualAuthenticationRequired());
						params.setSSLParameters(ssl);
					}
				});
				listener = https;
			}
			else
				listener = HttpServer.create(address, 0);
			listener.createContext("/", this);
			listener.setExecutor(Executors.newCachedThreadPool(new DaemonThreadFactory()));
			listener.start();
			// The port is recorded only after start has succeeded, so a failed bind leaves no
			// entry and a later call may try the port again.
			mListeners.put(port, listener);
			mLogger.log(Level.INFO, "{0} listening on port {1} ({2})",
					new Object[] { mProtocolName, String.valueOf(port), null == tlsInfo ? "HTTP" : "HTTPS" });
		}
		catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not listen on port " + port + ": " + e, null, e);
		}
	}

	/**
	 * @return <code>true</code> if the port is open
	 */
	public boolean isListening(int port) {
		return mListeners.containsKey(port);
	}

	/**
	 * Closes a listening port; nothing happens for a port that is not open.
	 */
	public synchronized void deleteListeningPort(int port) {
		HttpServer listener = mListeners.remove(port);
		if (null != listener) {
			// A delay of 0 closes the listener without waiting for exchanges in progress. The cast
			// holds because createListeningPort always installs an ExecutorService, and shutting
			// it down lets its idle threads end.
			listener.stop(0);
			((ExecutorService) listener.getExecutor()).shutdown();
			mLogger.log(Level.INFO, "{0} stopped listening on port {1}", new Object[] { mProtocolName, String.valueOf(port) });
		}
	}

	/**
	 * Answers one HTTP request: 405 for another method than POST, 401 for a wrong user or
	 * password, 400 for a request that is no CIM-XML method call, else 200 with the CIM-XML
	 * response.
	 */
	public void handle(HttpExchange exchange) throws IOException {
		try {
			InputStream in = exchange.getRequestBody();
			// Only POST and M-POST carry CIM operations. Anything else gets 405 with no body,
			// since a response length of -1 means none.
			if (!"POST".equals(exchange.getRequestMethod()) && !"M-POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			// A missing or wrong Authorization header gets a 401 challenge for Basic credentials
			// in realm CIMOM, and the body is never parsed.
			String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (null == user) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CIMOM\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			Element call;
			try {
				call = CIMXMLCodec.parse(in);
			}
			catch (WBEMException e) {
				exchange.getResponseHeaders().add("CIMError", "request-not-well-formed");
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			// The element two levels above the call carries the message ID, which is copied into
			// the response.
			String id = ((Element) call.getParentNode().getParentNode()).getAttribute("ID");
			// The authenticated user is set on the shared handle for the length of the operation
			// and cleared again in the finally block.
			mHandle.setProperty(CIMOMHandle.PRINCIPAL, user);
			// IMETHODCALL marks an intrinsic operation on classes and instances. Any other call
			// element is taken as an extrinsic method call, which also gets the client's IP
			// address.
			CharSequence body = call.getTagName().equals("IMETHODCALL") ? intrinsic(call)
					: extrinsic(call, exchange.getRemoteAddress().getAddress().getHostAddress());
			// Operation errors are already part of body at this point, so the reply is 200. The
			// length given is that of the UTF-8 bytes, not of the characters.
			byte[] response = CIMXMLCodec.message(id, body, false).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=\"utf-8\"");
			exchange.getResponseHeaders().add("CIMOperation", "MethodResponse");
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(response);
			}
		}
		finally {
			// Runs on every path, including the 405, 401 and 400 returns, so no principal outlives
			// its request and the exchange is always closed.
			mHandle.setProperty(CIMOMHandle.PRINCIPAL, null);
			exchange.close();
		}
	}

	/**
	 * @return the user of a basic authorization that matches the server's user and password,
	 *         else <code>null</code>
	 */
	private String authenticate(String authorization) {
		if (null == authorization || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		// The credentials are split at the first colon, so 'user:pa:ss' gives user 'user' and
		// password 'pa:ss'. With no colon at all, authentication fails.
		int colon = credentials.indexOf(':');
		if (colon < 0)
			return null;
		String user = credentials.substring(0, colon);
		// Both values are read from the server properties on each request. If either property is
		// missing, the comparison fails and no one is admitted.
		return user.equals(JServerProperties.getProperty("jserver.user", null))
				&& credentials.substring(colon + 1).equals(JServerProperties.getProperty("jserver.password", null)) ? user : null;
	}

	/**
	 * Fills in a host and namespace only where the path lacks them. A path with no host and an
	 * empty namespace comes back with both filled in, and its scheme, port and keys are kept.
	 */
	private static CIMObjectPath withHost(CIMObjectPath op, String namespace, String host) {
		return new CIMObjectPath(op.getScheme(), null != op.getHost() ? op.getHost() : host, op.getPort(),
				null != op.getNamespace() && op.getNamespace().length() > 0 ? op.getNamespace() : namespace,
				op.getObjectName(), op.getKeys());
	}

	/**
	 * A missing PROPERTYLIST gives null, unlike an empty list, which gives an empty array.
	 */
	private static String[] propertyList(Element value) {
		if (null == value)
			return null;
		List<String> names = new ArrayList<String>();
		for (Element e : CIMXMLCodec.children(value))
			names.add(e.getTextContent().trim());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Runs an intrinsic method and returns its IMETHODRESPONSE.
	 */
	private CharSequence intrinsic(Element call) {
		String name = call.getAttribute("NAME");
		StringBuilder sb = new StringBuilder("<IMETHODRESPONSE NAME=\"").append(CIMXMLCodec.escape(name)).append("\">");
		try {
			// The namespace comes from the call's LOCALNAMESPACEPATH and is the default for every
			// object path read below.
			String ns = CIMXMLCodec.readNamespace(CIMXMLCodec.child(call, "LOCALNAMESPACEPATH"));
			Map<String, Element> params = new HashMap<String, Element>();
			// Parameter names are lower-cased, so they match in any case. A repeated name keeps
			// its last value, and only the first child of each IPARAMVALUE is kept.
			for (Element param : CIMXMLCodec.children(call))
				if (param.getTagName().equals("IPARAMVALUE"))
					params.put(param.getAttribute("NAME").toLowerCase(), CIMXMLCodec.first(param));
			// One object path serves all operations: InstanceName wins over ClassName, which wins
			// over ObjectName. With none of them present, op stays null.
			Element objectName = params.containsKey("instancename") ? params.get("instancename")
					: params.containsKey("classname") ? params.get("classname") : params.get("objectname");
			CIMObjectPath op = null == objectName ? null : CIMXMLCodec.readObjectPath(objectName, ns);
			String[] propertyList = propertyList(params.get("propertylist"));
			String assocClass = className(params.get("assocclass"));
			String resultClass = className(params.get("resultclass"));
			String role = text(params.get("role"));
			String resultRole = text(params.get("resultrole"));
			StringBuilder ret = new StringBuilder();
			if (name.equals("ModifyInstance")) {
				Element named = params.get("modifiedinstance");
				CIMObjectPath path = CIMXMLCodec.readObjectPath(CIMXMLCodec.child(named, "INSTANCENAME"), ns);
				mHandle.modifyInstance(CIMXMLCodec.readInstance(CIMXMLCodec.child(named, "INSTANCE"), path), propertyList);
			}
			else if (name.equals("CreateInstance")) {
				Element instance = params.get("newinstance");
				CIMObjectPath path = new CIMObjectPath(null, null, null, ns, instance.getAttribute("CLASSNAME"), null);
				CIMXMLCodec.appendInstanceName(ret, mHandle.createInstance(CIMXMLCodec.readInstance(instance, path)));
			}
			else if (name.equals("DeleteInstance"))
				mHandle.deleteInstance(op);
			else if (name.equals("GetInstance"))
				CIMXMLCodec.appendInstance(ret, mHandle.getInstance(op, propertyList));
			else if (name.equals("EnumerateInstances") || name.equals("EnumerateInstanceNames") || name.equals("Associators")
					|| name.equals("AssociatorNames") || name.equals("References") || name.equals("ReferenceNames")) {
				// Enumerations answer with instance names, associations with whole instance paths
				boolean local = name.startsWith("Enumerate");
				boolean names = name.endsWith("Names");
				CloseableIterator<CIMInstance> iter = local ? mHandle.enumerateInstances(op, propertyList)
						: name.startsWith("Reference") ? mHandle.referenceInstances(op, resultClass, role, propertyList)
						: mHandle.associatorInstances(op, assocClass, resultClass, role, resultRole, propertyList);
				// EnumerateInstanceNames writes bare INSTANCENAMEs, and EnumerateInstances wraps
				// name and instance in VALUE.NAMEDINSTANCE. AssociatorNames and ReferenceNames
				// wrap an OBJECTPATH, and Associators and References wrap path and instance in
				// VALUE.OBJECTWITHPATH.
				String tag = names ? (local ? null : "OBJECTPATH") : (local ? "VALUE.NAMEDINSTANCE" : "VALUE.OBJECTWITHPATH");
				while (iter.hasNext()) {
					CIMInstance ci = iter.next();
					// Association results carry full paths, so a missing host becomes the server's
					// configured host. Enumeration results are written as instance names and keep
					// their host as it is.
					CIMObjectPath path = withHost(ci.getObjectPath(), ns, local ? null : JServerProperties.getServerHost());
					ret.append(null == tag ? "" : "<" + tag + ">");
					if (local)
						CIMXMLCodec.appendInstanceName(ret, path);
					else
						CIMXMLCodec.appendObjectPath(ret, path);
					if (!names)
						CIMXMLCodec.appendInstance(ret, ci);
					ret.append(null == tag ? "" : "</" + tag + ">");
				}
				iter.close();
			}
			else
				throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "The operation " + name + " is not supported");
			// ModifyInstance and DeleteInstance answer with an empty IMETHODRESPONSE. Every other
			// successful operation returns IRETURNVALUE, which is empty when nothing matched.
			if (!name.equals("ModifyInstance") && !name.equals("DeleteInstance"))
				sb.append("<IRETURNVALUE>").append(ret).append("</IRETURNVALUE>");
		}
		catch (Exception e) {
			// A failure anywhere above puts an ERROR element in place of the result, and whatever
			// ret held by then is dropped.
			CIMXMLCodec.appendError(sb, error(name, e));
		}
		return sb.append("</IMETHODRESPONSE>");
	}

	private static String className(Element value) {
		return null == value ? null : value.getAttribute("NAME");
	}

	private static String text(Element value) {
		return null == value ? null : value.getTextContent().trim();
	}

	/**
	 * @return the exception as it is, or a CIM_ERR_INVALID_PARAMETER or CIM_ERR_FAILED for another
	 *         failure
	 */
	private static WBEMException error(String method, Exception e) {
		if (e instanceof WBEMException)
			return (WBEMException) e;
		mLogger.log(Level.WARNING, "Failure in " + method, e);
		// Argument problems, including null pointers from missing parameters, become
		// CIM_ERR_INVALID_PARAMETER. Anything else becomes CIM_ERR_FAILED. In both cases the
		// exception text is the message.
		return new WBEMException(e instanceof IllegalArgumentException || e instanceof NullPointerException
				? WBEMException.CIM_ERR_INVALID_PARAMETER : WBEMException.CIM_ERR_FAILED, e.toString());
	}

	/**
	 * Runs an extrinsic method and returns its METHODRESPONSE with the return value and the
	 * output arguments. A path without a host names the client's, which the provider's jobs report.
	 */
	private CharSequence extrinsic(Element call, String clientHost) {
		String name = call.getAttribute("NAME");
		StringBuilder sb = new StringBuilder("<METHODRESPONSE NAME=\"").append(CIMXMLCodec.escape(name)).append("\">");
		try {
			List<CIMArgument<?>> inArgs = new ArrayList<CIMArgument<?>>();
			CIMObjectPath op = null;
			// PARAMVALUE children become input arguments, read in the path's namespace. Any other
			// child is read as the target object path, and a later one replaces an earlier one.
			for (Element e : CIMXMLCodec.children(call)) {
				if (e.getTagName().equals("PARAMVALUE"))
					inArgs.add(CIMXMLCodec.readArgument(e, op.getNamespace()));
				else
					op = CIMXMLCodec.readObjectPath(e, null);
			}
			// The handle may fill up to MAX_OUT_ARGS slots, and slots it leaves null are skipped
			// when the response is written.
			CIMArgument<?>[] outArgs = new CIMArgument<?>[MAX_OUT_ARGS];
			op = withHost(op, op.getNamespace(), clientHost);
			Object ret = mHandle.invokeMethod(op, name, inArgs.toArray(new CIMArgument<?>[inArgs.size()]), outArgs);
			if (null != ret)
				CIMXMLCodec.appendParameter(sb, "RETURNVALUE", null, null, ret);
			for (CIMArgument<?> arg : outArgs)
				if (null != arg)
					CIMXMLCodec.appendParameter(sb, "PARAMVALUE", arg.getName(), arg.getDataType(), arg.getValue());
		}
		catch (Exception e) {
			CIMXMLCodec.appendError(sb, error(name, e));
		}
		return sb.append("</METHODRESPONSE>");
	}
}
