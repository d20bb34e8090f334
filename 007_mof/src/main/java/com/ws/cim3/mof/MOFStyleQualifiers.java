/*
 * Fixes the order in which qualifiers are written, independent of the order they were given in,
 * using the qualifiers' own comparison.
 */
package com.ws.cim3.mof;

import java.util.Arrays;
import java.util.Comparator;

import javax.cim3.CIMQualifier;

/**
 * The order in which MOF lists the qualifiers of an element.
 */
final class MOFStyleQualifiers {

	private MOFStyleQualifiers() {
	}

	/**
	 * Sorts qualifiers by name, ignoring case; empty slots go last.
	 * 
	 * @param pQualifiers
	 *            the qualifiers, left as they are
	 * @return the sorted qualifiers
	 */
	static CIMQualifier<?>[] sortQualifiers(final CIMQualifier<?>[] pQualifiers) {
		// The sort works on a copy, so the caller's array keeps its original order.
		final CIMQualifier<?>[] sorted = pQualifiers.clone();
		// Uses CIMQualifier's compareTo; null entries move behind all qualifiers instead of
		// failing the comparison.
		Arrays.sort(sorted, Comparator.nullsLast(Comparator.naturalOrder()));
		return sorted;
	}
}
