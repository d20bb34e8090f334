package com.ws.cim3.mof;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.cim.CIMDateTime;
import javax.cim3.CIMArgument;
import javax.cim3.CIMClass;
import javax.cim3.CIMClassProperty;
import javax.cim3.CIMDataType;
import javax.cim3.CIMEnumeration;
import javax.cim3.CIMEnumerationEntry;
import javax.cim3.CIMInstance;
import javax.cim3.CIMMethod;
import javax.cim3.CIMObjectPath;
import javax.cim3.CIMParameter;
import javax.cim3.CIMPolicyKind;
import javax.cim3.CIMProperty;
import javax.cim3.CIMQualifier;
import javax.cim3.CIMQualifierType;
import javax.cim3.CIMScope;
import javax.cim3.CIMStructure;

/**
 * The MOFStyleBase abstract class will hold the program logical for generating
 * the various mof features.
 * 
 */
abstract class MOFStyleBase {

	protected static final char OPENBRACE = '{';
	protected static final char CLOSEBRACE = '}';
	protected static final char NEWLINE = '\n';
	protected static final char SEMICOLON = ';';
	protected static final char SINGLEQUOTE = '\'';
	protected static final char QUOTE = '\"';
	protected static final char SPACE = ' ';
	protected static final char COLON = ':';
	protected static final char DELIMITER = ',';
	protected static final String INDENT = "   ";

	/**
	 * Tool for escaping the data in the MOF to make it syntactically valid.
	 * 
	 * @param str
	 *            a value with or without escaped characters
	 * @return The escaped string.
	 */
	protected static String escape(String str) throws IllegalArgumentException {
		int size = str.length();
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			char ch;
			switch (ch = str.charAt(i)) {
			// NUL characters are dropped rather than escaped.
			case 0x00:
				// do not copy character!
				break;
			case 0x08:
				sb.append("\\b");
				break;
			case 0x09:
				sb.append("\\t");
				break;
			case 0x0a:
				sb.append("\\n");
				break;
			case 0x0c:
				sb.append("\\f");
				break;
			case 0x0d:
				sb.append("\\r");
				break;
			case 0x22:
				sb.append("\\\"");
				break;
			case 0x27:
				sb.append("\\\'");
				break;
			case 0x5c:
				sb.append("\\\\");
				break;
			default:
				// The switch has already taken every case above, so this path handles only the
				// remaining control characters and anything outside printable ASCII.
				if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
					// escape using \xNNNN form
					String s = Integer.toString((int) ch, 16);
					// Java chars are 16-bit, so the hex form has one to four digits and is
					// left-padded to four. For example, 0xe9 gives "e9", which is written as
					// \x00e9.
					sb.append("\\x"
							+ ("0000".substring(s.length())).toString()
							+ s);
				} else {
					// just copy the character
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a CIMArgument name-value pair.
	 * 
	 * @param argument
	 *            A CIMArgument object to be formatted
	 * @return the formatted CIMArgument string object
	 */
	protected String generateArgumentMOF(CIMArgument<?> argument) {
		StringBuilder buffer = new StringBuilder(argument.getName());
		buffer.append(NEWLINE);
		buffer.append(OPENBRACE);
		buffer.append(NEWLINE);
		buffer.append(NEWLINE);

		Object value = argument.getValue();
		if (value != null) {
			// Array values are wrapped in braces here because generateValueMOF writes only the
			// comma-separated elements.
			if (argument.getDataType().isArray()) {
				buffer.append(OPENBRACE);
			}
			buffer.append(generateValueMOF(value, argument.getDataType()));
			if (argument.getDataType().isArray()) {
				buffer.append(CLOSEBRACE);
			}
		}
		buffer.append(NEWLINE);
		buffer.append(CLOSEBRACE);
		return buffer.toString();
	}

	protected String generateArrayMOFString(final Object[] objArray,
			final String indent, boolean bracketed, boolean delimited,
			boolean lf) {

		StringBuilder retString = new StringBuilder();

		// A null or empty array yields "", even when bracketed is set.
		if (null != objArray && 0 < objArray.length) {

			if (bracketed) {
				retString.append(indent).append('[');
			}

			for (int i = 0; i < objArray.length; i++) {
				// The separator order puts the delimiter before the line break, giving ", " then a
				// newline and the indent.
				if (i > 0) {
					if (delimited) {
						retString.append(DELIMITER).append(SPACE);
					}
					if (lf) {
						retString.append(NEWLINE).append(indent);
					}
				}

				Object obj = objArray[i];
				// As defined by the MOF Spec Strings and ObjectReferences must
				// be quoted
				// All other values, such as numbers, booleans do not use quotes
				if (obj instanceof String || obj instanceof CIMObjectPath) {
					retString.append(QUOTE).append(escape(obj.toString()))
							.append(QUOTE);
				} else if (obj instanceof Character) {
					retString.append(SINGLEQUOTE).append(escape(obj.toString()))
							.append(SINGLEQUOTE);
				} else {
					retString.append(generateMOF(obj));
				}
			}
			if (bracketed) {
				retString.append("]");
				// A trailing newline follows the closing bracket only when lf is also set.
				if (lf) {
					retString.append(NEWLINE);
				}
			}
		}
		return retString.toString();
	}

	/**
	 * Returns a CIMClass object.
	 * 
	 * @param cc
	 *            A CIMClass object to be formatted
	 * @return the formatted CIMClass string object
	 */
	protected String generateClassMOF(CIMClass cc, MOFCommentsClass comments) {
		StringBuilder buffer = new StringBuilder();

		if (null != comments && null != comments.getPreComment()) {
			buffer.append(comments.getPreComment());
		}

		buffer.append(formatQualifiers(cc.getQualifiers(), INDENT, comments));

		// a class is either an association or a class
		if (cc.isAssociation()) {
			buffer.append("association");
		} else {
			buffer.append("class");
		}

		buffer.append(SPACE).append(cc.getName()).append(SPACE);

		if (cc.getSuperClassName() != null
				&& cc.getSuperClassName().length() > 0) {
			buffer.append(COLON).append(SPACE).append(cc.getSuperClassName())
					.append(SPACE);
		}

		buffer.append(OPENBRACE);
		buffer.append(NEWLINE);
		buffer.append(NEWLINE);

		// Structures are generated first
		CIMStructure[] structs = cc.getStructures();
		for (CIMStructure m : structs) {
			buffer.append(generateStructureMOF(m,
					(null == comments) ? null : comments));
			buffer.append(NEWLINE);
		}

		// Then the enumerations
		CIMEnumeration<?>[] enums = cc.getEnumerations();
		for (CIMEnumeration<?> m : enums) {
			buffer.append(generateEnumerationMOF(m,
					(null == comments) ? null : comments.getMethodComments(m
							.getName())));
			buffer.append(NEWLINE);
		}

		// Then process the properties
		CIMClassProperty<?>[] properties = cc.getProperties();
		for (CIMClassProperty<?> p : properties) {
			buffer.append(generateClassPropertyMOF(
					p,
					(null == comments) ? null : comments.getMethodComments(p
							.getName())));
			buffer.append(NEWLINE);
		}

		// And finally process the methods.
		CIMMethod<?>[] methods = cc.getMethods();
		for (CIMMethod<?> m : methods) {
			buffer.append(generateMethodMOF(m,
					(null == comments) ? null : comments.getMethodComments(m
							.getName())));
			buffer.append(NEWLINE);
		}
		buffer.append(CLOSEBRACE + ";");
		return buffer.toString();
	}

	/**
	 * Returns a CIMStructure object.
	 * 
	 * @param cc
	 *            A CIMStructure object to be formatted
	 * @return the formatted CIMStructure string object
	 */
	protected String generateStructureMOF(CIMStructure cc,
			MOFCommentsClass comments) {
		StringBuilder buffer = new StringBuilder();
		if (null != comments && null != comments.getPreComment()) {
			buffer.append(comments.getPreComment());
		}
		buffer.append(formatQualifiers(cc.getQualifiers(), INDENT, comments));
		buffer.append("structure").append(SPACE).append(cc.getName())
				.append(SPACE);
		if (cc.getSuperClassName() != null
				&& cc.getSuperClassName().length() > 0) {
			buffer.append(COLON).append(SPACE).append(cc.getSuperClassName())
					.append(SPACE);
		}

		buffer.append(OPENBRACE);
		buffer.append(NEWLINE);
		buffer.append(NEWLINE);

		// Nested structures are generated first
		CIMStructure[] structs = cc.getStructures();
		for (CIMStructure m : structs) {
			buffer.append(generateStructureMOF(m,
					(null == comments) ? null : comments));
			buffer.append(NEWLINE);
		}

		// Then the enumerations
		CIMEnumeration<?>[] enums = cc.getEnumerations();
		for (CIMEnumeration<?> m : enums) {
			buffer.append(generateEnumerationMOF(m,
					(null == comments) ? null : comments.getMethodComments(m
							.getName())));
			buffer.append(NEWLINE);
		}

		// And finally process the properties
		CIMClassProperty<?>[] properties = cc.getProperties();
		for (CIMClassProperty<?> p : properties) {
			buffer.append(generateClassPropertyMOF(
					p,
					(null == comments) ? null : comments.getMethodComments(p
							.getName())));
			buffer.append(NEWLINE);
		}

		buffer.append(CLOSEBRACE + ";");
		return buffer.toString();
	}

	/**
	 * Returns a CIMClassProperty object.
	 * 
	 * @param cp
	 *            A CIMClassProperty object to be formatted
	 * @return the formatted CIMClassProperty string object
	 */
	protected String generateClassPropertyMOF(CIMClassProperty<?> cp,
			MOFComments comments) {
		String name = cp.getName();
		// A property with no name yields "". No semicolon or newline is emitted, so it vanishes
		// from the output.
		if (name == null || name.length() == 0) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		CIMDataType cdt = cp.getDataType();
		buffer.append(formatQualifiers(cp.getQualifiers(), INDENT + INDENT,
				comments));
		buffer.append(INDENT).append(generateDataTypeMOF(cdt)).append(SPACE)
				.append(name);
		if (cdt != null && cdt.isArray()) {
			buffer.append("[]");
		}
		if (cp.getValue() != null) {
			// Do _NOT_ handle REF data types here.
			if (cp.getDataType().getType() != 14) {
				// NOTE, Have the generate method handle quoting all values
				// Even though is is not the best place to do this
				// Strings, CIMObjectPaths, etc are generated by the same
				// method as their quotes require different processing
				if (cp.getDataType().isArray()) {
					Object value = cp.getValue();
					// The value must be an Object[]; a primitive array would throw
					// ClassCastException here. An empty array writes no initializer at all.
					Object[] valArray = (Object[]) value;
					if (valArray.length > 0) {
						buffer.append(" = ");
						buffer.append(OPENBRACE);
						buffer.append(generateValueMOF(value, cp.getDataType()));
						buffer.append(CLOSEBRACE);
					}
				} else {
					buffer.append(" = ");
					Object value = cp.getValue();
					if (value == null) {
						buffer.append("null");
					} else {
						buffer.append(generateValueMOF(value, cp.getDataType()));
					}
				}
			}
		}
		buffer.append(SEMICOLON).append(NEWLINE);
		return buffer.toString();
	}

	/**
	 * Returns a CIMProperty object.
	 * 
	 * @param cp
	 *            A CIMProperty object to be formatted
	 * @return the formatted CIMProperty string object
	 */
	protected String generatePropertyMOF(CIMProperty<?> cp,
			MOFComments comments) {
		String name = cp.getName();
		if (name == null || name.length() == 0) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();

		// optional pre comment
		if (null != comments) {
			String precomments = comments.getPreComment();
			if (null != precomments && !precomments.equals(""))
				buffer.append(precomments);
		}

		// Cannot format the qualifiers here, the property instance information
		// would not have the qualifiers, inlined comments, or externalized
		// comments.
		buffer.append(MOFStyleBase.INDENT).append(name).append(" = ");

		// NOTE, Do not quote string values here, it should be handled by the
		// underlying method
		Object value = cp.getValue();
		if (value == null) {
			buffer.append("null");
		} else if (cp.getDataType().isArray()) {
			Object[] valArray = (Object[]) value;
			// Unlike the class property form, an empty array is written as null here.
			if (valArray.length > 0) {
				buffer.append(OPENBRACE);
				buffer.append(generateValueMOF(value, cp.getDataType()));
				buffer.append(CLOSEBRACE);
			} else {
				buffer.append("null");
			}

		} else {
			buffer.append(generateValueMOF(value, cp.getDataType()));
		}
		buffer.append(SEMICOLON).append(NEWLINE);
		return buffer.toString();

	}

	/**
	 * Returns a CIMDataType object.
	 * 
	 * @param cdt
	 *            A CIMDataType object to be formatted
	 * @return the formatted CIMDataType string object
	 */
	protected String generateDataTypeMOF(CIMDataType cdt) {
		if (null == cdt)
			throw new IllegalArgumentException();

		// Type 14 is written as the class name followed by REF. Types 15, 18 and 20 are written as
		// the bare class name, and unknown codes throw IllegalArgumentException.
		switch (cdt.getType()) {
		case 0:
			return "uint8";
		case 1:
			return "sint8";
		case 2:
			return "uint16";
		case 3:
			return "sint16";
		case 4:
			return "uint32";
		case 5:
			return "sint32";
		case 6:
			return "uint64";
		case 7:
			return "sint64";
		case 8:
			return "string";
		case 9:
			return "boolean";
		case 10:
			return "real32";
		case 11:
			return "real64";
		case 12:
			return "datetime";
		case 13:
			return "octetstring";
		case 14:
			StringBuilder builder = new StringBuilder();
			builder.append(cdt.getClassName()).append(SPACE).append("REF");
			return builder.toString();

		case 15:
		case 18:
		case 20:
			return cdt.getClassName();

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Generates a formatted MOF representation of a CIMDateTime.  Please refer 
	 * to the date-time claim in the CIM standards for a description of the 
	 * format.
	 * @param cdt
	 *            the date-time to be formatted
	 * @return the quoted date-time string
	 */
	protected String generateDateTimeMOF(CIMDateTime cdt) {
		if (null == cdt)
			throw new IllegalArgumentException();

		StringBuilder buffer = new StringBuilder();
		// The date-time string is quoted as is, without passing through escape.
		buffer.append(QUOTE).append(cdt.getDateTimeString()).append(QUOTE);

		return buffer.toString();
	}

	/**
	 * Returns a CIMInstance object.
	 * 
	 * @param ci
	 *            A CIMInstance object to be formatted
	 * @return the formatted CIMInstance string object
	 */
	protected String generateInstanceMOF(CIMInstance ci) {
		StringBuilder buffer = new StringBuilder();

		// Cannot format the qualifiers here, the property instance information
		// would not have the qualifiers, inlined comments, or externalized
		// comments.
		buffer.append("instance").append(SPACE).append("of").append(SPACE)
				.append(ci.getClassName()).append(SPACE).append(OPENBRACE)
				.append(NEWLINE).append(NEWLINE);
		CIMProperty<?>[] properties = ci.getProperties();
		if (properties.length > 0) {
			// Each property is passed to generateMOF, and the results are concatenated with no
			// separators or line breaks.
			buffer.append(generateArrayMOFString(properties, "", false, false,
					false));
		}
		buffer.append(CLOSEBRACE).append(SEMICOLON);
		return buffer.toString();
	}

	/**
	 * Returns a CIMMethod object.
	 * 
	 * @param cm
	 *            A CIMMethod object to be formatted
	 * @return the formatted CIMMethod string object
	 */
	protected String generateMethodMOF(CIMMethod<?> cm, MOFCommentsMethod comments) {
		String name = cm.getName();
		if (name == null || name.length() == 0) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		// optional pre comment
		if (null != comments) {
			String preComment = comments.getPreComment();
			if (null != preComment && !preComment.equals(""))
				buffer.append(preComment);
		}
		buffer.append(formatQualifiers(cm.getQualifiers(), INDENT + INDENT,
				comments));
		buffer.append(INDENT).append(cm.getDataType()).append(SPACE)
				.append(name).append("(").append(NEWLINE);
		// Parameters are separated by a comma and a newline, with no extra indent from this call.
		buffer.append(generateArrayMOFString(cm.getParameters(), "", false,
				true, true));

		buffer.append(")").append(SEMICOLON);
		buffer.append(NEWLINE);
		return buffer.toString();
	}

	/**
	 * Returns a formated mof string object for the argument provided.
	 * 
	 * @param obj
	 *            A generic object to be formatted
	 * @return the formatted Method string object
	 */
	public abstract String generateMOF(Object obj);

	/**
	 * Returns a CIMParameter object.
	 * 
	 * @param cp
	 *            A CIMParameter object to be formatted
	 * @return the formatted CIMParameter string object
	 */
	protected String generateParameterMOF(CIMParameter<?> cp,
			MOFComments comment) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(formatQualifiers(cp.getQualifiers(), INDENT + INDENT
				+ INDENT, comment));
		buffer.append(INDENT).append(INDENT).append(cp.getDataType())
				.append(SPACE).append(cp.getName());
		if (cp.getDataType() != null && cp.getDataType().isArray()) {
			buffer.append("[]");
		}
		return buffer.toString();
	}

	/**
	 * Returns a CIMEnumeration object.
	 * 
	 * @param cqt
	 *            A CIMEnumeration object to be formatted
	 * @return the formatted CIMEnumeration string object
	 */
	protected String generateEnumerationMOF(CIMEnumeration<?> cqt,
			MOFComments comments) {
		StringBuilder buffer = new StringBuilder();

		// optional pre comment
		if (null != comments && null != comments.getPreComment()
				&& !"".equals(comments.getPreComment())) {
			buffer.append(comments.getPreComment());
			buffer.append(NEWLINE);
		}

		buffer.append(formatQualifiers(cqt.getQualifiers(), INDENT, comments));
		buffer.append("enumeration").append(SPACE).append(cqt.getName())
				.append(" : ").append(cqt.getDataType()).append(SPACE)
				.append(OPENBRACE).append(NEWLINE);
		CIMEnumerationEntry<?>[] entries = cqt.getEntries();
		for (int i = 0; i < entries.length; i++) {
			buffer.append(
					formatQualifiers(entries[i].getQualifiers(), INDENT
							+ INDENT, null)).append(INDENT);
			buffer.append(entries[i].getName()).append(" = ");

			buffer.append(generateValueMOF(entries[i].getValue(),
					cqt.getDataType()));
			// Every entry except the last is followed by a comma.
			if (i < entries.length - 1) {
				buffer.append(",");
			}
			buffer.append(NEWLINE);
		}
		buffer.append(CLOSEBRACE).append(SEMICOLON);
		buffer.append(NEWLINE);
		return buffer.toString();
	}

	/**
	 * Returns a CIMQualifierType object.
	 * 
	 * @param cqt
	 *            A CIMQualifierType object to be formatted
	 * @return the formatted CIMQualifierType string object
	 */
	protected String generateQualifierTypeMOF(CIMQualifierType<?> cqt,
			MOFComments comments) {
		StringBuilder buffer = new StringBuilder();

		// optional pre comment
		if (null != comments && null != comments.getPreComment()
				&& !"".equals(comments.getPreComment())) {
			buffer.append(comments.getPreComment());
			buffer.append(NEWLINE);
		}

		buffer.append(formatQualifiers(cqt.getQualifiers(), INDENT, comments));
		buffer.append("qualifierType").append(SPACE).append(cqt.getName())
				.append(" : ").append(cqt.getDataType());

		// An array data type is written without a default value
		if (cqt.getDataType().isArray()) {
			buffer.append("[]");
		} else {
			buffer.append(" = ");
			buffer.append(generateValueMOF(cqt.getValue(), cqt.getDataType()));
		}
		buffer.append(NEWLINE);

		// A scope of 0 omits the Scope clause entirely.
		if (cqt.getScope() != 0) {
			buffer.append("    ");
			buffer.append("Scope").append('(');
			int scope = cqt.getScope();

			// 1023 is the combination of all scopes
			if (scope == 1023) {
				buffer.append("any");
			} else {
				int[] scopes = CIMScope.getScopes();
				ArrayList<String> list = new ArrayList<String>();

				for (int i = 0; i < scopes.length; i++) {
					// Every scope bit set in the mask is listed, in the order getScopes returns
					// them. For example, 66 (64 | 2) lists class and property. A scope value that
					// generateScopeMOF does not know throws IllegalArgumentException.
					if ((scope & scopes[i]) == scopes[i]) {
						list.add(generateScopeMOF(scopes[i]));
					}
				}

				for (int i = 0; i < list.size(); i++) {
					buffer.append(list.get(i));
					if (i + 1 != list.size()) {
						buffer.append(", ");
					}
				}
			}
			buffer.append(')');
		}

		if (null != cqt.getPolicy()) {
			buffer.append(" ");
			buffer.append(NEWLINE);
			buffer.append("    ");
			buffer.append("policy");
			buffer.append('(');

			CIMPolicyKind flavor = cqt.getPolicy();
			buffer.append(flavor.toString());
			buffer.append(')');
		}
		buffer.append(SEMICOLON);
		buffer.append(NEWLINE);
		return buffer.toString();
	}

	protected String generateScopeMOF(int scope) {
		// Only single-bit values and the 1023 "any" combination are accepted; anything else
		// throws.
		switch (scope) {
		case 1:
			return "association";
		case 2:
			return "class";
		case 4:
			return "enumeration";
		case 8:
			return "enumerationValue";
		case 16:
			return "method";
		case 32:
			return "parameter";
		case 64:
			return "property";
		case 128:
			return "qualifierType";
		case 256:
			return "reference";
		case 512:
			return "structure";
		case 1023:
			return "any";
		default:
			throw new IllegalArgumentException();
		}
	}

	protected String generateQualifierMOF(CIMQualifier<?> cq) {
		StringBuilder buffer = new StringBuilder(cq.getName());

		Object value = cq.getValue();
		if (value != null) {
			if (cq.getDataType().isArray()) {
				Object[] valueArray = (Object[]) value;
				buffer.append(" { ");

				for (int i = 0; i < valueArray.length; i++) {
					buffer.append(QUOTE).append(escape(String.valueOf(valueArray[i])))
							.append(QUOTE);
					if (i != valueArray.length - 1) {
						buffer.append(", ");
					}
				}
				buffer.append(" }");
			} else if (!(value instanceof Boolean) || !((Boolean) value)) {
				buffer.append(" (").append(SPACE);
				// Strings have to be quoted
				if (value instanceof String) {
					buffer.append(QUOTE).append(escape(value.toString()))
							.append(QUOTE);
				} else {
					buffer.append(escape(value.toString()));
				}
				buffer.append(SPACE).append(')');
			}
		}
		return buffer.toString();
	}

	/**
	 * Separating this out from the generators in case the need for control is
	 * required and performed in one place.
	 * 
	 * @param pValue
	 *            the value to be formatted, can be null
	 * @param pType
	 *            the data type of the value
	 * @return the formatted value
	 */
	private String generateValueMOF(Object pValue, CIMDataType pType) {

		StringBuilder buffer = new StringBuilder();
		if (pValue != null) {
			// Array values come out comma-separated with no enclosing braces; callers add the
			// braces. A non-null value with a null type produces an empty string.
			if (pType != null && pType.isArray()) {
				buffer.append(generateArrayMOFString((Object[]) pValue, "",
						false, true, false));
			} else if (null != pType) {
				if (pValue instanceof String || pValue instanceof CIMObjectPath) {
					// Values of type 18 are escaped but written without quotes. Every other String
					// or CIMObjectPath value is quoted.
					if (pType.getType() != 18)
						buffer.append(QUOTE);
					buffer.append(escape(pValue.toString()));

					if (pType.getType() != 18)
						buffer.append(QUOTE);
				} else {
					// Numbers, booleans and other objects are written through toString without
					// quoting.
					buffer.append(pValue);
				}
			}
		} else {
			buffer.append("null");
		}
		return buffer.toString();
	}

	/**
	 * Sorts and formats a list of qualifiers into a string.
	 * 
	 * @param qualifierList
	 *            The list of qualifiers to be formatted.
	 * @param indent
	 *            The prefixed whitespace.
	 * @param comments
	 *            The class comments for this qualifier, can be null.
	 * @return The properly formatted qualifier list.
	 */
	private String formatQualifiers(final CIMQualifier<?>[] qualifierList,
			final String indent, final MOFComments comments) {

		CIMQualifier<?>[] qualifiers = MOFStyleQualifiers
				.sortQualifiers(qualifierList);
		return qualifiersToMOFString(qualifiers, indent, comments);
	}

	private String qualifiersToMOFString(final CIMQualifier<?>[] objArray,
			final String indent, final MOFComments comments) {
		
		// A null or empty list returns "" rather than an empty "[]" block.
		if (null == objArray || 1 > objArray.length)
			return "";
		
		// The width budget is 75 columns minus the indent, so an indent of INDENT + INDENT (6
		// characters) leaves 69. Every wrap test below compares against this budget.
		int iLineLength = 75 - indent.length();
		String secondIndent = "    ";

		StringBuilder returnString = new StringBuilder();
		StringBuilder currentLine = new StringBuilder();

		if (0 < objArray.length) {
			currentLine.append(indent).append('[');
		}
		// ctr counts null slots too, so the "ctr < objArray.length" tests treat a null entry as a
		// following qualifier. A null in the last slot ends the loop without writing anything for
		// it.
		int ctr = 0;
		if (null != objArray) {
			for (CIMQualifier<?> cq : objArray) {
				ctr++;

				if (null == cq) {
					if ((objArray.length) == ctr) {
						break;
					}
				} else {

					String name = cq.getName();

					// The 2 leaves room for the ", " that may follow the name. On overflow the
					// line is flushed and restarted with any inline comment for this qualifier,
					// then the indent.
					if (currentLine.length() + name.length() + 2 > iLineLength) {
						returnString.append(currentLine.toString()).append(
								NEWLINE);
						currentLine = new StringBuilder();

						if (null != comments) {
							String comment = comments.getQualifierComment(name);
							// get the inline comments
							if (null != comment && !"".equals(comment))
								currentLine.append(comment);
						}

						// format it so it looks good
						currentLine.append(indent).append(SPACE);
					} else {
						// need to extract any inline comments and store in
						// lineBuffer
						if (null != comments
								&& null != comments.getQualifierComment(name)
								&& !""
										.equals(comments
												.getQualifierComment(name))) {
							returnString.append(currentLine.toString()).append(
									NEWLINE);
							currentLine = new StringBuilder();
							currentLine.append(
									comments.getQualifierComment(name)).append(
									indent).append(SPACE);
						}
					}

					// this could break lines too long and there is no feasable
					// way to handle it here.
					// It needs to be handled in the sub elements.
					currentLine.append(name);

					// format the qualifiervalue if appropriate
					if (null != cq.getValue()) {
						if (cq.getValue() instanceof Object[]) {
							// handle array types
							// htmlstyle is the perfect example, it is a long
							// string
							// It would screw up the formatting of the mof if
							// the first
							// qualifier was an array type and this code was not
							// here.
							Object[] valueArray = (Object[]) cq.getValue();

							currentLine.append(" { ");
							for (int i = 0; i < valueArray.length; i++) {
								StringBuilder buffer = new StringBuilder();

								buffer.append(QUOTE);
								// String elements are trimmed and escaped. Other elements are
								// written through toString, and both kinds are wrapped in double
								// quotes.
								if (valueArray[i] instanceof String) {
									String v = (String) valueArray[i];
									v = v.trim();
									buffer.append(escape(v));

								}
								else {
									// Assumes every other object types are
									// non-quoted and have a toString method
									// that generates mof characters
									buffer.append(valueArray[i]);
								}
								buffer.append(QUOTE);
								// The ", " separator is added to the element buffer before the
								// wrap test, so the width check includes it. Continuation lines
								// use indent plus secondIndent.
								if (i != valueArray.length - 1) {
									buffer.append(", ");
								}

								// break the line if necessary
								if (currentLine.length() + buffer.length() > iLineLength) {
									returnString
											.append(currentLine.toString())
											.append(NEWLINE);
									currentLine = new StringBuilder();

									currentLine.append(indent).append(
											secondIndent);
								}
								currentLine.append(buffer);
							}
							currentLine.append(" }");

							// A qualifier with an array value always ends its own line when more
							// qualifiers follow. Later qualifiers start on a new line at indent
							// plus one space.
							if (ctr < objArray.length) {
								currentLine.append(", ");
								returnString.append(currentLine.toString())
										.append(NEWLINE);
								currentLine = new StringBuilder();
								currentLine.append(indent).append(SPACE);
							}
						} else {
							Object value = cq.getValue();
							if (value instanceof Boolean) {
								// true is the default value, so only false
								// is written out
								Boolean v = (Boolean) value;
								// Only a false Boolean gets a value; true is written as the bare
								// name. Booleans are followed by ", " without flushing, so several
								// can share one line.
								if (v.equals(false)) {
									currentLine.append(" ( false )");
								}
								if (ctr < objArray.length) {
									currentLine.append(", ");
								}
							} else {
								currentLine.append(" (").append(SPACE);
								StringBuilder buffer = new StringBuilder();
								if (value instanceof String) {
									// We remove all leading and training spaces
									// and keep the value within the line
									// length limit.
									value = ((String) value).trim();
									int iLength = ((String) value).length();
									// The value is already trimmed. With an indent of 3 the budget
									// is 72: a 70-character string overflows (70 + 3 > 72) and is
									// split by words, while a 69-character string fits on a fresh
									// line.
									if (iLength + currentLine.length() + 3 > iLineLength) {
										returnString.append(
												currentLine.toString()).append(
												NEWLINE);
										currentLine = new StringBuilder();
										currentLine.append(indent).append(
												secondIndent);
										if (iLength + 3 > iLineLength) {
											// we need to split it up by spaces
											// and add \n for new lines

											// a string this long is split up
											// into several quoted lines

											String source = (String) value;

											// StringTokenizer skips empty tokens, so leading,
											// trailing and repeated spaces collapse to single
											// spaces in the split output.
											StringTokenizer st = new StringTokenizer(
													source, SPACE + "");

											currentLine.append(QUOTE);
											while (st.hasMoreTokens()) {
												String next = st.nextToken();
												// if there is a new line, it
												// needs to be handled WITHOUT
												// splitting it when it counts
												// up the word length
												if (next.contains("\n")) {
													// yes, that is a literal
													// newline; it is going into
													// a string, not being
													// compared with an
													// OS-specifc newline
													String[] parts = next
															.split("\n");
													int iCtr = 0;
													for (String part : parts) {
														iCtr++;
														currentLine
																.append(escape(part));
														// add \n at the end of
														// the line, and close
														// off the line with
														// just a quote for the
														// next one...
														// do this AFTER
														// checking to see if
														// that's the last one
														// so we don't
														// artificially inflate
														// this string and grow
														// our series of blank
														// lines.
														if (iCtr != parts.length) {
															currentLine
																	.append("\\n");
															currentLine
																	.append(QUOTE);
															returnString
																	.append(currentLine)
																	.append(NEWLINE);
															currentLine = new StringBuilder();
															currentLine
																	.append(indent)
																	.append(secondIndent);
															currentLine
																	.append(QUOTE);
														}
														else
															currentLine.append(SPACE);														
													}
												} else {
													// The 2 covers the separating space and the closing
													// quote. On overflow the current literal is closed
													// and a new quoted literal opens on a continuation
													// line.
													if (currentLine.length()
															+ next.length() + 2 > iLineLength) {
														currentLine
																.append(QUOTE);
														returnString
																.append(currentLine)
																.append(NEWLINE);
														currentLine = new StringBuilder();

														currentLine
																.append(indent)
																.append(secondIndent);
														
														currentLine
														.append(QUOTE);

													}
													currentLine
															.append(escape(next));
													if (st.hasMoreTokens())
														currentLine.append(SPACE);
												}

											}
											currentLine.append(QUOTE);
										} else {
											currentLine.append(QUOTE);
											currentLine.append(escape(value
													.toString()));
											currentLine.append(QUOTE);
										}
									} else {
										currentLine.append(QUOTE);
										currentLine.append(escape(value
												.toString()));
										currentLine.append(QUOTE);
									}

								}
								// Don't think we have to worry about quoting
								// extra things here
								else if (null != value) {
									buffer.append(value.toString());
								} else {
									buffer.append("null");
								}

								// break the line if necessary
								if (currentLine.length() + buffer.length() > iLineLength) {
									returnString
											.append(currentLine.toString())
											.append(NEWLINE);
									currentLine = new StringBuilder();

									currentLine.append(indent).append(
											secondIndent);
								}

								// append the buffer.
								currentLine.append(buffer);
								currentLine.append(" )");

								// add a comma if there are more qualifiers
								if (ctr < objArray.length) {
									currentLine.append(", ");
									returnString.append(currentLine.toString())
											.append(NEWLINE);
									currentLine = new StringBuilder();

									currentLine.append(indent).append(SPACE);
								}
							}
						}
					}
				}
			}
		}
		// The closing bracket and newline are always added, so the caller always gets a complete
		// qualifier block.
		currentLine.append("]");
		currentLine.append(NEWLINE);
		returnString.append(currentLine);

		return returnString.toString();
	}

}
