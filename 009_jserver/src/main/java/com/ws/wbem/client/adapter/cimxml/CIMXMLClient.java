/*
 * A WBEMClient that carries out invokeMethod over CIM-XML. initialize must be called first: it
 * builds the /cimom URL from the path and a Basic Authorization value from the subject.
 * invokeMethod builds a METHODCALL body with CIMXMLCodec. post wraps that body in a message with a
 * rising message ID, sends it with the CIM-XML HTTP headers and returns the parsed response
 * element. An ERROR child in the response becomes a WBEMException; otherwise the RETURNVALUE
 * becomes the result and the PARAMVALUEs fill the output array. close clears the URL, so calls
 * fail until initialize is called again.
 */
package com.ws.wbem.client.adapter.cimxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;

import org.w3c.dom.Element;

/**
 * The CIM-XML client (DSP0200) that WBEMClientFactory hands out for "CIM-XML": it posts each
 * operation to the server's /cimom over HTTP or HTTPS, with the subject's user and password as
 * basic authentication. HTTPS uses the JVM's default trust store.
 */
public class CIMXMLClient implements WBEMClient {

	/**
	 * Null before initialize and after close; invokeMethod checks it to detect an unusable client.
	 */
	private URL mURL;
	/**
	 * The initialize path's namespace, used for calls whose path has none.
	 */
	private String mNamespace;
	/**
	 * The whole header value, e.g. "Basic ..."; null means no Authorization header is sent.
	 */
	private String mAuthorization;
	/**
	 * Only the first locale is used, for Accept-Language.
	 */
	private Locale[] mLocales;
	/**
	 * Incremented before each request, so the first message ID is "1".
	 */
	private int mMessageId;

	/**
	 * Takes the server's scheme ("http" or "https"; http if none), host and port (5988 for http,
	 * 5989 for https if none) and namespace from the path, and the first UserPrincipal and
	 * PasswordCredential of the subject.
	 */
	public void initialize(CIMObjectPath pPath, Subject pSubject, Locale[] pLocales) throws WBEMException {
		// The scheme is lowercased, so "HTTPS" also selects the default port 5989.
		String scheme = null == pPath.getScheme() ? "http" : pPath.getScheme().toLowerCase();
		// The port stays text until it is parsed below; e.g. "https" with no port gives 5989,
		// anything else with no port gives 5988.
		String port = null != pPath.getPort() ? pPath.getPort() : "https".equals(scheme) ? "5989" : "5988";
		String host = null == pPath.getHost() ? "localhost" : pPath.getHost();
		try {
			// A non-numeric port (NumberFormatException) or a scheme URL does not know
			// (MalformedURLException) both become CIM_ERR_INVALID_PARAMETER.
			mURL = new URL(scheme, host, Integer.parseInt(port), "/cimom");
		}
		catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid server address " + pPath, null, e);
		}
		mNamespace = pPath.getNamespace();
		mLocales = pLocales;
		// Cleared first, so calling initialize again without credentials does not keep the
		// previous header.
		mAuthorization = null;
		if (null != pSubject) {
			// With several principals of the class, which one is used depends on the set's
			// iteration order.
			UserPrincipal user = first(pSubject.getPrincipals(UserPrincipal.class));
			PasswordCredential password = first(pSubject.getPrivateCredentials(PasswordCredential.class));
			if (null != user) {
				// The user and password are joined by a colon, e.g. "admin" and "pw" give
				// "admin:pw", encoded as "YWRtaW46cHc="; a missing password leaves "admin:".
				String credentials = user.getName() + ":" + (null == password ? "" : new String(password.getUserPassword()));
				mAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Null for an empty set, so a subject without a UserPrincipal yields no Authorization header.
	 */
	private static <T> T first(Set<T> pSet) {
		return pSet.isEmpty() ? null : pSet.iterator().next();
	}

	/**
	 * Calls the method with a METHODCALL on the instance (or the class, for a path without keys),
	 * fills pOutArgs with the output parameters in the order the server sends them, and returns
	 * the return value.
	 */
	public Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		if (null == mURL)
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The client is not initialized");
		// The call's own non-empty namespace wins over the one given to initialize.
		String namespace = null != pPath.getNamespace() && pPath.getNamespace().length() > 0 ? pPath.getNamespace() : mNamespace;
		StringBuilder sb = new StringBuilder("<METHODCALL NAME=\"").append(CIMXMLCodec.escape(pMethodName)).append("\">");
		// A path with keys addresses an instance; a path without keys addresses the class itself.
		boolean instance = pPath.getKeys().length > 0;
		sb.append(instance ? "<LOCALINSTANCEPATH>" : "<LOCALCLASSPATH>");
		CIMXMLCodec.appendNamespace(sb, namespace);
		if (instance)
			CIMXMLCodec.appendInstanceName(sb, pPath);
		else
			sb.append("<CLASSNAME NAME=\"").append(CIMXMLCodec.escape(pPath.getObjectName())).append("\"/>");
		sb.append(instance ? "</LOCALINSTANCEPATH>" : "</LOCALCLASSPATH>");
		// A null input array sends no parameters, and null entries are skipped.
		if (null != pInArgs)
			for (CIMArgument<?> arg : pInArgs)
				if (null != arg)
					CIMXMLCodec.appendParameter(sb, "PARAMVALUE", arg.getName(), arg.getDataType(), arg.getValue());
		sb.append("</METHODCALL>");

		// The CIMObject header names the target without scheme, host or port, under the namespace
		// the body uses.
		String objectName = new CIMObjectPath(null, null, null, namespace, pPath.getObjectName(), pPath.getKeys()).toString();
		// post returns the METHODRESPONSE element of the reply.
		Element response = post(pMethodName, objectName, sb);
		// An ERROR child carries the server's status code, which the thrown exception keeps.
		Element error = CIMXMLCodec.child(response, "ERROR");
		if (null != error)
			throw CIMXMLCodec.readError(error);
		Object ret = null;
		// Output arguments are placed by position in the server's order, not matched by name. Any
		// beyond pOutArgs.length are dropped, and slots the server does not fill keep their old
		// contents.
		int out = 0;
		for (Element e : CIMXMLCodec.children(response)) {
			if (e.getTagName().equals("RETURNVALUE"))
				ret = CIMXMLCodec.readArgument(e, namespace).getValue();
			else if (e.getTagName().equals("PARAMVALUE") && null != pOutArgs && out < pOutArgs.length)
				pOutArgs[out++] = CIMXMLCodec.readArgument(e, namespace);
		}
		// Null when the response has no RETURNVALUE.
		return ret;
	}

	/**
	 * Posts one request and returns the response's IMETHODRESPONSE or METHODRESPONSE.
	 */
	private Element post(String pMethodName, String pObjectName, CharSequence pBody) throws WBEMException {
		HttpURLConnection conn = null;
		try {
			// The pre-increment numbers requests 1, 2, 3 and so on for the client's lifetime;
			// close does not reset the count.
			byte[] body = CIMXMLCodec.message(Integer.toString(++mMessageId), pBody, true).getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
			conn.setRequestProperty("CIMProtocolVersion", "1.0");
			conn.setRequestProperty("CIMOperation", "MethodCall");
			conn.setRequestProperty("CIMMethod", pMethodName);
			// The object name is URL-encoded because it can hold quotes, colons and slashes.
			conn.setRequestProperty("CIMObject", URLEncoder.encode(pObjectName, "UTF-8"));
			if (null != mLocales && mLocales.length > 0)
				conn.setRequestProperty("Accept-Language", mLocales[0].toLanguageTag());
			if (null != mAuthorization)
				conn.setRequestProperty("Authorization", mAuthorization);
			// The body's length is known in advance, so it is sent with a Content-Length instead
			// of in chunks.
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
			// getResponseCode completes the request and reads the status line; connection failures
			// surface here as IOException.
			int status = conn.getResponseCode();
			// 401 becomes CIM_ERR_ACCESS_DENIED so callers can tell a rejected login from other
			// failures.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "The server refused the user and password");
			if (status != HttpURLConnection.HTTP_OK) {
				// Any CIMError header is added to the message for diagnosis.
				List<String> error = conn.getHeaderFields().get("CIMError");
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "HTTP " + status + " " + conn.getResponseMessage()
						+ (null != error ? " " + error : ""));
			}
			// parse returns the body element; try-with-resources closes the stream even when
			// parsing fails.
			try (InputStream in = conn.getInputStream()) {
				return CIMXMLCodec.parse(in);
			}
		}
		catch (IOException e) {
			// Only IOExceptions are wrapped here; the WBEMExceptions thrown above pass through
			// unchanged.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not reach " + mURL + ": " + e, null, e);
		}
	}

	/**
	 * Forgets the server; the client must be initialized again before further calls.
	 */
	public void close() {
		// The namespace, locales and message counter are kept.
		mURL = null;
		mAuthorization = null;
	}
}
