/*
 * Serves instances of the WS_WindowsDomain class (after schema name replacement) by delegating to
 * an internal provider. It also keeps an in-memory list of every such instance in the interop
 * namespace. The list is filled in initialize and rebuilt after each create and delete, so
 * initialize must run before the other methods. Instances returned by getInstance, and by the
 * streaming path of enumerateInstances, first pass through cleanInstance with the request path.
 */
package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class WindowsDomainProvider extends BaseInstanceProvider {

	private ArrayList<CIMInstance> windowsDomains;
	
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		
		CIMObjectPath op = mInternalProvider.createInstance(ci);
		refreshWindowsDomainList();
		return op;
	}
	
	public void deleteInstance(CIMObjectPath op) throws WBEMException  {
		// A null path, or a path whose key count is not exactly one, is reported as not found
		// before the internal provider is touched, so the cached list stays as it was.
		if (op == null || op.getKeys()==null || op.getKeys().length != 1){
			throw WBEMOperationErrors.getInstanceNotFoundException(op, WBEMOperation.DELETEINSTANCE, null);
		}
		mInternalProvider.deleteInstance(op);
		refreshWindowsDomainList();
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {

		if(null == propertyList)
			new CloseableAddableIterator<CIMInstance>(windowsDomains);
		
		CloseableAddableIterator<CIMInstance> l = new CloseableAddableIterator<CIMInstance>();
		Iterator<CIMInstance> i = mInternalProvider.enumerateInstances(op, propertyList, filterQueryLanguage, 
				filterQuery, continueOnError);
		while (i.hasNext()) {
			// Each instance from the internal provider is cleaned against the requested path
			// before it is added, and done() is called only after the whole result has been
			// copied.
			l.add(cleanInstance(op, i.next()));
		}
		l.done();
		return l;
	}
	
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		return cleanInstance(op, mInternalProvider.getInstance(op, propertyList));
	}

	public void initialize(ProviderHandle cimom) throws WBEMException {
		super.initialize(cimom);
		
		mClassName = JServerSettings.replaceSchemaClassName("WS_WindowsDomain");
		windowsDomains = new ArrayList<CIMInstance>();
		refreshWindowsDomainList();
	}
	
	private void refreshWindowsDomainList() {
		try {
			// Clearing comes first, so if the enumerate call or iteration fails partway, the catch
			// below swaps in a new empty list and callers see no domains rather than a partial
			// set.
			windowsDomains.clear();
			CloseableIterator<CIMInstance> iter = mInternalProvider.enumerateInstances(
					new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), mClassName, null),
					null, null, null, false);
			while (iter.hasNext())
				windowsDomains.add(iter.next());
		} catch (Exception e) {
			windowsDomains = new ArrayList<CIMInstance>();
		}
	}
}
