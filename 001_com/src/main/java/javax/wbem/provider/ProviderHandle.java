package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * The handle that the WBEM server hands its providers, through which they reach
 * the server's object manager: its instances, associations, methods and
 * indication subscribers.
 */
public interface ProviderHandle {

	/**
	 * @param pPath
	 *            the instance
	 * @param pPropertyList
	 *            the properties to return, <code>null</code> for all
	 * @return the instance
	 * @exception WBEMException
	 *                CIM_ERR_NOT_FOUND if there is no such instance
	 */
	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException;

	/**
	 * @param pPath
	 *            namespace and class of the instances
	 * @param pPropertyList
	 *            the properties to return, <code>null</code> for all
	 * @return the instances of the class and its subclasses
	 * @exception WBEMException
	 *                if the enumeration fails
	 */
	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath,
			String[] pPropertyList) throws WBEMException;

	/**
	 * Opens a pulled enumeration of instances.
	 * 
	 * @param pPath
	 *            namespace and class of the instances
	 * @param pPropertyList
	 *            the properties to return, <code>null</code> for all
	 * @param pFilterQueryLanguage
	 *            the language of pFilterQuery, <code>null</code> for none
	 * @param pFilterQuery
	 *            a filter on the instances, <code>null</code> for none
	 * @param pTimeout
	 *            how long the server keeps the enumeration open between
	 *            pulls, <code>null</code> for the server's default
	 * @param pContinueOnError
	 *            <code>true</code> to go on after an error
	 * @param pMaxObjects
	 *            the most instances to return in this part
	 * @return the first part
	 * @exception WBEMException
	 *                if the enumeration fails
	 */
	EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pPath,
			String[] pPropertyList, String pFilterQueryLanguage,
			String pFilterQuery, UnsignedInteger32 pTimeout,
			boolean pContinueOnError, UnsignedInteger32 pMaxObjects)
			throws WBEMException;

	/**
	 * Pulls the next part of an enumeration.
	 * 
	 * @param pPath
	 *            the namespace of the enumeration
	 * @param pContext
	 *            the context of the previous part
	 * @param pMaxObjects
	 *            the most instances to return in this part
	 * @return the next part
	 * @exception WBEMException
	 *                if the context is unknown or the enumeration fails
	 */
	EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath pPath,
			String pContext, UnsignedInteger32 pMaxObjects)
			throws WBEMException;

	/**
	 * @param pPath
	 *            the source instance
	 * @param pAssociationClass
	 *            the association class, <code>null</code> for any
	 * @param pResultClass
	 *            the class of the results, <code>null</code> for any
	 * @param pRole
	 *            the source's role, <code>null</code> for any
	 * @param pResultRole
	 *            the results' role, <code>null</code> for any
	 * @param pPropertyList
	 *            the properties to return, <code>null</code> for all
	 * @return the instances associated with the source
	 * @exception WBEMException
	 *                if the operation fails
	 */
	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath pPath,
			String pAssociationClass, String pResultClass, String pRole,
			String pResultRole, String[] pPropertyList) throws WBEMException;

	/**
	 * @param pPath
	 *            the source instance or class
	 * @param pAssociationClass
	 *            the association class, <code>null</code> for any
	 * @param pResultClass
	 *            the class of the results, <code>null</code> for any
	 * @param pRole
	 *            the source's role, <code>null</code> for any
	 * @param pResultRole
	 *            the results' role, <code>null</code> for any
	 * @param pIncludeQualifiers
	 *            <code>true</code> to return the classes' qualifiers
	 * @return the classes associated with the source
	 * @exception WBEMException
	 *                if the operation fails
	 */
	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pPath,
			String pAssociationClass, String pResultClass, String pRole,
			String pResultRole, boolean pIncludeQualifiers)
			throws WBEMException;

	/**
	 * Calls an extrinsic method.
	 * 
	 * @param pPath
	 *            the instance or class whose method is called
	 * @param pMethodName
	 *            the method
	 * @param pInArgs
	 *            the input arguments
	 * @param pOutArgs
	 *            filled with the output arguments, as many as it holds; may
	 *            be <code>null</code>
	 * @return the method's return value
	 * @exception WBEMException
	 *                if the call fails
	 */
	Object invokeMethod(CIMObjectPath pPath, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException;

	/**
	 * Delivers an indication.
	 * 
	 * @param pIndication
	 *            the indication instance
	 * @param pSubscriptions
	 *            the subscriptions to deliver it to, <code>null</code> for
	 *            all whose filters it matches
	 * @exception WBEMException
	 *                if it can not be delivered
	 */
	void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions)
			throws WBEMException;

	/**
	 * @param pName
	 *            the name of a property of the current request, e.g.
	 *            "javax.wbem.provider.Principal" for the requesting user
	 * @return its value, or <code>null</code>
	 */
	String getProperty(String pName);
}
