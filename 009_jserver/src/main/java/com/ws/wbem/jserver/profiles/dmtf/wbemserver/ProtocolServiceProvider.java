/*
 * Runs the server's protocols as a server service and keeps them in a static array shared by all
 * instances and by the static lookups. initialize builds the protocols through JServerProtocolData
 * and publishes the array. getEndPoint and reopenEndPoints search the array for the endpoint and
 * setting providers. close stops every endpoint and empties the array, and reset runs close and
 * then initialize. Every read and write of the array is synchronized on the class, so a lookup
 * sees either the old protocols or the new ones, never a mix.
 */
package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.services.JServerProtocolData;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The server's protocol services (WS_ProtocolService, one a protocol): started as a server
 * service, it builds each protocol with the endpoints that the repository's
 * CIM_TCPProtocolEndpoint instances and the one-time tcppe.properties name, and starts the
 * enabled ones; it stops them when the server shuts down.
 */
public class ProtocolServiceProvider implements JServerService {

	/** The class of the system that hosts the services and endpoints */
	static final String CCN_SYSTEM = "CIM_ComputerSystem";
	/** The SystemName of the repository's instances */
	static final String SYSTEM_NAME = "unknown";

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Empty until initialize succeeds, and again after close, so lookups then find nothing.
	 */
	private static Protocol[] sProtocols = new Protocol[0];
	private WBEMServer mServer;
	private ProviderHandle mHandle;

	/**
	 * @return the keys of an element of the server's system, in the repository's form
	 */
	static CIMProperty<?>[] systemElementKeys(String pCreationClassName, String pName) {
		// The four keys that every element of the server's system carries in the repository.
		// SystemName is the fixed "unknown", which WSBaseProvider replaces with the host when it
		// shows instances to clients.
		return new CIMProperty<?>[] {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, pCreationClassName, true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, pName, true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, CCN_SYSTEM, true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, SYSTEM_NAME, true) };
	}

	/**
	 * @param op
	 *            a path whose namespace (and scheme, host and port) the result takes
	 * @param protocol
	 *            the protocol's name, e.g. "CIM-XML"
	 * @return the path of the protocol's service in the repository
	 */
	public static CIMObjectPath generateProtocolServiceObjectPath(CIMObjectPath op, String protocol) {
		// The class name goes through replaceSchemaClassName, and that same name is used as
		// CreationClassName, so the path's class and its key agree.
		String className = JServerSettings.replaceSchemaClassName("WS_ProtocolService");
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), className,
				systemElementKeys(className, protocol));
	}

	/**
	 * @return the endpoint of that name, or <code>null</code>
	 */
	public static synchronized EndPoint getEndPoint(String name) {
		// Returns the first endpoint whose name matches exactly, case included, searching
		// protocols in array order.
		for (Protocol protocol : sProtocols)
			for (EndPoint endpoint : protocol.getEndPoints())
				if (endpoint.getName().equals(name))
					return endpoint;
		return null;
	}

	/**
	 * Stops and starts again the started endpoints of a scheme, which read their settings as they
	 * start.
	 */
	public static synchronized void reopenEndPoints(ProtocolIFType pScheme) throws WBEMException {
		// Only started endpoints of the scheme are reset, on the port and address they already
		// use. An exception from one endpoint ends the loop and leaves the later ones as they
		// were.
		for (Protocol protocol : sProtocols)
			for (EndPoint endpoint : protocol.getEndPoints())
				if (pScheme.getName().equals(endpoint.getScheme()) && endpoint.isStarted())
					endpoint.resetEndpoint(endpoint.getPort(), endpoint.getBoundToAddress());
	}

	/**
	 * Builds the protocols and starts their enabled endpoints.
	 */
	public void initialize(WBEMServer pServer, ProviderHandle pClient, Logger pLogger) {
		mServer = pServer;
		mHandle = pClient;
		try {
			// Built outside the lock, which guards only publishing the finished array. If building
			// fails, the previous array stays, which after reset or close is the empty one.
			Protocol[] protocols = new JServerProtocolData(pClient, pServer).getSupportedProtocols();
			synchronized (ProtocolServiceProvider.class) {
				sProtocols = protocols;
			}
		}
		catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Could not start the protocol services", e);
		}
	}

	/**
	 * Stops every endpoint.
	 */
	public void close() {
		// Stopping and clearing under the class lock keeps getEndPoint and reopenEndPoints away
		// from endpoints while they are being stopped.
		synchronized (ProtocolServiceProvider.class) {
			for (Protocol protocol : sProtocols)
				for (EndPoint endpoint : protocol.getEndPoints())
					endpoint.stopEndpoint();
			sProtocols = new Protocol[0];
		}
	}

	/**
	 * Stops every endpoint and builds the protocols again.
	 */
	public void reset() {
		// Reuses the server and handle from the last initialize, and passes the class's own logger
		// because initialize does not read its logger argument.
		close();
		initialize(mServer, mHandle, mLogger);
	}
}
