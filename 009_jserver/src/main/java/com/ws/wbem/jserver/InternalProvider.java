/*
 * Keeps namespaces, classes, association marks, provider registrations and stored instances in
 * maps keyed by lower-case names or by object path, all guarded by the object's lock. load parses
 * the file line by line and feeds addClass, the provider map and createInstance, so an instance
 * works only after its namespace and class lines. Class queries walk superclass names through
 * getCIMClass, and subclass listing and enumeration build on isSubclass. Instance operations first
 * validate namespace and class with checkClass, then read or change mInstances.
 */
package com.ws.wbem.jserver;

import com.ws.utilities.wbem.ValueHelper;
import com.ws.wbem.CloseableAddableIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The server's object manager repository: its namespaces, classes, provider registrations and the
 * instances of the classes that no provider serves, held in memory. It is filled from the
 * repository file, whose lines are
 * <ul>
 * <li><code>namespace &lt;name&gt;</code></li>
 * <li><code>class &lt;name&gt; [&lt;superclass&gt;]</code>, or <code>association ...</code> for
 * an association class</li>
 * <li><code>provider &lt;namespace&gt; &lt;class&gt; &lt;Java class&gt;</code>: which provider
 * serves a class</li>
 * <li><code>instance &lt;object path&gt;</code>, whose keys become key properties, then one line a
 * property,
 * <code>[key] &lt;name&gt; &lt;type&gt; [&lt;value&gt;]</code> (types as MOF writes them, e.g.
 * uint16, string[], ref; array items split at commas), up to <code>end</code></li>
 * </ul>
 * Lines starting with # are comments. Names of the server's own schema classes (WS_...) are given
 * their configured names as they are read.
 */
public class InternalProvider implements InstanceSource {

	/**
	 * Type names in the file, lower-cased, are matched against each entry's toString, e.g. uint16
	 * or datetime. ref is handled separately.
	 */
	private static final CIMDataType[] SCALARS = { CIMDataType.UINT8_T, CIMDataType.SINT8_T, CIMDataType.UINT16_T,
			CIMDataType.SINT16_T, CIMDataType.UINT32_T, CIMDataType.SINT32_T, CIMDataType.UINT64_T,
			CIMDataType.SINT64_T, CIMDataType.STRING_T, CIMDataType.BOOLEAN_T, CIMDataType.REAL32_T,
			CIMDataType.REAL64_T, CIMDataType.DATETIME_T, CIMDataType.CHAR16_T };

	/**
	 * Held lower-case, which is how checkClass compares them.
	 */
	private final Set<String> mNamespaces = new LinkedHashSet<String>();
	/**
	 * Keyed by lower-case name so that lookups ignore case, while the CIMClass keeps the name's
	 * own case.
	 */
	private final Map<String, CIMClass> mClasses = new LinkedHashMap<String, CIMClass>();
	private final Set<String> mAssociations = new LinkedHashSet<String>();
	/** provider class names by namespace:class, lower case */
	private final Map<String, String> mProviders = new LinkedHashMap<String, String>();
	/** instances by path; paths are equal whatever their host and the case of namespace and class */
	private final Map<CIMObjectPath, CIMInstance> mInstances = new LinkedHashMap<CIMObjectPath, CIMInstance>();

	/**
	 * Reads a repository file.
	 * 
	 * @param pFile
	 *            the file
	 * @exception IOException
	 *                if it can not be read or a line is not understood
	 */
	public synchronized void load(File pFile) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(pFile))) {
			String line;
			int number = 0;
			String instancePath = null;
			List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			while (null != (line = in.readLine())) {
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Split into at most four words, so a provider line's Java class takes the rest of
				// the line. A line too short for its keyword throws
				// ArrayIndexOutOfBoundsException, which is reported like any other error.
				String[] words = line.split("\\s+", 4);
				try {
					// Inside an instance block every line except end is a property, even a line
					// that begins with a keyword.
					if (null != instancePath) {
						if ("end".equals(line)) {
							// The instance starts with the keys of the path built by path() and is
							// then derived with all the listed properties. createInstance requires
							// its namespace and class to be loaded already.
							CIMObjectPath op = path(instancePath, props);
							createInstance(new CIMInstance(op, op.getKeys()).deriveInstance(props.toArray(new CIMProperty<?>[props
									.size()])));
							instancePath = null;
							props.clear();
						} else {
							props.add(property(line));
						}
					} else if ("namespace".equals(words[0])) {
						mNamespaces.add(words[1].toLowerCase());
					} else if ("class".equals(words[0]) || "association".equals(words[0])) {
						addClass(words[1], words.length > 2 ? words[2] : null, "association".equals(words[0]));
					} else if ("provider".equals(words[0])) {
						mProviders.put(providerKey(words[1], JServerSettings.replaceSchemaClassName(words[2])), words[3]);
					} else if ("instance".equals(words[0])) {
						instancePath = line.substring("instance".length()).trim();
					} else {
						throw new IOException("unknown line");
					}
				} catch (RuntimeException | IOException | WBEMException e) {
					// Every failure, including runtime errors from parsing a path or value, is
					// rethrown with the file name, line number and the line itself. Entries read
					// before it stay in the repository.
					throw new IOException(pFile + ":" + number + ": " + e.getMessage() + ": " + line, e);
				}
			}
		}
	}

	/**
	 * Combines the keys in the object path text with the key properties of the block. For example,
	 * 'root/test:WS_X.Id="1"' plus a line 'key Name string a' gives a path with keys Id and Name.
	 * The host is dropped and the class name goes through replaceSchemaClassName.
	 */
	private static CIMObjectPath path(String pPath, List<CIMProperty<?>> pProps) {
		CIMObjectPath op = new CIMObjectPath(pPath);
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>(Arrays.asList(op.getKeys()));
		for (CIMProperty<?> prop : pProps) {
			if (prop.isKey()) {
				keys.add(prop);
			}
		}
		return new CIMObjectPath(null, null, null, op.getNamespace(),
				JServerSettings.replaceSchemaClassName(op.getObjectName()), keys.toArray(new CIMProperty<?>[keys.size()]));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static CIMProperty<?> property(String pLine) {
		boolean key = pLine.startsWith("key ");
		// After an optional key prefix the line is split into at most three words, so 'Caption
		// string two words' keeps the value 'two words' whole.
		String[] words = (key ? pLine.substring(4).trim() : pLine).split("\\s+", 3);
		String typeName = words[1].toLowerCase();
		boolean array = typeName.endsWith("[]");
		if (array) {
			typeName = typeName.substring(0, typeName.length() - 2);
		}
		String text = words.length > 2 ? words[2] : null;
		CIMDataType type = null;
		if ("ref".equals(typeName)) {
			// For a ref, the referenced class comes from the value's object path, or from the
			// first item of an array. With no value, the ref type has no class.
			String refClass = null == text ? null : new CIMObjectPath(array ? text.split(",")[0] : text).getObjectName();
			type = array ? new CIMDataType(refClass, 0) : new CIMDataType(refClass);
		} else {
			for (CIMDataType scalar : SCALARS) {
				if (scalar.toString().equals(typeName)) {
					type = array ? new CIMDataType(scalar.getType(), 0) : scalar;
				}
			}
		}
		if (null == type) {
			throw new IllegalArgumentException("unknown type " + words[1]);
		}
		// Array items are split at commas, dropping the spaces around them, so '1, 2,3' gives
		// three items. ValueHelper converts the strings to the type's values.
		Object value = null == text ? null : ValueHelper.typeConvert(type, array ? text.split("\\s*,\\s*") : text);
		return new CIMProperty(words[0], type, value, key);
	}

	/**
	 * Adds a class.
	 * 
	 * @param pName
	 *            its name
	 * @param pSuperClass
	 *            its superclass, or null
	 * @param pAssociation
	 *            true for an association
	 */
	public synchronized void addClass(String pName, String pSuperClass, boolean pAssociation) {
		// Adding a class again under the same name in any case replaces the earlier entry. An
		// association mark, once set, is never removed.
		String name = JServerSettings.replaceSchemaClassName(pName);
		mClasses.put(name.toLowerCase(), new CIMClass(name, JServerSettings.replaceSchemaClassName(pSuperClass)));
		if (pAssociation) {
			mAssociations.add(name.toLowerCase());
		}
	}

	private static String providerKey(String pNamespace, String pClassName) {
		// Leading slashes are dropped and everything is lower-cased, so ('/root/test', 'WS_X')
		// gives 'root/test:ws_x'. Class names are not renamed here.
		return (trim(pNamespace) + ":" + pClassName).toLowerCase();
	}

	private static String trim(String pNamespace) {
		String ns = null == pNamespace ? "" : pNamespace;
		while (ns.startsWith("/")) {
			ns = ns.substring(1);
		}
		return ns;
	}

	/**
	 * @param pNamespace
	 *            a namespace
	 * @param pClassName
	 *            a class
	 * @return the Java class name of the provider registered for exactly that class, or null
	 */
	public synchronized String getProviderName(String pNamespace, String pClassName) {
		return mProviders.get(providerKey(pNamespace, pClassName));
	}

	/**
	 * @return the provider registrations: Java class names by lower case namespace:class
	 */
	public synchronized Map<String, String> getProviderNames() {
		return new LinkedHashMap<String, String>(mProviders);
	}

	/**
	 * @param pClassName
	 *            a class name in any case
	 * @return the class, or null
	 */
	public synchronized CIMClass getCIMClass(String pClassName) {
		return null == pClassName ? null : mClasses.get(pClassName.toLowerCase());
	}

	/**
	 * @param pClassName
	 *            a class
	 * @param pAncestor
	 *            another class, or null for any
	 * @return true if the class is the other class or derives from it
	 */
	public synchronized boolean isSubclass(String pClassName, String pAncestor) {
		// A null ancestor matches every class. Otherwise the chain from the class upward is
		// compared name by name, ignoring case.
		return null == pAncestor || getClassAndSuperclasses(pClassName).stream().anyMatch(pAncestor::equalsIgnoreCase);
	}

	/**
	 * @param pClassName
	 *            a class, or null
	 * @return the class and its superclasses, nearest first, up to the first that is not known
	 */
	public synchronized List<String> getClassAndSuperclasses(String pClassName) {
		List<String> names = new ArrayList<String>();
		// The given name is always the first entry, even if it is unknown. The walk stops after
		// the first name that has no class, so A with superclass B, where B is not loaded, gives
		// [A, B].
		for (String name = pClassName; null != name; ) {
			names.add(name);
			CIMClass cimClass = getCIMClass(name);
			name = null == cimClass ? null : cimClass.getSuperClassName();
		}
		return names;
	}

	/**
	 * @param pClassName
	 *            a class
	 * @return the class and the classes that derive from it, each before its subclasses
	 */
	public synchronized List<String> getSubclasses(String pClassName) {
		List<String> list = new ArrayList<String>();
		// A null class name selects every class, since isSubclass treats a null ancestor as any.
		for (CIMClass cimClass : mClasses.values()) {
			if (isSubclass(cimClass.getName(), pClassName)) {
				list.add(cimClass.getName());
			}
		}
		// Sorting by chain length puts each class before its subclasses. List.sort is stable, so
		// classes of equal depth keep repository order.
		list.sort((a, b) -> getClassAndSuperclasses(a).size() - getClassAndSuperclasses(b).size());
		return list;
	}

	/**
	 * @param pClassName
	 *            a class
	 * @return true if it is an association class
	 */
	public synchronized boolean isAssociation(String pClassName) {
		return null != pClassName && mAssociations.contains(pClassName.toLowerCase());
	}

	/**
	 * @param pAssociation
	 *            an association class, or null for all
	 * @return the association classes that are it or derive from it
	 */
	public synchronized List<String> getAssociations(String pAssociation) {
		List<String> list = new ArrayList<String>();
		// getSubclasses supplies the depth order, so here too ancestors come before derived
		// associations.
		for (String name : getSubclasses(pAssociation)) {
			if (isAssociation(name)) {
				list.add(name);
			}
		}
		return list;
	}

	/**
	 * Checks that the namespace and class of a path exist.
	 * 
	 * @param pPath
	 *            the path
	 * @param pOperation
	 *            the operation, for the message
	 * @exception WBEMException
	 *                CIM_ERR_INVALID_NAMESPACE or CIM_ERR_INVALID_CLASS
	 */
	public synchronized void checkClass(CIMObjectPath pPath, String pOperation) throws WBEMException {
		// A null path fails as an invalid namespace. Otherwise the namespace is compared without
		// its leading slashes and case against the names read from namespace lines.
		if (null == pPath || !mNamespaces.contains(trim(pPath.getNamespace()).toLowerCase())) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, pOperation + " ("
					+ pPath + "): invalid namespace");
		}
		if (null == getCIMClass(pPath.getObjectName())) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, pOperation + " (" + pPath
					+ "): invalid class");
		}
	}

	private CIMInstance stored(CIMObjectPath pPath, String pOperation) throws WBEMException {
		checkClass(pPath, pOperation);
		// The lookup relies on CIMObjectPath equality, so the caller's path needs the same keys as
		// the stored one.
		CIMInstance ci = mInstances.get(pPath);
		if (null == ci) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, pOperation + " (" + pPath + "): instance not found");
		}
		return ci;
	}

	/** The keys of an instance: those of its path, else its key properties. */
	private static CIMProperty<?>[] keys(CIMInstance pInstance) {
		CIMProperty<?>[] keys = pInstance.getObjectPath().getKeys();
		// An instance built on a bare class path, as the adapter's CreateInstance sends, has no
		// path keys, so its key properties make the stored path.
		return keys.length > 0 ? keys : pInstance.getKeys();
	}

	/**
	 * Stores a new instance; its path is made of its namespace, class and keys.
	 * 
	 * @param pInstance
	 *            the instance
	 * @return its path
	 * @exception WBEMException
	 *                CIM_ERR_ALREADY_EXISTS, or an invalid namespace or class
	 */
	public synchronized CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		if (null == pInstance) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "no instance");
		}
		CIMObjectPath op = pInstance.getObjectPath();
		checkClass(op, "CreateInstance");
		// The stored path has no host and no leading slashes in its namespace, so '/root/test'
		// becomes 'root/test'. The stored copy carries this path.
		CIMObjectPath path = new CIMObjectPath(null, null, null, trim(op.getNamespace()), op.getObjectName(), keys(pInstance));
		if (mInstances.containsKey(path)) {
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "CreateInstance" + " (" + path
					+ "): instance already exists");
		}
		mInstances.put(path, pInstance.deriveInstance(path));
		return path;
	}

	/**
	 * @param pPath
	 *            the instance
	 * @exception WBEMException
	 *                CIM_ERR_NOT_FOUND, or an invalid namespace or class
	 */
	public synchronized void deleteInstance(CIMObjectPath pPath) throws WBEMException {
		stored(pPath, "DeleteInstance");
		mInstances.remove(pPath);
	}

	public synchronized CIMInstance getInstance(CIMObjectPath pPath, String[] pPropertyList) throws WBEMException {
		return stored(pPath, "GetInstance").filterProperties(pPropertyList);
	}

	/**
	 * Changes the named properties of a stored instance, or all it brings when pPropertyList is
	 * null.
	 * 
	 * @param pInstance
	 *            the instance with the new values
	 * @param pPropertyList
	 *            the properties to change, or null
	 * @exception WBEMException
	 *                CIM_ERR_NOT_FOUND, or an invalid namespace or class
	 */
	public synchronized void modifyInstance(CIMInstance pInstance, String[] pPropertyList) throws WBEMException {
		if (null == pInstance) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "no instance");
		}
		CIMObjectPath op = pInstance.getObjectPath();
		CIMObjectPath path = new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), keys(pInstance));
		CIMInstance stored = stored(path, "ModifyInstance");
		// The new values are laid over the stored instance, which keeps the properties the caller
		// did not send, and the result replaces it under the same path.
		mInstances.put(path, stored.deriveInstance(pInstance.filterProperties(pPropertyList).getProperties()));
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList)
			throws WBEMException {
		// No filter is passed, so this form never fails with CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED.
		return enumerateInstances(pPath, pPropertyList, null, null, false);
	}

	/**
	 * @return the instances of the path's class and its subclasses in its namespace
	 * @exception WBEMException
	 *                an invalid namespace or class, or CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED for a
	 *                filter
	 */
	public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath,
			String[] pPropertyList, String pFilterQueryLanguage, String pFilterQuery, boolean pContinueOnError)
			throws WBEMException {
		checkClass(pPath, "EnumerateInstances");
		// Any filter query is refused, whatever its language.
		if (null != pFilterQuery) {
			throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, String
					.valueOf(pFilterQueryLanguage));
		}
		String ns = trim(pPath.getNamespace());
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		// All matches, meaning the class and its subclasses in that namespace, are gathered while
		// the lock is held and returned in one iterator, each filtered to the property list.
		for (Map.Entry<CIMObjectPath, CIMInstance> entry : mInstances.entrySet()) {
			if (entry.getKey().getNamespace().equalsIgnoreCase(ns)
					&& isSubclass(entry.getKey().getObjectName(), pPath.getObjectName())) {
				iter.add(entry.getValue().filterProperties(pPropertyList));
			}
		}
		iter.done();
		return iter;
	}

	/**
	 * @return the classes of the instances associated with the instance or, for a class path,
	 *         with any instance of the class
	 * @see Associations#associators
	 */
	public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath pPath, String pAssociationClass,
			String pResultClass, String pRole, String pResultRole, boolean pIncludeQualifiers) throws WBEMException {
		// This repository fills both roles, so the lookup uses its classes and, through
		// InstanceSource, its stored instances.
		return Associations.classes(this, this, pPath, pAssociationClass, pResultClass, pRole, pResultRole);
	}
}
