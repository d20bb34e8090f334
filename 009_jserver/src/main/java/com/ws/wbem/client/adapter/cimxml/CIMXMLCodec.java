/*
 * Writes and reads CIM-XML as static helpers. The writing side appends markup text to a
 * StringBuilder, passing names and values through escape. The reading side walks DOM elements by
 * tag name and by child position. Three tables (SCALAR_TYPES, ARRAY_TYPES and VALUE_CLASSES) run
 * parallel to TYPE_NAMES and are indexed by a CIMDataType's getType() code. typeName and readType
 * use them to translate between XML type names and type constants, and readValue uses them to
 * choose a scalar parser and an array class. CIMXMLClient builds its requests with message,
 * appendNamespace, appendInstanceName and appendParameter, and decodes replies with parse, child,
 * children, readArgument and readError.
 */
package com.ws.wbem.client.adapter.cimxml;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CIM-XML encoding (DSP0201) of the messages that a CIM-XML client and server exchange
 * (DSP0200): values, object paths, instances, method parameters and errors. Messages are written
 * as text and read with the JDK's DOM parser. Decoded values carry the shared CIMDataType
 * constants, so their types can be compared by identity.
 */
public final class CIMXMLCodec {

	/** The XML type names by CIMDataType type code, uint8 to char16, then reference */
	private static final String[] TYPE_NAMES = { "uint8", "sint8", "uint16", "sint16", "uint32", "sint32",
			"uint64", "sint64", "string", "boolean", "real32", "real64", "datetime", "char16", "reference" };

	/**
	 * Same index as TYPE_NAMES, and read by getType() code in readValue, so the order must follow
	 * the type codes.
	 */
	private static final CIMDataType[] SCALAR_TYPES = { CIMDataType.UINT8_T, CIMDataType.SINT8_T,
			CIMDataType.UINT16_T, CIMDataType.SINT16_T, CIMDataType.UINT32_T, CIMDataType.SINT32_T,
			CIMDataType.UINT64_T, CIMDataType.SINT64_T, CIMDataType.STRING_T, CIMDataType.BOOLEAN_T,
			CIMDataType.REAL32_T, CIMDataType.REAL64_T, CIMDataType.DATETIME_T, CIMDataType.CHAR16_T,
			CIMDataType.REFERENCE_T };

	/**
	 * The array constant at each index, returned by readType when the value is an array.
	 */
	private static final CIMDataType[] ARRAY_TYPES = { CIMDataType.UINT8_ARRAY_T, CIMDataType.SINT8_ARRAY_T,
			CIMDataType.UINT16_ARRAY_T, CIMDataType.SINT16_ARRAY_T, CIMDataType.UINT32_ARRAY_T,
			CIMDataType.SINT32_ARRAY_T, CIMDataType.UINT64_ARRAY_T, CIMDataType.SINT64_ARRAY_T,
			CIMDataType.STRING_ARRAY_T, CIMDataType.BOOLEAN_ARRAY_T, CIMDataType.REAL32_ARRAY_T,
			CIMDataType.REAL64_ARRAY_T, CIMDataType.DATETIME_ARRAY_T, CIMDataType.CHAR16_ARRAY_T,
			CIMDataType.REFERENCE_ARRAY_T };

	/**
	 * The component class for Array.newInstance in readValue; datetime uses the CIMDateTime
	 * supertype so absolute and interval elements fit the same array.
	 */
	private static final Class<?>[] VALUE_CLASSES = { UnsignedInteger8.class, Byte.class,
			UnsignedInteger16.class, Short.class, UnsignedInteger32.class, Integer.class,
			UnsignedInteger64.class, Long.class, String.class, Boolean.class, Float.class, Double.class,
			CIMDateTime.class, Character.class, CIMObjectPath.class };

	/**
	 * Only static helpers; no instances.
	 */
	private CIMXMLCodec() {
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Writing
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the text with the XML markup characters escaped
	 */
	public static String escape(String pText) {
		// The ampersand is replaced first; replacing it later would turn the entities made for the
		// other characters into "&amp;lt;" and so on. E.g. "a<b" becomes "a&lt;b".
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Wraps a method call or response in a whole CIM-XML message.
	 *
	 * @param pId
	 *            the message id, which a response repeats from its request
	 * @param pBody
	 *            the IMETHODCALL, METHODCALL, IMETHODRESPONSE or METHODRESPONSE element
	 * @param pRequest
	 *            <code>true</code> for a request (SIMPLEREQ), else a response (SIMPLERSP)
	 * @return the message
	 */
	public static String message(String pId, CharSequence pBody, boolean pRequest) {
		// Both forms share one envelope and differ only in the wrapper element's name.
		return message(pId, pBody, pRequest ? "SIMPLEREQ" : "SIMPLERSP");
	}

	/**
	 * @param pId
	 *            the message's ID
	 * @param pBody
	 *            the EXPMETHODCALL element
	 * @return the export request message (SIMPLEEXPREQ)
	 */
	public static String exportMessage(String pId, CharSequence pBody) {
		return message(pId, pBody, "SIMPLEEXPREQ");
	}

	private static String message(String pId, CharSequence pBody, String simple) {
		// The ID is escaped, but the body goes in as given, so callers must pass markup that is
		// already escaped.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\""
				+ escape(pId) + "\" PROTOCOLVERSION=\"1.0\"><" + simple + ">" + pBody + "</" + simple
				+ "></MESSAGE></CIM>\n";
	}

	/**
	 * @return the XML type name of a data type, e.g. "uint16" or "reference"
	 */
	public static String typeName(CIMDataType pType) {
		// Codes above REFERENCE are clamped to the last entry, so they are named "reference".
		return TYPE_NAMES[Math.min(pType.getType(), CIMDataType.REFERENCE)];
	}

	private static CIMDataType typeOf(CIMDataType pType, Object pValue) {
		// The declared type wins; without one the type is inferred from the value, and a null
		// value with no type counts as string.
		return null != pType ? pType : (null != pValue ? CIMDataType.getDataType(pValue) : CIMDataType.STRING_T);
	}

	private static String text(Object pValue) {
		// Booleans are written as TRUE or FALSE and datetimes as their DMTF string; everything
		// else uses toString, escaped.
		if (pValue instanceof Boolean)
			return ((Boolean) pValue).booleanValue() ? "TRUE" : "FALSE";
		if (pValue instanceof CIMDateTime)
			return ((CIMDateTime) pValue).getDateTimeString();
		return escape(pValue.toString());
	}

	/**
	 * Appends a value: VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY; nothing for
	 * <code>null</code>.
	 */
	public static void appendValue(StringBuilder pSb, Object pValue) {
		// Checked before Object[], because a CIMObjectPath[] is also an Object[] and would
		// otherwise be written as a plain VALUE.ARRAY.
		if (pValue instanceof CIMObjectPath[]) {
			pSb.append("<VALUE.REFARRAY>");
			for (CIMObjectPath element : (CIMObjectPath[]) pValue) {
				// A null element becomes VALUE.NULL, so element positions survive the round trip.
				if (null == element)
					pSb.append("<VALUE.NULL/>");
				else
					appendValue(pSb, element);
			}
			pSb.append("</VALUE.REFARRAY>");
		}
		else if (pValue instanceof Object[]) {
			pSb.append("<VALUE.ARRAY>");
			for (Object element : (Object[]) pValue)
				pSb.append(null == element ? "<VALUE.NULL/>" : "<VALUE>" + text(element) + "</VALUE>");
			pSb.append("</VALUE.ARRAY>");
		}
		else if (pValue instanceof CIMObjectPath) {
			pSb.append("<VALUE.REFERENCE>");
			appendObjectPath(pSb, (CIMObjectPath) pValue);
			pSb.append("</VALUE.REFERENCE>");
		}
		else if (null != pValue)
			pSb.append("<VALUE>").append(text(pValue)).append("</VALUE>");
	}

	/**
	 * Appends LOCALNAMESPACEPATH, one NAMESPACE a part of the namespace.
	 */
	public static void appendNamespace(StringBuilder pSb, String pNamespace) {
		pSb.append("<LOCALNAMESPACEPATH>");
		// Empty parts are skipped, so "/root//cimv2/" gives two NAMESPACE elements, root and
		// cimv2.
		for (String part : pNamespace.split("/"))
			if (part.length() > 0)
				pSb.append("<NAMESPACE NAME=\"").append(escape(part)).append("\"/>");
		pSb.append("</LOCALNAMESPACEPATH>");
	}

	private static boolean hasNamespace(CIMObjectPath pPath) {
		// A namespace made only of slashes counts as none.
		return null != pPath.getNamespace() && pPath.getNamespace().replace("/", "").length() > 0;
	}

	/**
	 * Appends the path as completely as it is known: INSTANCEPATH with a host, else
	 * LOCALINSTANCEPATH with a namespace, else INSTANCENAME.
	 */
	public static void appendObjectPath(StringBuilder pSb, CIMObjectPath pPath) {
		// A host without a namespace is dropped, and the path falls through to the last case,
		// INSTANCENAME alone.
		if (null != pPath.getHost() && hasNamespace(pPath)) {
			pSb.append("<INSTANCEPATH><NAMESPACEPATH><HOST>").append(escape(pPath.getHost())).append("</HOST>");
			appendNamespace(pSb, pPath.getNamespace());
			pSb.append("</NAMESPACEPATH>");
			appendInstanceName(pSb, pPath);
			pSb.append("</INSTANCEPATH>");
		}
		else if (hasNamespace(pPath)) {
			pSb.append("<LOCALINSTANCEPATH>");
			appendNamespace(pSb, pPath.getNamespace());
			appendInstanceName(pSb, pPath);
			pSb.append("</LOCALINSTANCEPATH>");
		}
		else
			appendInstanceName(pSb, pPath);
	}

	/**
	 * Appends INSTANCENAME with a KEYBINDING a key.
	 */
	public static void appendInstanceName(StringBuilder pSb, CIMObjectPath pPath) {
		pSb.append("<INSTANCENAME CLASSNAME=\"").append(escape(pPath.getObjectName())).append("\">");
		for (CIMProperty<?> key : pPath.getKeys()) {
			Object value = key.getValue();
			pSb.append("<KEYBINDING NAME=\"").append(escape(key.getName())).append("\">");
			// A reference key is nested as VALUE.REFERENCE; any other key becomes a KEYVALUE.
			if (value instanceof CIMObjectPath)
				appendValue(pSb, value);
			else {
				// VALUETYPE comes from the Java class: Boolean gives boolean, any Number subclass
				// gives numeric, and everything else (characters, datetimes) gives string.
				String valueType = value instanceof Boolean ? "boolean" : value instanceof Number ? "numeric" : "string";
				// A null key value is written as an empty KEYVALUE.
				pSb.append("<KEYVALUE VALUETYPE=\"").append(valueType).append("\">")
						.append(null == value ? "" : text(value)).append("</KEYVALUE>");
			}
			pSb.append("</KEYBINDING>");
		}
		pSb.append("</INSTANCENAME>");
	}

	/**
	 * Appends INSTANCE with its properties: PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE.
	 */
	public static void appendInstance(StringBuilder pSb, CIMInstance pInstance) {
		pSb.append("<INSTANCE CLASSNAME=\"").append(escape(pInstance.getClassName())).append("\">");
		for (CIMProperty<?> property : pInstance.getProperties()) {
			// Uses the declared type, or infers one when the property has none.
			CIMDataType type = typeOf(property.getDataType(), property.getValue());
			String name = escape(property.getName());
			// Checked before the type, so a CIMInstance value is always sent as an embedded
			// instance, whatever type the property declares.
			if (property.getValue() instanceof CIMInstance) {
				// an embedded instance: its INSTANCE element, escaped, as a string value
				StringBuilder embedded = new StringBuilder();
				appendInstance(embedded, (CIMInstance) property.getValue());
				// The inner INSTANCE is escaped again, so its markup travels as the text of a
				// string value.
				pSb.append("<PROPERTY NAME=\"").append(name).append("\" TYPE=\"string\" EmbeddedObject=\"instance\"><VALUE>")
						.append(escape(embedded.toString())).append("</VALUE></PROPERTY>");
			}
			else if (type.getType() == CIMDataType.REFERENCE && !type.isArray()) {
				// REFERENCECLASS is written only when the type names a class.
				pSb.append("<PROPERTY.REFERENCE NAME=\"").append(name).append('"');
				if (null != type.getRefClassName())
					pSb.append(" REFERENCECLASS=\"").append(escape(type.getRefClassName())).append('"');
				pSb.append('>');
				appendValue(pSb, property.getValue());
				pSb.append("</PROPERTY.REFERENCE>");
			}
			else {
				// typeName gives the element type's name for arrays as well, so PROPERTY.ARRAY
				// carries e.g. TYPE="uint16".
				String tag = type.isArray() ? "PROPERTY.ARRAY" : "PROPERTY";
				pSb.append('<').append(tag).append(" NAME=\"").append(name).append("\" TYPE=\"")
						.append(typeName(type)).append("\">");
				appendValue(pSb, property.getValue());
				pSb.append("</").append(tag).append('>');
			}
		}
		pSb.append("</INSTANCE>");
	}

	/**
	 * Appends a PARAMVALUE or RETURNVALUE (pTag) with the PARAMTYPE of the value.
	 */
	public static void appendParameter(StringBuilder pSb, String pTag, String pName, CIMDataType pType,
			Object pValue) {
		pSb.append('<').append(pTag);
		if (null != pName)
			pSb.append(" NAME=\"").append(escape(pName)).append('"');
		// With no declared type, the PARAMTYPE comes from the value, and from string when the
		// value is also null.
		pSb.append(" PARAMTYPE=\"").append(typeName(typeOf(pType, pValue))).append("\">");
		appendValue(pSb, pValue);
		pSb.append("</").append(pTag).append('>');
	}

	/**
	 * Appends ERROR with the status code and the message of the exception.
	 */
	public static void appendError(StringBuilder pSb, WBEMException pError) {
		// getID is the CIM status code that readError turns back into an exception.
		pSb.append("<ERROR CODE=\"").append(pError.getID()).append('"');
		// Only a null message leaves out DESCRIPTION; an empty one is written as an empty
		// attribute.
		if (null != pError.getMessage())
			pSb.append(" DESCRIPTION=\"").append(escape(pError.getMessage())).append('"');
		pSb.append("/>");
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Reading
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parses a CIM-XML message.
	 *
	 * @return the simple request's or response's element: IMETHODCALL, METHODCALL,
	 *         IMETHODRESPONSE or METHODRESPONSE
	 * @exception WBEMException
	 *                CIM_ERR_FAILED if the message is no XML or has no such element
	 */
	public static Element parse(InputStream pIn) throws WBEMException {
		Element message;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing, no external entities, no external DTD and no XInclude: the parser
			// only reads what the stream itself contains.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			// The document element is CIM and MESSAGE is its child; any failure in setting up or
			// parsing, including an unsupported feature, becomes CIM_ERR_FAILED.
			message = child(factory.newDocumentBuilder().parse(pIn)
					.getDocumentElement(), "MESSAGE");
		}
		catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Invalid CIM-XML message: " + e.getMessage(), null, e);
		}
		// The wrapper and the body are taken by position, as the first element child of each, not
		// checked by tag name.
		Element simple = null == message ? null : first(message);
		Element body = null == simple ? null : first(simple);
		if (null == body)
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "CIM-XML message without a simple request or response");
		return body;
	}

	/**
	 * @return the element children of an element
	 */
	public static List<Element> children(Element pElement) {
		List<Element> ret = new ArrayList<Element>();
		// Walks the siblings and skips text, whitespace and comment nodes.
		for (Node node = pElement.getFirstChild(); null != node; node = node.getNextSibling())
			if (node instanceof Element)
				ret.add((Element) node);
		return ret;
	}

	/**
	 * @return the first element child with the name, or <code>null</code>
	 */
	public static Element child(Element pElement, String pName) {
		// A linear search over the children, so only the first match is found.
		for (Element e : children(pElement))
			if (e.getTagName().equals(pName))
				return e;
		return null;
	}

	/**
	 * @return the first element child, or <code>null</code>
	 */
	public static Element first(Element pElement) {
		List<Element> children = children(pElement);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * @return the namespace that a LOCALNAMESPACEPATH names, its parts joined by '/'
	 */
	public static String readNamespace(Element pLocalNamespacePath) {
		// E.g. NAMESPACE elements root and cimv2 give "root/cimv2".
		StringBuilder sb = new StringBuilder();
		for (Element ns : children(pLocalNamespacePath))
			sb.append(sb.length() > 0 ? "/" : "").append(ns.getAttribute("NAME"));
		return sb.toString();
	}

	/**
	 * Reads an object path from INSTANCEPATH, LOCALINSTANCEPATH, INSTANCENAME, CLASSPATH,
	 * LOCALCLASSPATH, CLASSNAME, or the VALUE.REFERENCE or OBJECTPATH that wraps one.
	 *
	 * @param pNamespace
	 *            the namespace of a path that names none
	 */
	public static CIMObjectPath readObjectPath(Element pElement, String pNamespace) {
		// Dispatches on the tag; wrapper elements recurse into their first child.
		String tag = pElement.getTagName();
		if (tag.equals("VALUE.REFERENCE") || tag.equals("OBJECTPATH"))
			return readObjectPath(first(pElement), pNamespace);
		// The first child is NAMESPACEPATH (HOST, then LOCALNAMESPACEPATH) and the second is the
		// name. The name is read under that namespace, then rebuilt with the trimmed host and no
		// scheme or port.
		if (tag.equals("INSTANCEPATH") || tag.equals("CLASSPATH")) {
			Element nsPath = first(pElement);
			CIMObjectPath op = readObjectPath(children(pElement).get(1),
					readNamespace(child(nsPath, "LOCALNAMESPACEPATH")));
			return new CIMObjectPath(null, child(nsPath, "HOST").getTextContent().trim(), null, op.getNamespace(),
					op.getObjectName(), op.getKeys());
		}
		// The first child is the LOCALNAMESPACEPATH and the second the INSTANCENAME or CLASSNAME.
		if (tag.equals("LOCALINSTANCEPATH") || tag.equals("LOCALCLASSPATH"))
			return readObjectPath(children(pElement).get(1), readNamespace(first(pElement)));
		// A class path has no keys.
		if (tag.equals("CLASSNAME"))
			return new CIMObjectPath(null, null, null, pNamespace, pElement.getAttribute("NAME"), null);
		// The remaining case is INSTANCENAME; each KEYBINDING's first child is a KEYVALUE or a
		// VALUE.REFERENCE.
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (Element binding : children(pElement)) {
			Element keyValue = first(binding);
			Object value;
			if (keyValue.getTagName().equals("VALUE.REFERENCE"))
				value = readObjectPath(keyValue, pNamespace);
			else {
				String text = keyValue.getTextContent();
				String valueType = keyValue.getAttribute("VALUETYPE");
				// A numeric key's class is inferred from its text: digits only give
				// UnsignedInteger64 ("5"), a leading minus gives Long ("-5"), anything else gives
				// Double ("1.5"). String and unknown value types keep the untrimmed text.
				if (valueType.equals("boolean"))
					value = Boolean.valueOf(text.trim());
				else if (!valueType.equals("numeric"))
					value = text;
				else if (text.trim().matches("\\d+"))
					value = new UnsignedInteger64(text.trim());
				else if (text.trim().matches("-\\d+"))
					value = Long.valueOf(text.trim());
				else
					value = Double.valueOf(text.trim());
			}
			// Each key's type is inferred from its decoded value, and the key flag is set to true.
			keys.add(new CIMProperty<Object>(binding.getAttribute("NAME"), CIMDataType.getDataType(value), value, true));
		}
		return new CIMObjectPath(null, null, null, pNamespace, pElement.getAttribute("CLASSNAME"),
				keys.toArray(new CIMProperty<?>[keys.size()]));
	}

	/**
	 * @return the data type that an XML type name names, the shared constant; string for
	 *         <code>null</code> or an empty name
	 */
	public static CIMDataType readType(String pTypeName, boolean pArray) {
		// Names are compared ignoring case, e.g. "UINT16" with pArray true gives UINT16_ARRAY_T;
		// equalsIgnoreCase(null) is false, so null falls to the string default.
		for (int i = 0; i < TYPE_NAMES.length; i++)
			if (TYPE_NAMES[i].equalsIgnoreCase(pTypeName))
				return pArray ? ARRAY_TYPES[i] : SCALAR_TYPES[i];
		return pArray ? CIMDataType.STRING_ARRAY_T : CIMDataType.STRING_T;
	}

	private static Object readScalar(String pText, int pType) {
		// Strings and char16 keep their whitespace; other text is trimmed so " 5 " parses.
		String text = pType == CIMDataType.STRING || pType == CIMDataType.CHAR16 ? pText : pText.trim();
		switch (pType) {
			case CIMDataType.UINT8: return new UnsignedInteger8(text);
			case CIMDataType.SINT8: return Byte.valueOf(text);
			case CIMDataType.UINT16: return new UnsignedInteger16(text);
			case CIMDataType.SINT16: return Short.valueOf(text);
			case CIMDataType.UINT32: return new UnsignedInteger32(text);
			case CIMDataType.SINT32: return Integer.valueOf(text);
			case CIMDataType.UINT64: return new UnsignedInteger64(text);
			case CIMDataType.SINT64: return Long.valueOf(text);
			case CIMDataType.BOOLEAN: return Boolean.valueOf(text);
			case CIMDataType.REAL32: return Float.valueOf(text);
			case CIMDataType.REAL64: return Double.valueOf(text);
			case CIMDataType.DATETIME:
				// A ':' at index 21, where an absolute time has its offset sign, marks an
				// interval, e.g. "00000001000000.000000:000". Shorter text goes to the absolute
				// constructor.
				return text.length() > 21 && text.charAt(21) == ':' ? new CIMDateTimeInterval(text)
						: new CIMDateTimeAbsolute(text);
			case CIMDataType.CHAR16: return Character.valueOf(text.charAt(0));
			// string, and any other code, keep the text.
			default: return text;
		}
	}

	/**
	 * Reads a value element (VALUE, VALUE.ARRAY, VALUE.REFERENCE, VALUE.REFARRAY or VALUE.NULL) as
	 * the given type; a reference needs no type.
	 *
	 * @exception IllegalArgumentException
	 *                if the text is no value of the type
	 */
	public static Object readValue(Element pValue, CIMDataType pType, String pNamespace) {
		// A missing element is treated as VALUE.NULL and yields null.
		String tag = null == pValue ? "VALUE.NULL" : pValue.getTagName();
		if (tag.equals("VALUE.REFERENCE"))
			return readObjectPath(pValue, pNamespace);
		// A VALUE needs a non-null pType; readArgument passes null only for the reference tags,
		// which return above.
		if (tag.equals("VALUE"))
			return readScalar(pValue.getTextContent(), pType.getType());
		// VALUE.NULL and unknown tags give null.
		if (!tag.equals("VALUE.ARRAY") && !tag.equals("VALUE.REFARRAY"))
			return null;
		List<Element> elements = children(pValue);
		// A reference array uses the reference code even when pType is null.
		int type = tag.equals("VALUE.REFARRAY") ? CIMDataType.REFERENCE : pType.getType();
		// E.g. a uint16 VALUE.ARRAY with two children gives an UnsignedInteger16[2]; each child is
		// read as the scalar type, and a VALUE.NULL child leaves a null slot.
		Object ret = Array.newInstance(VALUE_CLASSES[type], elements.size());
		for (int i = 0; i < elements.size(); i++)
			Array.set(ret, i, readValue(elements.get(i), SCALAR_TYPES[type], pNamespace));
		return ret;
	}

	/**
	 * Reads PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE.
	 */
	public static CIMProperty<?> readProperty(Element pProperty, boolean pKey, String pNamespace) {
		// The last VALUE child wins; with none, the property's value is null.
		Element value = null;
		for (Element e : children(pProperty))
			if (e.getTagName().startsWith("VALUE"))
				value = e;
		CIMDataType type;
		// A named reference class gets a new CIMDataType, not one of the shared constants.
		if (pProperty.getTagName().equals("PROPERTY.REFERENCE"))
			type = pProperty.hasAttribute("REFERENCECLASS") ? new CIMDataType(pProperty.getAttribute("REFERENCECLASS"))
					: CIMDataType.REFERENCE_T;
		else
			type = readType(pProperty.getAttribute("TYPE"), pProperty.getTagName().equals("PROPERTY.ARRAY"));
		return new CIMProperty<Object>(pProperty.getAttribute("NAME"), type, readValue(value, type, pNamespace), pKey);
	}

	/**
	 * Reads INSTANCE; properties that are keys of the path are marked as keys.
	 */
	public static CIMInstance readInstance(Element pInstance, CIMObjectPath pPath) {
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Only PROPERTY elements are read; other children are skipped.
		for (Element e : children(pInstance))
			if (e.getTagName().startsWith("PROPERTY")) {
				String name = e.getAttribute("NAME");
				// A property is a key when the path has a key of the same name; its references are
				// resolved in the path's namespace.
				props.add(readProperty(e, null != pPath.getKey(name), pPath.getNamespace()));
			}
		return new CIMInstance(pPath, props.toArray(new CIMProperty<?>[props.size()]));
	}

	/**
	 * Reads a PARAMVALUE or RETURNVALUE as an argument. A value without PARAMTYPE is a string
	 * or string array, and a reference keeps the class it names.
	 */
	public static CIMArgument<?> readArgument(Element pParam, String pNamespace) {
		// The first child is the value; with none the tag is empty, the PARAMTYPE branch runs, and
		// the value is null.
		Element value = first(pParam);
		String tag = null == value ? "" : value.getTagName();
		Object cv;
		CIMDataType type;
		// For references the PARAMTYPE attribute is not consulted; the type comes from the decoded
		// path or path array.
		if (tag.equals("VALUE.REFERENCE") || tag.equals("VALUE.REFARRAY")) {
			cv = readValue(value, null, pNamespace);
			type = CIMDataType.getDataType(cv);
		}
		else {
			// Whether the type is an array comes from the value's tag, not from PARAMTYPE.
			type = readType(pParam.getAttribute("PARAMTYPE"), tag.equals("VALUE.ARRAY"));
			cv = readValue(value, type, pNamespace);
		}
		return new CIMArgument<Object>(pParam.getAttribute("NAME"), type, cv);
	}

	/**
	 * @return the exception that an ERROR element tells of
	 */
	public static WBEMException readError(Element pError) {
		// getAttribute returns "" for a missing attribute, so a missing DESCRIPTION gives a null
		// message, while a missing or non-numeric CODE throws NumberFormatException.
		String description = pError.getAttribute("DESCRIPTION");
		return new WBEMException(Integer.parseInt(pError.getAttribute("CODE").trim()),
				description.length() > 0 ? description : null);
	}
}
