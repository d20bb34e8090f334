package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * An association's instrumentation: the instances associated with one end, found by enumerating
 * the other end's class with the values that narrow it to the given instance.
 */
public interface AssocInstrumentationInterface {

	/**
	 * Adds the instances associated with objectName through the association assocName.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException;

	/**
	 * @param opRef2
	 *            an instance of the second end
	 * @return the values by name that the first end's instances associated with it have, or null
	 *         for all
	 */
	Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2);

	/**
	 * @param opRef1
	 *            an instance of the first end
	 * @return the values by name that the second end's instances associated with it have, or null
	 *         for all
	 */
	Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1);
}
