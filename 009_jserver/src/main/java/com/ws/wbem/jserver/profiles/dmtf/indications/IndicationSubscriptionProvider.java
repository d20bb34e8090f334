/*
 * Stores indication filters, listener destinations and subscriptions in the repository, and ties a
 * filter's activation to whether any subscription names it. createInstance picks the keys from a
 * fixed list for each kind, reads a subscription's filter and handler, and activates the filter
 * only for its first subscription. deleteInstance refuses to remove anything a subscription still
 * names and deactivates a filter once its last subscription is gone. Both methods are
 * synchronized, so the number of subscriptions for a filter can't change between the count and the
 * write.
 */
package com.ws.wbem.jserver.profiles.dmtf.indications;

import com.ws.wbem.jserver.CIMOMHandle;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Serves the indication filters (CIM_IndicationFilter), listener destinations
 * (CIM_ListenerDestination and its subclasses) and subscriptions (CIM_IndicationSubscription) that
 * clients create in the interop namespace, kept in the repository. A filter is activated with the
 * providers that produce its indications when its first subscription is made, and deactivated when
 * its last subscription is deleted.
 */
public class IndicationSubscriptionProvider extends BaseInstanceProvider {

	private static final String SUBSCRIPTION = "CIM_IndicationSubscription";
	private static final String[] SUBSCRIPTION_KEYS = { "Filter", "Handler" };
	private static final String[] SYSTEM_ELEMENT_KEYS = { "SystemCreationClassName", "SystemName", "CreationClassName",
			"Name" };

	private boolean isSubscription(CIMObjectPath pPath) {
		return mInternalProvider.isSubclass(pPath.getObjectName(), SUBSCRIPTION);
	}

	/**
	 * Stores the instance with the keys of its class; a subscription's filter and handler must
	 * exist.
	 * 
	 * @return the new instance's path
	 */
	@Override
	public synchronized CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		CIMObjectPath op = pInstance.getObjectPath();
		boolean subscription = isSubscription(op);
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : pInstance.getProperties()) {
			boolean key = false;
			// Which properties become keys depends only on the kind: Filter and Handler for
			// subscriptions, the four system element keys otherwise, matched in any case. Every
			// other property is stored with its key flag cleared.
			for (String name : subscription ? SUBSCRIPTION_KEYS : SYSTEM_ELEMENT_KEYS) {
				key |= name.equalsIgnoreCase(p.getName());
			}
			CIMProperty<?> prop = new CIMProperty<Object>(p.getName(), p.getDataType(), p.getValue(), key);
			props.add(prop);
			if (key) {
				keys.add(prop);
			}
		}
		// The stored path carries no scheme, host or port, only the namespace, the class and the
		// chosen keys.
		CIMObjectPath path = new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), keys
				.toArray(new CIMProperty<?>[keys.size()]));
		CIMInstance filter = null;
		boolean first = false;
		if (subscription) {
			// Both references are read before anything is stored, so an error reading either
			// leaves the repository unchanged.
			filter = mHandle.getInstance((CIMObjectPath) pInstance.getPropertyValue("Filter"), null);
			mHandle.getInstance((CIMObjectPath) pInstance.getPropertyValue("Handler"), null);
			// Counted before the store, so an empty list means this subscription is the filter's
			// first.
			first = subscriptions(filter.getObjectPath()).isEmpty();
		}
		CIMObjectPath ret = mInternalProvider.createInstance(new CIMInstance(path, props.toArray(new CIMProperty<?>[props
				.size()])));
		// Activation comes after the store, so a create whose store fails never activates the
		// filter.
		if (first) {
			((CIMOMHandle) mHandle).activateFilter(filter, true);
		}
		return ret;
	}

	/**
	 * Deletes the instance; the last subscription of a filter deactivates it. A filter or
	 * destination that a subscription names is not deleted.
	 */
	@Override
	public synchronized void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		CIMInstance ci = mInternalProvider.getInstance(pPath, null);
		// For a filter or destination this finds the subscriptions that name it. A subscription's
		// own path is not a Filter or Handler value, so subscriptions get past this check.
		if (!subscriptions(ci.getObjectPath()).isEmpty()) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "A subscription names " + pPath);
		}
		mInternalProvider.deleteInstance(pPath);
		// The instance read before the delete still gives the filter. The remaining subscriptions
		// are counted after the delete, so an empty list means this was the filter's last.
		if (isSubscription(pPath)) {
			CIMInstance filter = mHandle.getInstance((CIMObjectPath) ci.getPropertyValue("Filter"), null);
			if (subscriptions(filter.getObjectPath()).isEmpty()) {
				((CIMOMHandle) mHandle).activateFilter(filter, false);
			}
		}
	}

	/**
	 * @return the subscriptions that name a filter or destination
	 */
	private List<CIMInstance> subscriptions(CIMObjectPath pNamed) throws WBEMException {
		// Scans every subscription in the namespace and matches by path equality, so a stored
		// Filter or Handler reference must carry the same keys as pNamed to count.
		List<CIMInstance> ret = new ArrayList<CIMInstance>();
		Iterator<CIMInstance> iter = mInternalProvider.enumerateInstances(new CIMObjectPath(null, null, null, pNamed
				.getNamespace(), SUBSCRIPTION, null), null);
		while (iter.hasNext()) {
			CIMInstance ci = iter.next();
			if (pNamed.equals(ci.getPropertyValue("Filter")) || pNamed.equals(ci.getPropertyValue("Handler"))) {
				ret.add(ci);
			}
		}
		return ret;
	}
}
