/*
 * Pulls at most two class names out of a filter query with regular expressions and uses them to
 * decide whether an indication matches. For 'SELECT * FROM CIM_InstCreation WHERE SourceInstance
 * ISA WS_Disk' the indication class is CIM_InstCreation and the source class is WS_Disk, which
 * getProducingClass prefers.
 */
package com.ws.wbem.jserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;

/**
 * The query of an indication filter (CIM_IndicationFilter.Query) as far as the server reads it:
 * the indication class after FROM and, for life-cycle indications, the class after
 * "SourceInstance ISA". Other conditions are left to the providers that produce the indications.
 */
public class FilterQuery {

	/**
	 * Both patterns ignore case and take only the first word after the keyword, so a name is cut
	 * at the first non-word character.
	 */
	private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+(\\w+)");
	private static final Pattern ISA = Pattern.compile("(?i)\\bSourceInstance\\s+ISA\\s+(\\w+)");

	private final String mIndicationClass;
	private final String mSourceClass;

	/**
	 * @param pQuery
	 *            the filter's query
	 */
	public FilterQuery(String pQuery) {
		Matcher from = FROM.matcher(null == pQuery ? "" : pQuery);
		Matcher isa = ISA.matcher(null == pQuery ? "" : pQuery);
		mIndicationClass = from.find() ? from.group(1) : null;
		mSourceClass = isa.find() ? isa.group(1) : null;
	}

	/**
	 * @return the class whose providers produce the indications: the class of the source
	 *         instances, else the indication class; null for a query without FROM
	 */
	public String getProducingClass() {
		return null != mSourceClass ? mSourceClass : mIndicationClass;
	}

	/**
	 * @param pRepository
	 *            the repository that knows the classes
	 * @param pIndication
	 *            an indication
	 * @return true if the indication is of the query's class, and its source instance, if the
	 *         query names one, of the query's source class
	 */
	public boolean selects(InternalProvider pRepository, CIMInstance pIndication) {
		// A query without a FROM class selects nothing. Class tests go through the repository, so
		// subclasses of the named classes match too.
		if (null == mIndicationClass || !pRepository.isSubclass(pIndication.getClassName(), mIndicationClass)) {
			return false;
		}
		if (null == mSourceClass) {
			return true;
		}
		Object source = pIndication.getPropertyValue("SourceInstance");
		return source instanceof CIMInstance && pRepository.isSubclass(((CIMInstance) source).getClassName(), mSourceClass);
	}
}
