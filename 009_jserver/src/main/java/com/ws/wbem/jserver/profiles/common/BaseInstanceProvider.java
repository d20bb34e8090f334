/*
 * Base for providers of one CIM class. Each instance operation passes its arguments unchanged to
 * the inherited mInternalProvider and returns that provider's result, so a subclass overrides only
 * the operations it serves differently. invokeMethod refuses every call and activateFilter does
 * nothing. WBEMServer registers services of this type with its handle and closes them on shutdown.
 */
package com.ws.wbem.jserver.profiles.common;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * A provider of the instances of one class (mClassName). Unless a subclass says otherwise, its
 * instances are kept in the server's repository, and it has no methods.
 */
public abstract class BaseInstanceProvider extends WSBaseProvider {

	/** The class this provider serves. */
	protected String mClassName;

	/**
	 * @return the new instance's path
	 * @exception WBEMException
	 *                if it can not be created
	 */
	public CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		// Returns whatever path the delegate assigns to the new instance.
		return mInternalProvider.createInstance(pInstance);
	}

	/**
	 * @exception WBEMException
	 *                if it can not be deleted
	 */
	public void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		// Any failure from the delegate, such as a missing instance, passes through to the caller
		// unchanged.
		mInternalProvider.deleteInstance(pPath);
	}

	/**
	 * @return the instances of the class
	 * @exception WBEMException
	 *                if they can not be enumerated
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError) throws WBEMException {
		// The filter and continue-on-error arguments are passed on as given; this class neither
		// checks nor applies them itself.
		return mInternalProvider.enumerateInstances(pPath, pPropertyList, pFilterQueryLanguage, pFilterQuery,
				pContinueOnError);
	}

	/**
	 * @return the instance
	 * @exception WBEMException
	 *                CIM_ERR_NOT_FOUND if there is none
	 */
	public CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
		// A property list limiting the returned properties is passed on as is.
		return mInternalProvider.getInstance(pPath, pPropertyList);
	}

	/**
	 * @exception WBEMException
	 *                if it can not be modified
	 */
	public void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		// Only the properties named in pPropertyList, as the delegate interprets it, are affected.
		mInternalProvider.modifyInstance(pInstance, pPropertyList);
	}

	/**
	 * @return the method's return value
	 * @exception WBEMException
	 *                CIM_ERR_NOT_SUPPORTED, for the class has no methods
	 */
	public UnsignedInteger32 invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		// Every call throws, whatever the arguments; the exception carries the path and method
		// name so the client sees which method was refused. A subclass with methods must override
		// this.
		throw WBEMOperationErrors.getMethodNotSupportedException(pPath, pMethodName, WBEMOperation.INVOKEMETHOD);
	}

	/**
	 * Starts or stops the indications that an indication filter asks of the class; the provider
	 * sends none unless a subclass says otherwise.
	 * 
	 * @param pClassPath
	 *            the namespace and class
	 * @param pQuery
	 *            the filter's query
	 * @param pActivate
	 *            true when the filter is activated, false when it is deactivated
	 * @exception WBEMException
	 *                if the filter can not be served
	 */
	public void activateFilter(CIMObjectPath pClassPath, String pQuery, boolean pActivate) throws WBEMException {
	}
}
