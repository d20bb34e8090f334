/*
 * Two lookups that association resolution needs: listing a class's instances and fetching one
 * instance by path. InternalProvider serves both from its stored instances.
 */
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Where associations are looked up: the repository alone, or the whole server.
 */
interface InstanceSource {

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException;

	CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException;
}
