/*
 * The base for providers that answer through enumerate, assocEnumerate and refEnumerate, each of
 * which fills a CustomCloseableIterator. enumerateInstances runs enumerate for full instances,
 * drains the iterator into a list and returns a CloseableAddableIterator over that list. The whole
 * result is therefore built before the server sees any instance. authorizeGet is the licence gate
 * that subclasses call before they serve a request.
 */
package com.elbelio.smi.providers;

import com.elbelio.jserver.soma.LicenseService;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The base of the storage provider's providers: the server's enumerations reach
 * {@link #enumerate}, which fills a {@link CustomCloseableIterator} as the instrumentation does;
 * the association operations of a class are {@link #assocEnumerate} and {@link #refEnumerate}.
 */
public abstract class BaseAssociatorProvider extends BaseInstanceProvider {

	/**
	 * Enumerates the instances of the class through {@link #enumerate}.
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
		CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
		// false asks for full instances rather than object paths.
		enumerate(iter, op, propertyList, filterQueryLanguage, filterQuery, continueOnError, false);
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		// Draining keeps the order in which enumerate added the instances and consumes iter.
		while (iter.hasNext()) {
			list.add(iter.next());
		}
		// An enumeration that adds nothing yields an empty iterator, not null.
		return new CloseableAddableIterator<CIMInstance>(list);
	}

	/**
	 * Lets a request read the class's instances only while the provider's licence holds.
	 *
	 * @throws WBEMException
	 *             CIM_ERR_ACCESS_DENIED while it does not
	 */
	protected void authorizeGet() throws WBEMException {
		// The licence is checked on every call, so a licence lost while the server runs refuses
		// the next request.
		if (!LicenseService.isLicensed()) {
			throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "The storage provider has no valid licence");
		}
	}

	/**
	 * Adds the instances of the class, or their paths, to iter and ends it with done(), or with
	 * the failure set and iter closed.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	protected abstract void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException;

	/**
	 * Adds the instances associated with objectName through the association assocName.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	protected abstract void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException;

	/**
	 * Adds the instances of the association assocName that refer to objectName.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	protected abstract void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException;
}
