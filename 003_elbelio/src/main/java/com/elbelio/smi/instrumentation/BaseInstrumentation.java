/*
 * Serves as the common base of the CIM instrumentations and as their registry.
 * getInstrumentationInstance builds one object per class name by reflection and caches it, so
 * every request for a class reaches the same object and the same listen flags. Subclasses supply
 * enumerate, getInstance, generateInstance and generateObjectPath; enumerate and getInstance build
 * results through generateInstance, which calls generateObjectPath with the same data objects. The
 * defaults here end association and reference enumerations empty, refuse methods and
 * modifications, and ignore indication filters, so a subclass overrides only what its class
 * supports.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.WBEMServer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * The base of the provider's instrumentation classes: one instance of each, found by its class
 * name, computes the instances of one CIM class from the arrays' data. Associations and methods
 * that a class does not serve answer as not supported or empty. The listen flags record which
 * instance indications (creation, deletion, modification) active filters ask for.
 */
public abstract class BaseInstrumentation {

	/** The provider's logger. */
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Keyed by full class name and guarded by synchronizing on the map itself; entries are never
	 * removed.
	 */
	private static final Map<String, BaseInstrumentation> mInstances = new HashMap<String, BaseInstrumentation>();

	/** The running server's handle: requests, the principal and indications go through it. */
	protected final ProviderHandle mHandle = WBEMServer.getServerHandle();

	/**
	 * Volatile, so a flag set on one thread is seen by other threads without locking; each flag is
	 * written on its own.
	 */
	private volatile boolean mListen4InstAdd;
	private volatile boolean mListen4InstDel;
	private volatile boolean mListen4InstMod;

	/**
	 * @param className
	 *            the instrumentation class's full name
	 * @return its one instance, made at the first call
	 * @throws IllegalArgumentException
	 *             when the class can not be loaded or made
	 */
	public static BaseInstrumentation getInstrumentationInstance(String className) {
		// The whole look-up, creation and put runs under one lock, so two first calls for the same
		// name cannot create two instances.
		synchronized (mInstances) {
			BaseInstrumentation ret = mInstances.get(className);
			if (null == ret) {
				try {
					// Takes the declared no-argument constructor and makes it accessible, so
					// subclasses may keep package-private constructors, as the snapshot resource
					// classes do.
					Constructor<?> ctor = Class.forName(className).getDeclaredConstructor();
					ctor.setAccessible(true);
					ret = (BaseInstrumentation) ctor.newInstance();
				} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
					throw new IllegalArgumentException("No instrumentation " + className, e);
				}
				mInstances.put(className, ret);
			}
			// Every caller for the name gets the same object, so its state is shared.
			return ret;
		}
	}

	/**
	 * Adds the class's instances, or their paths, to iter and ends it with done(), or with the
	 * failure set and iter closed.
	 *
	 * @param iter
	 *            the results
	 * @param op
	 *            the class's path: namespace and host of the results
	 * @param propertyList
	 *            the properties of the instances, null for all
	 * @param filterQueryLanguage
	 *            the query language of filterQuery, or null
	 * @param filterQuery
	 *            a query the results must meet, or null
	 * @param continueOnError
	 *            true to go on after a failed instance
	 * @param isObjectPath
	 *            true for paths, false for instances
	 * @param expectedValues
	 *            key or property values the results must have, by name, when an association
	 *            enumerates this class; null for all
	 * @param refInfo
	 *            when not null, each result is handed to it as the far end of a reference
	 *            instead of being added
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	public abstract void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException;

	/**
	 * @param op
	 *            the instance's path
	 * @param propertyList
	 *            its properties, null for all
	 * @return the instance
	 * @throws WBEMException
	 *             CIM_ERR_NOT_FOUND when there is none
	 */
	public abstract CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException;

	/**
	 * @param op
	 *            a path that gives the namespace and host
	 * @param propertyList
	 *            the properties, null for all
	 * @param o
	 *            the data objects the instance is made of
	 * @return the instance
	 * @throws Exception
	 *             when it can not be made
	 */
	public abstract CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception;

	/**
	 * @param op
	 *            a path that gives the namespace and host
	 * @param o
	 *            the data objects the instance is made of
	 * @return the instance's path
	 * @throws Exception
	 *             when it can not be made
	 */
	public abstract CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception;

	/**
	 * Adds the instances associated with objectName through the association assocName; this class
	 * serves no association, so iter ends empty.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// A null iterator is tolerated; otherwise done() ends it with no results added.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Adds the instances of the association assocName that refer to objectName; this class serves
	 * no association, so iter ends empty.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Ends the iterator empty, the same way assocEnumerate does.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * @param op
	 *            an instance's path
	 * @return true if getInstance finds it
	 * @throws WBEMException
	 *             a failure other than CIM_ERR_NOT_FOUND
	 */
	public boolean instanceExists(CIMObjectPath op) throws WBEMException {
		try {
			// An empty property list asks for no properties, since only existence matters; a null
			// instance also counts as absent.
			return null != getInstance(op, new String[0]);
		} catch (WBEMException we) {
			// Only CIM_ERR_NOT_FOUND means absent; any other failure is rethrown.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID()) {
				return false;
			}
			throw we;
		}
	}

	/**
	 * Calls an extrinsic method; this class has none.
	 *
	 * @return the method's return value
	 * @throws WBEMException
	 *             the method is not supported
	 */
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		// Uses the library's standard not-supported error, naming the path and the method.
		throw WBEMOperationErrors.getMethodNotSupportedException(op, methodName, WBEMOperation.INVOKEMETHOD);
	}

	/**
	 * Changes an instance; this class's instances can not be changed.
	 *
	 * @throws WBEMException
	 *             CIM_ERR_NOT_SUPPORTED
	 */
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {
		// The message names the instance's path, so the refused request can be traced.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "ModifyInstance ("
				+ modifiedInst.getObjectPath() + ")");
	}

	/**
	 * Starts or stops the indications that an indication filter's query asks for; this class
	 * sends none.
	 *
	 * @param query
	 *            the filter's query
	 * @param startListening
	 *            true when the filter is activated, false when it is deactivated
	 */
	public void processIndicationFilter(String query, boolean startListening) {
	}

	/**
	 * @return true while any instance indication is asked for
	 */
	public boolean isListening() {
		// True when at least one of the three flags is set; each flag is read separately, with no
		// lock across the three reads.
		return mListen4InstAdd || mListen4InstDel || mListen4InstMod;
	}

	/**
	 * @return true while creation indications are asked for
	 */
	public boolean isListen4InstAdd() {
		return mListen4InstAdd;
	}

	/**
	 * @param listen
	 *            true to send creation indications
	 */
	public void setListen4InstAdd(boolean listen) {
		// A plain volatile write; readers see the new value on their next check of the flag.
		mListen4InstAdd = listen;
	}

	/**
	 * @return true while deletion indications are asked for
	 */
	public boolean isListen4InstDel() {
		return mListen4InstDel;
	}

	/**
	 * @param listen
	 *            true to send deletion indications
	 */
	public void setListen4InstDel(boolean listen) {
		mListen4InstDel = listen;
	}

	/**
	 * @param listen
	 *            true to send modification indications
	 */
	public void setListen4InstMod(boolean listen) {
		mListen4InstMod = listen;
	}
}
