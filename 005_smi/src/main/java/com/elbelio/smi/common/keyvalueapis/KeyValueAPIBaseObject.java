/*
 * Prepares one request to the array's key-value API when the object is built. It takes the remote
 * from the connection cache, builds the general parameter from that remote and the client's
 * address, and adds the account to it when asked. It then creates the request for the function
 * from that parameter. Subclasses read the four results through the protected getters. Any failure
 * in these steps ends construction with a WBEMException, so a built object always holds all four
 * fields.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Base of the provider's reads through the array's key-value API: it holds the connection, the
 * general parameter (the client and the array) and the request of one function.
 */
public abstract class KeyValueAPIBaseObject {

	/**
	 * The provider's log.
	 */
	protected static final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final RMIObjectCache rmiObject;

	private final SanRemote sanRemote;

	private final SanData generalParameter;

	private final SanRequest request;

	/**
	 * @param pRmiObject
	 *            the array's connection
	 * @param pDataSourceIp
	 *            the client's address for the general parameter
	 * @param pFunction
	 *            the key-value API function
	 * @param pIncludeAcctInfo
	 *            true to put the account into the general parameter
	 * @throws WBEMException
	 *             when the connection or the request cannot be made
	 */
	protected KeyValueAPIBaseObject(final RMIObjectCache pRmiObject, final String pDataSourceIp, final String pFunction,
			final boolean pIncludeAcctInfo) throws WBEMException {
		rmiObject = pRmiObject;
		// The steps depend on each other in order: the parameter is built from the remote, and the
		// request is built from the finished parameter.
		try {
			sanRemote = pRmiObject.keyValueAPI_GetSanRemote();
			generalParameter = pRmiObject.keyValueAPI_GetStorageInfoParam(sanRemote, pDataSourceIp);
			// The account is added before newRequest, so the request is created from the parameter
			// that already carries it.
			if (pIncludeAcctInfo) {
				pRmiObject.addAccountInfo(generalParameter);
			}
			request = sanRemote.newRequest(generalParameter, pFunction);
		} catch (Exception e) {
			// Every exception, checked or runtime, is wrapped with CIM_ERR_FAILED and keeps the
			// original as its cause, so callers handle one exception type.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to prepare " + pFunction, null, e);
		}
	}

	protected RMIObjectCache getRmiObject() {
		return rmiObject;
	}

	protected SanRemote getSanRemote() {
		return sanRemote;
	}

	protected SanData getGeneralParameter() {
		return generalParameter;
	}

	protected SanRequest getRequest() {
		return request;
	}
}
