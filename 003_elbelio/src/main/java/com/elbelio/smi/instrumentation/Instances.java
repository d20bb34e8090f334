/*
 * Static helpers that the instrumentation classes share. enumerate runs a Results lambda against
 * an iterator and ends the iterator with done(), or on failure with the exception set and the
 * iterator closed. Each result goes through add, which picks a reference, a path or a full
 * instance and calls back into the instrumentation. path builds a path of string keys on the
 * caller's host and namespace, and instance wraps that path's keys with extra properties. get runs
 * a Lookup, typically keyEnd or a parse followed by generateInstance, and maps every outcome to a
 * WBEMException.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * What the instrumentation classes of one data object per instance share: ending an enumeration
 * as BaseInstrumentation's contract asks, adding one result, and an instance of its keys and more
 * properties.
 */
public final class Instances {

	/** The results of an enumeration. */
	public interface Results {
		/**
		 * Adds the results.
		 * 
		 * @throws Exception
		 *             when they can not be made
		 */
		void add() throws Exception;
	}

	/** The search for one instance. */
	public interface Lookup {
		/**
		 * @return the instance, or null when there is none
		 * @throws Exception
		 *             when it can not be made
		 */
		CIMInstance find() throws Exception;
	}

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private Instances() {
	}

	/**
	 * @param op
	 *            the instance's path
	 * @param lookup
	 *            its search; a key that is not a number names no instance
	 * @return the instance
	 * @throws WBEMException
	 *             CIM_ERR_NOT_FOUND when there is none, CIM_ERR_FAILED for a failure that is not a
	 *             WBEMException
	 */
	public static CIMInstance get(CIMObjectPath op, Lookup lookup) throws WBEMException {
		CIMInstance ret;
		try {
			ret = lookup.find();
		} catch (NumberFormatException nfe) {
			// A key part that fails to parse as a number is treated as no match and falls through
			// to CIM_ERR_NOT_FOUND below.
			ret = null;
		} catch (WBEMException we) {
			// Rethrown unchanged so its own status code survives; without this clause the
			// Throwable catch would rewrap it as CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			// Any other throwable, Errors included, becomes CIM_ERR_FAILED with its toString as
			// the description and itself as the cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		if (null == ret) {
			// The message is the requested path.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		return ret;
	}

	/**
	 * @param device
	 *            a managed array
	 * @param op
	 *            an instance's path
	 * @param key
	 *            a key whose value is "storage system name.ID"
	 * @return the ID, or null when the key does not name the array
	 * @throws WBEMException
	 *             when the array's name can not be read
	 */
	public static String keyEnd(RMIObjectMapping device, CIMObjectPath op, String key) throws WBEMException {
		String value = (String) op.getKeyValue(key);
		// The trailing dot stops prefix clashes. On array "S1", "S1.7" gives "7", but "S10.7"
		// gives null. A missing key also gives null.
		String prefix = device.getStorageSystemName() + ".";
		return null != value && value.startsWith(prefix) ? value.substring(prefix.length()) : null;
	}

	/**
	 * Adds the results to iter and ends it with done(), or with the failure set and iter closed.
	 * 
	 * @throws WBEMException
	 *             the failure, CIM_ERR_FAILED for one that is not a WBEMException
	 */
	public static void enumerate(CustomCloseableIterator<?> iter, Results results) throws WBEMException {
		try {
			results.add();
		} catch (Throwable th) {
			WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				// On failure the exception is set, then the iterator closed, then the exception
				// rethrown; done() is never reached on this path.
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// With a null iter, only the return or the exception reports how the enumeration ended.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Adds the instance of o, its path, or, with refInfo, its reference.
	 * 
	 * @throws Exception
	 *             when it can not be made
	 */
	public static void add(CustomCloseableIterator<?> iter, BaseInstrumentation inst, CIMObjectPath op, String[] propertyList,
			boolean isObjectPath, ReferenceInfo refInfo, Object... o) throws Exception {
		// refInfo takes precedence over isObjectPath, and a reference always gets just the path,
		// never a full instance.
		if (null != refInfo) {
			refInfo.addReference(iter, inst.generateObjectPath(op, o));
		} else if (isObjectPath) {
			iter.add(inst.generateObjectPath(op, o));
		} else {
			iter.add(inst.generateInstance(op, propertyList, o));
		}
	}

	/**
	 * @return the instance of path's keys and props, with OperationalStatus OK, of the properties
	 *         in propertyList
	 */
	public static CIMInstance instance(CIMObjectPath path, String[] propertyList, CIMProperty<?>... props) {
		CIMProperty<?>[] keys = path.getKeys();
		// One slot more than keys plus props, for OperationalStatus: 4 keys and 1 property make an
		// array of 6.
		CIMProperty<?>[] all = new CIMProperty<?>[keys.length + props.length + 1];
		System.arraycopy(keys, 0, all, 0, keys.length);
		System.arraycopy(props, 0, all, keys.length, props.length);
		// OperationalStatus is always the single value OK, whatever the object's state.
		all[all.length - 1] = new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue()) }, false);
		// propertyList is applied only after all properties are built.
		return new CIMInstance(path, all).filterProperties(propertyList);
	}

	/**
	 * @param op
	 *            a path that gives the namespace and host
	 * @param className
	 *            the class
	 * @param keys
	 *            the names and values of its string keys, one after the other
	 * @return the path of the class's instance with those keys
	 */
	public static CIMObjectPath path(CIMObjectPath op, String className, String... keys) {
		// keys alternates name and value, so 8 strings make 4 key properties; with an odd count,
		// integer division leaves the last name out.
		CIMProperty<?>[] props = new CIMProperty<?>[keys.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new CIMProperty<String>(keys[2 * i], CIMDataType.STRING_T, keys[2 * i + 1], true);
		}
		// Scheme, host, port, namespace and XML schema name come from op; only the class and the
		// keys are new.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), className, props, op
				.getXmlSchemaName());
	}
}
