package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * An association's instrumentation as the far end of a reference enumeration reaches it: the
 * enumerated class hands each of its paths back through {@link ReferenceInfo}, and the association
 * adds the association instance that joins it to the known end.
 */
public interface ReferenceInterface {

	/**
	 * Adds to iter the association instance, or its path, whose two ends refInfo names.
	 *
	 * @param iter
	 *            the results
	 * @param op
	 *            a path that gives the namespace and host of the association
	 * @param refInfo
	 *            both ends, their roles, the property list and whether paths are asked for
	 */
	void AddReference(CustomCloseableIterator<?> iter, CIMObjectPath op, ReferenceInfo refInfo);

	/**
	 * Adds the instances of the association assocName that refer to objectName.
	 *
	 * @throws WBEMException
	 *             the failure, also set on iter
	 */
	void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException;
}
