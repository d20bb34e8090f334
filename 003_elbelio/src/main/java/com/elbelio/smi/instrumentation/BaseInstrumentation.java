package com.elbelio.smi.instrumentation;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Base of the provider's instrumentation classes, one instance of each, found by class name.
 */
public abstract class BaseInstrumentation {

	private static final Map<String, BaseInstrumentation> instances = new HashMap<String, BaseInstrumentation>();

	/**
	 * @param pClassName
	 *            the instrumentation class's full name
	 * @return its one instance, made on first use
	 * @throws IllegalArgumentException
	 *             when the class cannot be made
	 */
	public static BaseInstrumentation getInstrumentationInstance(final String pClassName) {
		synchronized (instances) {
			BaseInstrumentation ret = instances.get(pClassName);
			if (null == ret) {
				try {
					final Constructor<?> ctor = Class.forName(pClassName).getDeclaredConstructor();
					ctor.setAccessible(true);
					ret = (BaseInstrumentation) ctor.newInstance();
				} catch (Exception e) {
					throw new IllegalArgumentException("No instrumentation " + pClassName, e);
				}
				instances.put(pClassName, ret);
			}
			return ret;
		}
	}

	/**
	 * @param op
	 *            a path that gives the namespace and host
	 * @param o
	 *            the objects the path names
	 * @return the object path of the instance that the objects make
	 * @throws WBEMException
	 *             when the path cannot be made
	 */
	public abstract CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException;
}
