package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * An indication handler adapter (AdapterType 4 of WS_ObjectManagerAdapter): delivers the
 * indications that providers hand the server to the subscribers of one protocol.
 */
public interface IndicationHandler {

	/**
	 * @param pHandle
	 *            the server's handle
	 * @exception WBEMException
	 *                if the handler can not be set up
	 */
	void initialize(ProviderHandle pHandle) throws WBEMException;

	/**
	 * @param pAdapter
	 *            the WS_ObjectManagerAdapter instance that describes the handler
	 * @exception WBEMException
	 *                if it can not be started
	 */
	void start(CIMInstance pAdapter) throws WBEMException;

	/**
	 * @exception WBEMException
	 *                if it can not be stopped
	 */
	void stop() throws WBEMException;

	/**
	 * Stops the handler for good; the server is shutting down.
	 * 
	 * @exception WBEMException
	 *                if it can not be stopped
	 */
	void shutdown() throws WBEMException;

	/**
	 * Delivers an indication.
	 * 
	 * @param pIndication
	 *            the indication
	 * @param pSubscriptions
	 *            the subscriptions to deliver it to
	 * @exception WBEMException
	 *                if it can not be delivered
	 */
	void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions) throws WBEMException;
}
