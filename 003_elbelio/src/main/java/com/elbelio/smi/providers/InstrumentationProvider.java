/*
 * Routes every operation on a class to an instrumentation object chosen by the class name.
 * instrumentation strips a "HITACHI_" prefix, ignoring case, appends "Instrumentation", and tries
 * each package in PACKAGES in order, taking the first class that loads. Reads, modifications,
 * method calls and indication filters pass the licence gate first. Association and reference
 * enumerations go to the instrumentation of the association class without that gate.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * The provider of the storage provider's classes that have an instrumentation class: a request
 * for HITACHI_X goes to the instrumentation XInstrumentation of com.elbelio.smi.instrumentation,
 * or of its iSCSI package.
 */
public class InstrumentationProvider extends BaseAssociatorProvider {

	private static final String CLASS_PREFIX = "HITACHI_";
	private static final String[] PACKAGES = { "com.elbelio.smi.instrumentation.",
			"com.elbelio.smi.instrumentation.iSCSI." };

	/**
	 * @param op
	 *            a path of the class
	 * @return the class's instrumentation
	 * @throws WBEMException
	 *             CIM_ERR_NOT_SUPPORTED when the class has none, CIM_ERR_FAILED when it can not be
	 *             made
	 */
	private static BaseInstrumentation instrumentation(CIMObjectPath op) throws WBEMException {
		String className = op.getObjectName();
		// Case is ignored for the prefix only: "HITACHI_StorageVolume" leads to
		// com.elbelio.smi.instrumentation.StorageVolumeInstrumentation and then to the same name
		// in the iSCSI package. A name without the prefix goes straight to CIM_ERR_NOT_SUPPORTED.
		if (className.regionMatches(true, 0, CLASS_PREFIX, 0, CLASS_PREFIX.length())) {
			for (String pkg : PACKAGES) {
				String name = pkg + className.substring(CLASS_PREFIX.length()) + "Instrumentation";
				try {
					// Class.forName only probes whether the class exists; a missing class moves on
					// to the next package. If no package has it, the loop falls through to
					// CIM_ERR_NOT_SUPPORTED.
					Class.forName(name);
				} catch (ClassNotFoundException e) {
					continue;
				}
				try {
					// The first package holding the class wins, so a class of the same name in the
					// iSCSI package is never reached.
					return BaseInstrumentation.getInstrumentationInstance(name);
				} catch (IllegalArgumentException e) {
					// The new exception keeps the IllegalArgumentException's message and its
					// cause, but not the exception itself.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage(), null, e.getCause());
				}
			}
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "No instrumentation for " + className);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		authorizeGet();
		// The licence is checked before the lookup, so an unlicensed request is refused even for a
		// class that has no instrumentation.
		instrumentation(op).enumerate(iter, op, propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath, null, null);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// The instrumentation is chosen by assocName, the association class, not by the class of
		// objectName.
		instrumentation(assocName).assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole,
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		instrumentation(assocName).refEnumerate(iter, assocName, objectName, role, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		authorizeGet();
		return instrumentation(op).getInstance(op, propertyList);
	}

	@Override
	public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {
		authorizeGet();
		// The class comes from the modified instance's own path.
		instrumentation(modifiedInst.getObjectPath()).modifyInstance(modifiedInst, propertyList);
	}

	/**
	 * @return the method's numeric return value
	 */
	@Override
	public UnsignedInteger32 invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws WBEMException {
		authorizeGet();
		Object ret = instrumentation(op).invokeMethod(op, methodName, inArgs, outArgs);
		// The instrumentation's result must be a Number; its long value is wrapped, so 4096 stays
		// 4096, and the UnsignedInteger32 constructor rejects a value outside 0 to 4294967295.
		// Null passes through as null.
		return null == ret ? null : new UnsignedInteger32(((Number) ret).longValue());
	}

	/**
	 * Hands an indication filter of the class to its instrumentation, while the licence holds.
	 */
	@Override
	public void activateFilter(CIMObjectPath pClassPath, String pQuery, boolean pActivate) throws WBEMException {
		authorizeGet();
		// The class path selects the instrumentation, which receives the query and whether the
		// filter is being activated or deactivated.
		instrumentation(pClassPath).processIndicationFilter(pQuery, pActivate);
	}
}
