/*
 * Routes CIM operations to providers or to the repository. The repository first checks each
 * request's path; provider then walks the class and its superclasses for a registered provider
 * name, loading and caching that provider on first use. When no class in the chain has one, the
 * repository answers. Enumerations merge provider and repository results class by class into an
 * in-memory list, and pulled enumerations park the rest under a random context with an optional
 * idle timeout. Association queries run through Associations with this handle as the instance
 * source, so providers answer the reads there too.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.ProviderHandle;

/**
 * The server's object manager as its providers, services and protocol adapters reach it: each
 * operation goes to the provider registered for the class, or for its nearest superclass that has
 * one, and else to the repository. Providers are loaded through the server's class loader at
 * their first use. The properties of a request, such as its principal, belong to the thread that
 * serves it.
 */
public class CIMOMHandle implements ProviderHandle, InstanceSource {

	/** The property that names the requesting user. */
	public static final String PRINCIPAL = "javax.wbem.provider.Principal";

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	private final InternalProvider mRepository;
	private final ClassLoader mLoader;
	/** providers by Java class name */
	private final Map<String, BaseInstanceProvider> mProviders = new ConcurrentHashMap<String, BaseInstanceProvider>();
	/**
	 * Each thread sees its own map, and values stay on the thread until setProperty removes them,
	 * so a pooled thread carries them into its next request unless they are cleared.
	 */
	private final ThreadLocal<Map<String, String>> mProperties = ThreadLocal.withInitial(HashMap::new);
	/** open pulled enumerations by context */
	private final Map<String, Iterator<CIMInstance>> mEnumerations = new ConcurrentHashMap<String, Iterator<CIMInstance>>();
	/** timeout in milliseconds and time of last use of open pulled enumerations by context */
	private final Map<String, long[]> mTimeouts = new ConcurrentHashMap<String, long[]>();

	/**
	 * @param pRepository
	 *            the repository
	 * @param pLoader
	 *            the loader of the providers
	 */
	public CIMOMHandle(InternalProvider pRepository, ClassLoader pLoader) {
		mRepository = pRepository;
		mLoader = pLoader;
	}

	/**
	 * @return the repository
	 */
	public InternalProvider getInternalProvider() {
		return mRepository;
	}

	/**
	 * Makes an object the provider of the classes registered for its Java class, e.g. a service
	 * that is a provider too.
	 * 
	 * @param pProvider
	 *            the provider
	 * @exception WBEMException
	 *                if it can not be initialized
	 */
	public void addProvider(BaseInstanceProvider pProvider) throws WBEMException {
		// Initializing first means a provider that fails there is never registered; a later
		// provider of the same Java class replaces the earlier one in the map.
		pProvider.initialize(this);
		mProviders.put(pProvider.getClass().getName(), pProvider);
	}

	/**
	 * @return the providers loaded so far
	 */
	public List<BaseInstanceProvider> getProviders() {
		return new ArrayList<BaseInstanceProvider>(mProviders.values());
	}

	/**
	 * Synchronized so two threads cannot load and initialize the same provider twice. The first
	 * name in the walk that has a provider name wins: e.g. with a provider registered only for A,
	 * a request for A's subclass B gets A's provider. Null means no class in the chain has one.
	 */
	private synchronized BaseInstanceProvider provider(String pNamespace, String pClassName) throws WBEMException {
		for (String name : mRepository.getClassAndSuperclasses(pClassName)) {
			String providerName = mRepository.getProviderName(pNamespace, name);
			if (null != providerName) {
				BaseInstanceProvider provider = mProviders.get(providerName);
				if (null == provider) {
					try {
						// The class is loaded and initialized through the server's loader and
						// built with its no-argument constructor; a missing class, a failing
						// constructor or a class of the wrong type all become CIM_ERR_FAILED.
						provider = (BaseInstanceProvider) Class.forName(providerName, true, mLoader).getDeclaredConstructor()
								.newInstance();
					} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Can not load provider " + providerName + ": "
								+ e, null, e);
					}
					// If initialize throws, nothing is cached, and the next request tries to load
					// the provider again.
					addProvider(provider);
					mLogger.log(Level.INFO, "Loaded provider {0}", providerName);
				}
				return provider;
			}
		}
		return null;
	}

	private BaseInstanceProvider provider(CIMObjectPath pPath, String pOperation) throws WBEMException {
		// The repository checks the path for the named operation before any provider is looked up
		// or loaded.
		mRepository.checkClass(pPath, pOperation);
		return provider(pPath.getNamespace(), pPath.getObjectName());
	}

	public CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
		BaseInstanceProvider provider = provider(pPath, "GetInstance");
		if (null == provider) {
			return mRepository.getInstance(pPath, pPropertyList);
		}
		CIMInstance ci = provider.getInstance(pPath, pPropertyList);
		// A provider signals a missing instance with null; turning that into CIM_ERR_NOT_FOUND
		// lets Associations skip dangling references.
		if (null == ci) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "GetInstance (" + pPath + "): instance not found");
		}
		return ci;
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException {
		return enumerateInstances(pPath, pPropertyList, null, null, false);
	}

	/**
	 * Enumerates the instances of a class and its subclasses. A provider that records a failure in
	 * its CloseableAddableIterator fails the enumeration with it.
	 * 
	 * @return the instances
	 * @exception WBEMException
	 *                an invalid namespace or class, or a provider's failure
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError) throws WBEMException {
		mRepository.checkClass(pPath, "EnumerateInstances");
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		Set<String> covered = new HashSet<String>();
		for (String name : mRepository.getSubclasses(pPath.getObjectName())) {
			// Subclasses already answered by the provider of an earlier class are skipped, so
			// their instances are not listed twice.
			if (covered.contains(name.toLowerCase())) {
				continue;
			}
			CIMObjectPath op = new CIMObjectPath(pPath.getScheme(), pPath.getHost(), pPath.getPort(), pPath.getNamespace(),
					name, null);
			BaseInstanceProvider provider = provider(pPath.getNamespace(), name);
			if (null != provider) {
				// drain rethrows a failure the provider recorded in its iterator, which fails the
				// whole enumeration.
				drain(provider.enumerateInstances(op, pPropertyList, pFilterQueryLanguage, pFilterQuery, pContinueOnError), list);
				for (String sub : mRepository.getSubclasses(name)) {
					// The same provider object means its answer for name already held this
					// subclass; asking provider here can also load that subclass's own provider as
					// a side effect.
					if (provider(pPath.getNamespace(), sub) == provider) {
						covered.add(sub.toLowerCase());
					}
				}
			} else {
				Iterator<CIMInstance> iter = mRepository.enumerateInstances(op, pPropertyList, pFilterQueryLanguage,
						pFilterQuery, pContinueOnError);
				while (iter.hasNext()) {
					CIMInstance ci = iter.next();
					// Only instances of exactly this class are kept, since each subclass gets its
					// own visit.
					if (ci.getObjectPath().getObjectName().equalsIgnoreCase(name)) {
						list.add(ci);
					}
				}
			}
		}
		return new CloseableAddableIterator<CIMInstance>(list);
	}

	private static void drain(Iterator<CIMInstance> pIter, List<CIMInstance> pList) throws WBEMException {
		// A provider may return null, which counts as no instances; a recorded failure is checked
		// only after the iterator is exhausted.
		if (null == pIter) {
			return;
		}
		while (pIter.hasNext()) {
			pList.add(pIter.next());
		}
		if (pIter instanceof CloseableAddableIterator && null != ((CloseableAddableIterator<?>) pIter).getWBEMException()) {
			throw ((CloseableAddableIterator<?>) pIter).getWBEMException();
		}
	}

	/**
	 * @return the paths of the instances of a class and its subclasses
	 * @see #enumerateInstances(CIMObjectPath, String[])
	 */
	public CloseableIterator<CIMObjectPath> enumerateInstanceNames(CIMObjectPath pPath) throws WBEMException {
		return paths(enumerateInstances(pPath, null));
	}

	private static CloseableIterator<CIMObjectPath> paths(Iterator<CIMInstance> pInstances) {
		List<CIMObjectPath> list = new ArrayList<CIMObjectPath>();
		while (pInstances.hasNext()) {
			list.add(pInstances.next().getObjectPath());
		}
		return new CloseableAddableIterator<CIMObjectPath>(list);
	}

	public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
			String pFilterQueryLanguage, String pFilterQuery, UnsignedInteger32 pTimeout, boolean pContinueOnError,
			UnsignedInteger32 pMaxObjects) throws WBEMException {
		CloseableIterator<CIMInstance> iter = enumerateInstances(pPath, pPropertyList, pFilterQueryLanguage,
				pFilterQuery, pContinueOnError);
		String context = UUID.randomUUID().toString();
		if (null != pTimeout && pTimeout.longValue() > 0) {
			// The timeout comes in seconds and is kept in milliseconds, e.g. 30 gives 30000; a
			// null or 0 timeout adds no entry, so that context never expires.
			mTimeouts.put(context, new long[] { pTimeout.longValue() * 1000L, System.currentTimeMillis() });
		}
		// The context keeps the iterator over the complete list; the entry goes when the last part
		// is served or the timeout passes.
		mEnumerations.put(context, iter);
		// The open already serves the first part, so a short result ends here and its context is
		// never handed out.
		return getInstancesWithPath(pPath, context, pMaxObjects);
	}

	private void expire() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, long[]> e : mTimeouts.entrySet()) {
			// An idle time beyond the timeout expires a context: e.g. timeout 30000, last use at
			// 1000 and now 31001 give 30001 > 30000. This runs only when a part is pulled, so
			// expired contexts stay in the maps until then.
			if (now - e.getValue()[1] > e.getValue()[0]) {
				mTimeouts.remove(e.getKey());
				mEnumerations.remove(e.getKey());
			}
		}
	}

	public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath pPath, String pContext,
			UnsignedInteger32 pMaxObjects) throws WBEMException {
		// Expiring first makes a context past its timeout fail as invalid instead of serving
		// instances.
		expire();
		Iterator<CIMInstance> iter = null == pContext ? null : mEnumerations.get(pContext);
		if (null == iter) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "invalid enumeration context " + pContext);
		}
		List<CIMInstance> part = new ArrayList<CIMInstance>();
		// E.g. with 5 instances left and a maximum of 2, the pulls serve 2, 2 and then 1, and the
		// last part ends the enumeration; a null maximum serves everything left.
		long max = null == pMaxObjects ? Long.MAX_VALUE : pMaxObjects.longValue();
		while (part.size() < max && iter.hasNext()) {
			part.add(iter.next());
		}
		boolean end = !iter.hasNext();
		long[] timeout = mTimeouts.get(pContext);
		if (null != timeout) {
			// Any pull, even one of zero instances, restarts the idle time.
			timeout[1] = System.currentTimeMillis();
		}
		if (end) {
			mEnumerations.remove(pContext);
			mTimeouts.remove(pContext);
		}
		// A finished enumeration returns no context, since its entries are gone.
		return new EnumerateResponse<CIMInstance>(end ? null : pContext, new CloseableAddableIterator<CIMInstance>(part),
				end);
	}

	/**
	 * Creates an instance through the class's provider, or in the repository.
	 * 
	 * @return the new instance's path
	 * @exception WBEMException
	 *                if it can not be created
	 */
	public CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		BaseInstanceProvider provider = provider(pInstance.getObjectPath(), "CreateInstance");
		// The provider is chosen by the class in the new instance's own path.
		return null == provider ? mRepository.createInstance(pInstance) : provider.createInstance(pInstance);
	}

	/**
	 * Modifies an instance through the class's provider, or in the repository.
	 * 
	 * @exception WBEMException
	 *                if it can not be modified
	 */
	public void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		BaseInstanceProvider provider = provider(pInstance.getObjectPath(), "ModifyInstance");
		if (null == provider) {
			mRepository.modifyInstance(pInstance, pPropertyList);
		} else {
			provider.modifyInstance(pInstance, pPropertyList);
		}
	}

	/**
	 * Deletes an instance through the class's provider, or from the repository.
	 * 
	 * @exception WBEMException
	 *                if it can not be deleted
	 */
	public void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		BaseInstanceProvider provider = provider(pPath, "DeleteInstance");
		if (null == provider) {
			mRepository.deleteInstance(pPath);
		} else {
			provider.deleteInstance(pPath);
		}
	}

	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole, String[] pPropertyList) throws WBEMException {
		mRepository.checkClass(pPath, "Associators");
		return new CloseableAddableIterator<CIMInstance>(Associations.associators(mRepository, this, pPath,
				pAssociationClass, pResultClass, pRole, pResultRole, pPropertyList, false));
	}

	/**
	 * @return the paths of the instances associated with an instance
	 * @see #associatorInstances
	 */
	public CloseableIterator<CIMObjectPath> associatorNames(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole) throws WBEMException {
		return paths(associatorInstances(pPath, pAssociationClass, pResultClass, pRole, pResultRole, null));
	}

	/**
	 * @return the association instances that refer to an instance
	 * @exception WBEMException
	 *                if they can not be enumerated
	 */
	public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath pPath, String pResultClass, String pRole,
			String[] pPropertyList) throws WBEMException {
		mRepository.checkClass(pPath, "References");
		// For references, the result class names the association class, so it goes in that
		// argument and no far-end class is filtered.
		return new CloseableAddableIterator<CIMInstance>(Associations.associators(mRepository, this, pPath,
				pResultClass, null, pRole, null, pPropertyList, true));
	}

	/**
	 * @return the paths of the association instances that refer to an instance
	 * @see #referenceInstances
	 */
	public CloseableIterator<CIMObjectPath> referenceNames(CIMObjectPath pPath, String pResultClass, String pRole)
			throws WBEMException {
		return paths(referenceInstances(pPath, pResultClass, pRole, null));
	}

	public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole, boolean pIncludeQualifiers) throws WBEMException {
		mRepository.checkClass(pPath, "Associators");
		return Associations.classes(mRepository, this, pPath, pAssociationClass, pResultClass, pRole, pResultRole);
	}

	/**
	 * Calls a method of the class's provider, which fills pOutArgs with its output arguments.
	 */
	public Object invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		BaseInstanceProvider provider = provider(pPath, "InvokeMethod");
		if (null == provider) {
			// The repository answers no methods, so a class without a provider supports none.
			throw WBEMOperationErrors.getMethodNotSupportedException(pPath, pMethodName, WBEMOperation.INVOKEMETHOD);
		}
		// Null argument arrays become empty ones, so providers can loop over them without null
		// checks.
		return provider.invokeMethod(pPath, pMethodName, null == pInArgs ? new CIMArgument<?>[0] : pInArgs,
				null == pOutArgs ? new CIMArgument<?>[0] : pOutArgs);
	}

	/**
	 * Hands an indication to every indication handler adapter; with no subscriptions named, to
	 * those of the subscriptions in the interop namespace whose filter selects it (or that have
	 * no filter).
	 */
	public void deliverEvent(CIMInstance pIndication, CIMInstance[] pSubscriptions) throws WBEMException {
		CIMInstance[] subscriptions = pSubscriptions;
		// Null means find the subscriptions here: all CIM_IndicationSubscription instances of the
		// interop namespace that selects accepts. An empty array from the caller reaches no one.
		if (null == subscriptions) {
			List<CIMInstance> list = new ArrayList<CIMInstance>();
			CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
					"CIM_IndicationSubscription", null);
			// When the schema lacks the class, enumeration is skipped and no subscriptions remain.
			if (null != mRepository.getCIMClass(op.getObjectName())) {
				drain(enumerateInstances(op, null), list);
			}
			list.removeIf(subscription -> !selects(subscription, pIndication));
			subscriptions = list.toArray(new CIMInstance[list.size()]);
		}
		IndicationHandler[] handlers = ObjectManagerAdapterService.getIHAHandles();
		// With no handler this only logs, and the loop below has nothing to call.
		if (handlers.length == 0) {
			mLogger.log(Level.INFO, "No indication handler for {0}", pIndication.getObjectPath());
		}
		for (IndicationHandler handler : handlers) {
			handler.deliverEvent(pIndication, subscriptions);
		}
	}

	private boolean selects(CIMInstance pSubscription, CIMInstance pIndication) {
		Object filter = pSubscription.getPropertyValue("Filter");
		try {
			// A subscription without a Filter takes every indication; otherwise the filter
			// instance is read through this handle, and its Query is matched against the
			// indication using the repository's classes.
			return null == filter || new FilterQuery((String) getInstance((CIMObjectPath) filter, null).getPropertyValue(
					"Query")).selects(mRepository, pIndication);
		} catch (WBEMException e) {
			// A filter that cannot be read skips this one subscription instead of failing delivery
			// to the others.
			mLogger.log(Level.WARNING, "No filter " + filter, e);
			return false;
		}
	}

	/**
	 * Tells the providers of the classes that an indication filter's query names, in its source
	 * namespace, that the filter is activated or deactivated.
	 * 
	 * @param pFilter
	 *            the CIM_IndicationFilter instance
	 * @param pActivate
	 *            true when its first subscription is made, false when its last is deleted
	 */
	public void activateFilter(CIMInstance pFilter, boolean pActivate) {
		String query = (String) pFilter.getPropertyValue("Query");
		String ns = (String) pFilter.getPropertyValue("SourceNamespace");
		if (null == ns) {
			// Without a SourceNamespace, the filter's own namespace is used.
			ns = pFilter.getObjectPath().getNamespace();
		}
		String producer = new FilterQuery(query).getProducingClass();
		// Each subclass of the producing class is told on its own, so a provider serving several
		// of them is called once per class; a query with no producing class activates nothing.
		for (String name : null == producer ? new ArrayList<String>() : mRepository.getSubclasses(producer)) {
			// Only classes with a provider registered directly are told, because provider would
			// otherwise also return a superclass's provider.
			if (null == mRepository.getProviderName(ns, name)) {
				continue;
			}
			try {
				provider(ns, name).activateFilter(new CIMObjectPath(null, null, null, ns, name, null), query, pActivate);
			} catch (WBEMException | RuntimeException e) {
				// A failure is logged per class, so the remaining providers are still told.
				mLogger.log(Level.WARNING, "Could not " + (pActivate ? "activate" : "deactivate") + " the filter "
						+ query + " for " + name, e);
			}
		}
	}

	public String getProperty(String pName) {
		// Null when the current thread never set the property.
		return mProperties.get().get(pName);
	}

	/**
	 * Sets a property of the request that the current thread serves, e.g. PRINCIPAL.
	 * 
	 * @param pName
	 *            the property
	 * @param pValue
	 *            its value, or null to remove it
	 */
	public void setProperty(String pName, String pValue) {
		if (null == pValue) {
			mProperties.get().remove(pName);
		} else {
			mProperties.get().put(pName, pValue);
		}
	}
}
