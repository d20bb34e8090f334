/*
 * Holds what every built-in provider shares: a provider handle and the repository behind it. It
 * also converts between the repository's instances, whose SystemName is the literal "unknown", and
 * what clients see, where SystemName is the server's host. Incoming paths go through
 * cleanSystemName before repository lookups. Outgoing instances go through cleanInstance, which
 * also moves them into the request's namespace. Both rely on systemName to rewrite only SystemName
 * keys. isPropertyEqual and getListofChanges compare values, arrays element by element, to find
 * which properties a modification changed.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.CIMOMHandle;
import com.ws.wbem.jserver.InternalProvider;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The base of the server's own providers: the handle the server hands them, its repository
 * (the internal provider) and the helpers that turn instances between the repository's form, in
 * which SystemName is "unknown", and the form clients see, with the server's host name.
 */
public abstract class WSBaseProvider {

	/** The server's logger. */
	protected static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	private static final String SYSTEM_NAME = "SystemName";
	private static final String UNKNOWN = "unknown";

	/** The handle the server hands its providers; the running server's until initialize. */
	protected ProviderHandle mHandle = WBEMServer.getServerHandle();
	/** The server's repository. */
	protected InternalProvider mInternalProvider = null == mHandle ? null : WBEMServer.getServerHandle()
			.getInternalProvider();

	/**
	 * @param pHandle
	 *            the server's handle
	 * @exception WBEMException
	 *                if the provider can not be set up
	 */
	public void initialize(ProviderHandle pHandle) throws WBEMException {
		mHandle = pHandle;
		// A handle of any other type leaves the repository from construction in place, which may
		// be null.
		if (pHandle instanceof CIMOMHandle) {
			mInternalProvider = ((CIMOMHandle) pHandle).getInternalProvider();
		}
	}

	/**
	 * Called when the server shuts down.
	 * 
	 * @exception WBEMException
	 *                if it can not be closed cleanly
	 */
	public void close() throws WBEMException {
	}

	/**
	 * @return the host name the server gives in object paths
	 */
	protected String getHostName() {
		return JServerProperties.getServerHost();
	}

	/**
	 * @return a copy of the instance in which the given properties replace those of the same name
	 */
	protected CIMInstance deriveInstance(CIMInstance pInstance, CIMProperty<?>[] pProperties) {
		return pInstance.deriveInstance(pProperties);
	}

	/**
	 * @param pPath
	 *            a path as clients see it
	 * @return the path in the repository's form, with SystemName "unknown"
	 */
	protected CIMObjectPath cleanSystemName(CIMObjectPath pPath) {
		// Scheme, host, port, namespace and class are kept. Passing "unknown" makes systemName
		// overwrite every SystemName key whatever it held, so a key of "myhost" becomes "unknown".
		return new CIMObjectPath(pPath.getScheme(), pPath.getHost(), pPath.getPort(), pPath.getNamespace(), pPath
				.getObjectName(), systemName(pPath.getKeys(), UNKNOWN));
	}

	/**
	 * @param pRequest
	 *            the path of the request
	 * @param pInstance
	 *            an instance in the repository's form
	 * @return the instance as clients see it: in the request's namespace, with the server's host
	 *         name as SystemName
	 */
	protected CIMInstance cleanInstance(CIMObjectPath pRequest, CIMInstance pInstance) {
		// Null passes straight through, so a lookup that found nothing can be returned as it is.
		if (null == pInstance) {
			return null;
		}
		CIMObjectPath op = pInstance.getObjectPath();
		String host = getHostName();
		// Scheme, host, port and namespace come from the request, while the class and keys come
		// from the stored instance, with any SystemName key of "unknown" rewritten to the host.
		CIMObjectPath path = new CIMObjectPath(pRequest.getScheme(), pRequest.getHost(), pRequest.getPort(), pRequest
				.getNamespace(), op.getObjectName(), systemName(op.getKeys(), host));
		CIMProperty<?> name = pInstance.getProperty(SYSTEM_NAME);
		CIMInstance ci = pInstance.deriveInstance(path);
		// The SystemName property is rewritten apart from the path, and only when it holds
		// "unknown" in any case; a real name is kept. The new property keeps the old one's key
		// flag.
		if (null != name && UNKNOWN.equalsIgnoreCase(String.valueOf(name.getValue()))) {
			ci = ci.deriveInstance(new CIMProperty<?>[] { new CIMProperty<String>(SYSTEM_NAME, CIMDataType.STRING_T, host,
					name.isKey()) });
		}
		return ci;
	}

	/**
	 * Works on a copy, so the caller's key array is never altered. With "unknown" every SystemName
	 * key is replaced; with any other value only keys currently "unknown" in any case are
	 * replaced. For example, keys SystemName="UNKNOWN" and Name="a" with host "h" give
	 * SystemName="h" and Name="a". A replaced key is always a string marked as key.
	 */
	private static CIMProperty<?>[] systemName(CIMProperty<?>[] pKeys, String pValue) {
		CIMProperty<?>[] keys = pKeys.clone();
		for (int i = 0; i < keys.length; i++) {
			if (SYSTEM_NAME.equalsIgnoreCase(keys[i].getName())
					&& (UNKNOWN.equals(pValue) || UNKNOWN.equalsIgnoreCase(String.valueOf(keys[i].getValue())))) {
				keys[i] = new CIMProperty<String>(SYSTEM_NAME, CIMDataType.STRING_T, pValue, true);
			}
		}
		return keys;
	}

	/**
	 * @param pFirst
	 *            a property
	 * @param pSecond
	 *            another
	 * @param pIgnoreCase
	 *            true to compare strings in any case
	 * @return true if both have the same name and value
	 */
	protected boolean isPropertyEqual(CIMProperty<?> pFirst, CIMProperty<?> pSecond, boolean pIgnoreCase) {
		// Two nulls count as equal; one null against a property does not.
		if (null == pFirst || null == pSecond) {
			return pFirst == pSecond;
		}
		// Names are always compared without case; pIgnoreCase affects only string values.
		return pFirst.getName().equalsIgnoreCase(pSecond.getName())
				&& valueEquals(pFirst.getValue(), pSecond.getValue(), pIgnoreCase);
	}

	private static boolean valueEquals(Object pFirst, Object pSecond, boolean pIgnoreCase) {
		// Arrays of any component type, primitives included, are compared element by element
		// through reflection. The recursion covers nested arrays and string elements, so {"A","b"}
		// equals {"a","B"} when pIgnoreCase is true.
		if (null != pFirst && null != pSecond && pFirst.getClass().isArray() && pSecond.getClass().isArray()) {
			int length = Array.getLength(pFirst);
			if (length != Array.getLength(pSecond)) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (!valueEquals(Array.get(pFirst, i), Array.get(pSecond, i), pIgnoreCase)) {
					return false;
				}
			}
			return true;
		}
		if (pIgnoreCase && pFirst instanceof String && pSecond instanceof String) {
			return ((String) pFirst).equalsIgnoreCase((String) pSecond);
		}
		// Non-array values, and an array against a non-array, fall back to equals, so differing
		// boxed types such as an Integer 1 and a Long 1 are unequal.
		return Objects.equals(pFirst, pSecond);
	}

	/**
	 * @param pOriginal
	 *            an instance
	 * @param pModified
	 *            a changed copy of it
	 * @return the names of the properties of pModified whose values differ from pOriginal's, or
	 *         null when none does
	 */
	protected String[] getListofChanges(CIMInstance pOriginal, CIMInstance pModified) {
		// A property that pModified has but pOriginal lacks counts as changed, because its lookup
		// in pOriginal gives null. Properties found only in pOriginal are not reported.
		List<String> names = new ArrayList<String>();
		for (CIMProperty<?> prop : pModified.getProperties()) {
			if (!isPropertyEqual(pOriginal.getProperty(prop.getName()), prop, false)) {
				names.add(prop.getName());
			}
		}
		// Gives null rather than an empty array when nothing changed, so callers must test for
		// null.
		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
	}
}
