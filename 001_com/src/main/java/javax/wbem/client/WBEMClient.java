package javax.wbem.client;

import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;

/**
 * A client of a WBEM server; WBEMClientFactory creates one for a protocol.
 */
public interface WBEMClient extends AutoCloseable {

	/**
	 * Connects the client to the server that a path names, as a subject.
	 * 
	 * @param pPath
	 *            scheme, host and port of the server
	 * @param pSubject
	 *            holds a UserPrincipal and its PasswordCredential
	 * @param pLocales
	 *            the preferred locales of the answers
	 * @exception WBEMException
	 *                if the client can not be set up
	 */
	void initialize(CIMObjectPath pPath, Subject pSubject, Locale[] pLocales)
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
	 *            filled with the output arguments, as many as it holds
	 * @return the method's return value
	 * @exception WBEMException
	 *                if the call fails
	 */
	Object invokeMethod(CIMObjectPath pPath, String pMethodName,
			CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException;

	/**
	 * Closes the connection.
	 */
	void close();
}
