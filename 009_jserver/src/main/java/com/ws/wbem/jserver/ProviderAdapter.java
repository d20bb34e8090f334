package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A provider protocol adapter (AdapterType 3 of WS_ObjectManagerAdapter): the class that its
 * Handle property names, loaded and driven by the ObjectManagerAdapterService.
 */
public interface ProviderAdapter {

	/**
	 * @param pHandle
	 *            the server's handle
	 * @exception WBEMException
	 *                if the adapter can not be set up
	 */
	void initialize(ProviderHandle pHandle) throws WBEMException;

	/**
	 * @param pAdapter
	 *            the WS_ObjectManagerAdapter instance that describes the adapter
	 * @exception WBEMException
	 *                if it can not be started
	 */
	void start(CIMInstance pAdapter) throws WBEMException;

	/**
	 * @exception WBEMException
	 *                if it can not be stopped
	 */
	void stop() throws WBEMException;
}
