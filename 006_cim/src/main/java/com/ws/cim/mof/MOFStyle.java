/*
 * Renders javax.cim objects as MOF text by choosing a generator from the runtime type in
 * generateMOF. The generators call generateMOF again for nested values, so property values,
 * argument values and array elements are written recursively by the same rules. Strings, object
 * paths and date-times are quoted and escaped, characters are single-quoted, and every other value
 * is written through its toString. The class has no mutable fields, only character constants.
 */
package com.ws.cim.mof;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import com.ws.cim.CIMMapping;

/**
 * The MOFStyle class writes the CIM objects of javax.cim in MOF: instances,
 * properties, arguments, classes, data types and values.
 */
public class MOFStyle implements CIMMapping {

	private static final char OPENBRACE = '{';
	private static final char CLOSEBRACE = '}';
	private static final char NEWLINE = '\n';
	private static final char SEMICOLON = ';';
	private static final char SINGLEQUOTE = '\'';
	private static final char QUOTE = '\"';
	private static final char SPACE = ' ';
	private static final char COLON = ':';
	private static final char DELIMITER = ',';
	private static final String INDENT = "   ";

	/**
	 * Returns the MOF of a CIM object; other objects give their toString, and
	 * <code>null</code> gives "null".
	 * 
	 * @param obj
	 *            a CIMInstance, CIMProperty, CIMArgument, CIMClass,
	 *            CIMDataType or value
	 * @return the MOF text
	 */
	public String generateMOF(Object obj) {
		// The CIM types are tested first and the quoted scalar types after them. Anything left
		// over goes to String.valueOf, so null gives "null", Integer 5 gives "5" and Boolean true
		// gives "true".
		if (obj instanceof CIMInstance) {
			return generateInstanceMOF((CIMInstance) obj);
		} else if (obj instanceof CIMProperty<?>) {
			return generatePropertyMOF((CIMProperty<?>) obj);
		} else if (obj instanceof CIMArgument<?>) {
			return generateArgumentMOF((CIMArgument<?>) obj);
		} else if (obj instanceof CIMClass) {
			return generateClassMOF((CIMClass) obj);
		} else if (obj instanceof Object[]) {
			return generateArrayMOF((Object[]) obj);
		} else if (obj instanceof String || obj instanceof CIMObjectPath
				|| obj instanceof CIMDateTime) {
			// Object paths and date-times are written as quoted strings of their toString text,
			// escaped like any other string.
			return QUOTE + escape(obj.toString()) + QUOTE;
		} else if (obj instanceof Character) {
			return SINGLEQUOTE + escape(obj.toString()) + SINGLEQUOTE;
		}
		return String.valueOf(obj);
	}

	/**
	 * Escapes a string value so that it can stand between quotes in MOF.
	 * 
	 * @param str
	 *            the value
	 * @return the escaped value
	 */
	protected static String escape(String str) {
		// The input length is only the starting capacity; each escape adds characters beyond it.
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\\'");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				// Other control characters and anything past '~' become \x followed by four hex
				// digits. For example, é (0xe9) gives \x00e9 and a tab never reaches here because
				// it has its own case.
				if (ch < 0x20 || ch > 0x7e) {
					sb.append(String.format("\\x%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns an instance, e.g.
	 * <code>instance of CIM_System {\n   Name = "sys";\n};</code>
	 */
	protected String generateInstanceMOF(CIMInstance ci) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("instance").append(SPACE).append("of").append(SPACE)
				.append(ci.getClassName()).append(SPACE).append(OPENBRACE)
				.append(NEWLINE);
		// Each property text ends in a newline, so the closing brace always starts its own line;
		// an instance with no properties gives "instance of X {\n};".
		for (CIMProperty<?> property : ci.getProperties()) {
			buffer.append(generatePropertyMOF(property));
		}
		buffer.append(CLOSEBRACE).append(SEMICOLON);
		return buffer.toString();
	}

	/**
	 * Returns a property value assignment, e.g. <code>   Name = "sys";\n</code>
	 */
	protected String generatePropertyMOF(CIMProperty<?> cp) {
		StringBuilder buffer = new StringBuilder();
		// The value goes through generateMOF, so a null value is written as "Name = null;" and an
		// array as "Name = {1, 2};".
		buffer.append(INDENT).append(cp.getName()).append(" = ")
				.append(generateMOF(cp.getValue())).append(SEMICOLON)
				.append(NEWLINE);
		return buffer.toString();
	}

	/**
	 * Returns an argument as its type, name and value, e.g.
	 * <code>uint16 Size = 3</code>
	 */
	protected String generateArgumentMOF(CIMArgument<?> argument) {
		StringBuilder buffer = new StringBuilder();
		// With no data type only the name and value are written, e.g. "Size = 3".
		if (argument.getDataType() != null) {
			buffer.append(generateDataTypeMOF(argument.getDataType())).append(
					SPACE);
		}
		buffer.append(argument.getName()).append(" = ")
				.append(generateMOF(argument.getValue()));
		return buffer.toString();
	}

	/**
	 * Returns a class declaration, e.g.
	 * <code>class CIM_System : CIM_System {\n};</code>
	 */
	protected String generateClassMOF(CIMClass cc) {
		StringBuilder buffer = new StringBuilder("class ");
		buffer.append(cc.getName());
		// The superclass clause is added only when there is a superclass. The body is always
		// empty: properties and methods of the class are not written.
		if (cc.getSuperClassName() != null) {
			buffer.append(SPACE).append(COLON).append(SPACE)
					.append(cc.getSuperClassName());
		}
		buffer.append(SPACE).append(OPENBRACE).append(NEWLINE)
				.append(CLOSEBRACE).append(SEMICOLON);
		return buffer.toString();
	}

	/**
	 * Returns a data type as MOF declares it, e.g. <code>uint16</code> or
	 * <code>CIM_System REF</code>; the array brackets follow the name in MOF,
	 * so they are left out here.
	 */
	protected String generateDataTypeMOF(CIMDataType cdt) {
		// The text is cut at the first '[', so if toString gives "uint16[]" the result is
		// "uint16"; text without a bracket is returned whole.
		String type = cdt.toString();
		int bracket = type.indexOf('[');
		return bracket < 0 ? type : type.substring(0, bracket);
	}

	/**
	 * Returns an array value, e.g. <code>{1, 2}</code>
	 */
	protected String generateArrayMOF(Object[] objArray) {
		// The delimiter goes before every element but the first, so {1, 2} gets one ", " and an
		// empty array gives "{}".
		StringBuilder buffer = new StringBuilder().append(OPENBRACE);
		for (int i = 0; i < objArray.length; i++) {
			if (i > 0) {
				buffer.append(DELIMITER).append(SPACE);
			}
			buffer.append(generateMOF(objArray[i]));
		}
		return buffer.append(CLOSEBRACE).toString();
	}
}
