/*
 * Writes CIM v3 objects as MOF by picking the matching generator inherited from MOFStyleBase for
 * the runtime type. Generators that take a second argument receive null, which writes the element
 * without any comments. The checks run in a fixed order, so an object matching several branches is
 * written by the first one that applies.
 */
package com.ws.cim3.mof;

import javax.cim.CIMDateTime;
import javax.cim3.CIMArgument;
import javax.cim3.CIMClass;
import javax.cim3.CIMClassProperty;
import javax.cim3.CIMDataType;
import javax.cim3.CIMEnumeration;
import javax.cim3.CIMInstance;
import javax.cim3.CIMMethod;
import javax.cim3.CIMParameter;
import javax.cim3.CIMProperty;
import javax.cim3.CIMQualifier;
import javax.cim3.CIMQualifierType;
import javax.cim3.CIMStructure;

/**
 * The MOFStyle class writes the CIM v3 objects of javax.cim3 in MOF: classes,
 * structures, enumerations, properties, methods, parameters, arguments,
 * qualifier types, qualifiers, instances, data types and date-times.
 */
public class MOFStyle extends MOFStyleBase {

	/**
	 * Returns the MOF of a CIM v3 object, written without comments; other
	 * objects give their toString, and <code>null</code> gives "null".
	 * 
	 * @param obj
	 *            a CIM v3 object or value
	 * @return the MOF text
	 */
	@Override
	public String generateMOF(Object obj) {
		if (obj instanceof CIMClass) {
			return generateClassMOF((CIMClass) obj, null);
		} else if (obj instanceof CIMStructure) {
			return generateStructureMOF((CIMStructure) obj, null);
		} else if (obj instanceof CIMEnumeration<?>) {
			return generateEnumerationMOF((CIMEnumeration<?>) obj, null);
		} else if (obj instanceof CIMClassProperty<?>) {
			// CIMClassProperty is tested before CIMProperty, so an object that is both is written
			// in the class-property form with its type and qualifiers.
			return generateClassPropertyMOF((CIMClassProperty<?>) obj, null);
		} else if (obj instanceof CIMProperty<?>) {
			return generatePropertyMOF((CIMProperty<?>) obj, null);
		} else if (obj instanceof CIMMethod<?>) {
			return generateMethodMOF((CIMMethod<?>) obj, null);
		} else if (obj instanceof CIMParameter<?>) {
			return generateParameterMOF((CIMParameter<?>) obj, null);
		} else if (obj instanceof CIMArgument<?>) {
			return generateArgumentMOF((CIMArgument<?>) obj);
		} else if (obj instanceof CIMQualifierType<?>) {
			return generateQualifierTypeMOF((CIMQualifierType<?>) obj, null);
		} else if (obj instanceof CIMQualifier<?>) {
			return generateQualifierMOF((CIMQualifier<?>) obj);
		} else if (obj instanceof CIMInstance) {
			return generateInstanceMOF((CIMInstance) obj);
		} else if (obj instanceof CIMDataType) {
			return generateDataTypeMOF((CIMDataType) obj);
		} else if (obj instanceof CIMDateTime) {
			// CIMDateTime comes from javax.cim, not javax.cim3; it is the only type here from the
			// older package.
			return generateDateTimeMOF((CIMDateTime) obj);
		}
		// A bare value passed in directly is not quoted: generateMOF("a") returns a, unlike the
		// quoted values written inside properties.
		return String.valueOf(obj);
	}
}
