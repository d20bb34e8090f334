/*
 * Answers associator, reference and associator-class queries. For each association class the
 * schema lists, it enumerates every instance from the InstanceSource and matches that instance's
 * reference properties against the source path. associators does the work, and classes reduces its
 * results to distinct classes. Both collect into LinkedHashMaps, so duplicates collapse and the
 * order found is kept.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Walks the association instances that refer to an object, for associator and reference
 * operations.
 */
final class Associations {

	private Associations() {
	}

	/**
	 * @param pSchema
	 *            the classes
	 * @param pSource
	 *            where the association and associated instances are read
	 * @param pPath
	 *            the source instance, or a class path for every instance of the class
	 * @param pAssociationClass
	 *            the association class, or null for any
	 * @param pResultClass
	 *            the class of the results, or null for any
	 * @param pRole
	 *            the property by which the association refers to the source, or null for any
	 * @param pResultRole
	 *            the property by which it refers to the result, or null for any
	 * @param pPropertyList
	 *            the properties of the results, or null for all
	 * @param pReferences
	 *            true for the association instances, false for the instances they associate
	 * @return the results, each once
	 * @exception WBEMException
	 *                if an association can not be enumerated
	 */
	static Collection<CIMInstance> associators(InternalProvider pSchema, InstanceSource pSource, CIMObjectPath pPath,
			String pAssociationClass, String pResultClass, String pRole, String pResultRole, String[] pPropertyList,
			boolean pReferences) throws WBEMException {
		// Keyed by path, so an instance reached through two associations or two roles is returned
		// once.
		Map<CIMObjectPath, CIMInstance> results = new LinkedHashMap<CIMObjectPath, CIMInstance>();
		String ns = pPath.getNamespace();
		for (String assoc : pSchema.getAssociations(pAssociationClass)) {
			// an enumeration of a class holds its subclasses' instances
			String superClass = pSchema.getCIMClass(assoc).getSuperClassName();
			// E.g. for association A with subclass B: with no class asked, B is skipped because
			// enumerating A already yields B's instances; asked for B, only B itself is
			// enumerated.
			if (null == pAssociationClass ? pSchema.isAssociation(superClass) : !assoc.equalsIgnoreCase(pAssociationClass)) {
				continue;
			}
			// Only the namespace and class go into the path; a null property list reads every
			// property, which the reference checks need.
			CloseableIterator<CIMInstance> iter = pSource.enumerateInstances(new CIMObjectPath(null, null, null, ns,
					assoc, null), null);
			while (iter.hasNext()) {
				CIMInstance assocInst = iter.next();
				for (CIMProperty<?> prop : assocInst.getProperties()) {
					// A property is the source end only if it holds a path that refersTo accepts
					// and, when a role is given, bears that name in any case.
					if (!(prop.getValue() instanceof CIMObjectPath) || !refersTo(pSchema, (CIMObjectPath) prop.getValue(), pPath)
							|| (null != pRole && !pRole.equalsIgnoreCase(prop.getName()))) {
						continue;
					}
					if (pReferences) {
						results.put(assocInst.getObjectPath(), assocInst.filterProperties(pPropertyList));
						// One matching reference is enough to report the association, so the
						// remaining properties are not scanned.
						break;
					}
					for (CIMProperty<?> other : assocInst.getProperties()) {
						// Every other reference property is a candidate far end; the identity test
						// excludes the one just matched.
						if (other == prop || !(other.getValue() instanceof CIMObjectPath)
								|| (null != pResultRole && !pResultRole.equalsIgnoreCase(other.getName()))) {
							continue;
						}
						CIMObjectPath target = (CIMObjectPath) other.getValue();
						if (!pSchema.isSubclass(target.getObjectName(), pResultClass)) {
							continue;
						}
						// A reference with no namespace takes the source's; scheme, host and port
						// are dropped, so the map key and the lookup use the plain model path.
						target = new CIMObjectPath(null, null, null, null == target.getNamespace() ? ns : target
								.getNamespace(), target.getObjectName(), target.getKeys());
						try {
							results.put(target, pSource.getInstance(target, pPropertyList));
						} catch (WBEMException e) {
							// A reference to an instance that no longer exists is skipped; any
							// other failure ends the whole query.
							if (WBEMException.CIM_ERR_NOT_FOUND != e.getID()) {
								throw e;
							}
						}
					}
				}
			}
		}
		return results.values();
	}

	private static boolean refersTo(InternalProvider pSchema, CIMObjectPath pReference, CIMObjectPath pPath) {
		// A key-less path stands for a whole class, so any reference to that class or a subclass
		// matches; otherwise equalsModelPath compares class name and keys only.
		if (pPath.getKeys().length == 0) {
			return pSchema.isSubclass(pReference.getObjectName(), pPath.getObjectName());
		}
		return pReference.equalsModelPath(pPath);
	}

	/**
	 * @return the classes of the associated instances, each once
	 * @see #associators
	 */
	static CloseableIterator<CIMClass> classes(InternalProvider pSchema, InstanceSource pSource, CIMObjectPath pPath,
			String pAssociationClass, String pResultClass, String pRole, String pResultRole) throws WBEMException {
		Map<String, CIMClass> classes = new LinkedHashMap<String, CIMClass>();
		for (CIMInstance ci : associators(pSchema, pSource, pPath, pAssociationClass, pResultClass, pRole, pResultRole,
				null, false)) {
			String name = ci.getObjectPath().getObjectName();
			CIMClass cimClass = pSchema.getCIMClass(name);
			// Lowercased keys make names that differ only in case collapse; a class the schema
			// lacks still appears, as a bare class with that name.
			classes.put(name.toLowerCase(), null == cimClass ? new CIMClass(name, null) : cimClass);
		}
		List<CIMClass> list = new ArrayList<CIMClass>(classes.values());
		return new CloseableAddableIterator<CIMClass>(list);
	}
}
