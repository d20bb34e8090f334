package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A service that the WBEM server starts, in the order its settings name them, after its
 * repository is loaded, and closes when it shuts down.
 */
public interface JServerService {

	/**
	 * Starts the service.
	 * 
	 * @param pServer
	 *            the server
	 * @param pClient
	 *            the handle through which the service reaches the server's object manager
	 * @param pLogger
	 *            the server's logger
	 */
	void initialize(WBEMServer pServer, ProviderHandle pClient, Logger pLogger);

	/**
	 * Stops the service; the server is shutting down.
	 * 
	 * @exception WBEMException
	 *                if it can not be stopped cleanly
	 */
	void close() throws WBEMException;

	/**
	 * Stops and starts the service again.
	 * 
	 * @exception WBEMException
	 *                if it can not be restarted
	 */
	void reset() throws WBEMException;
}
