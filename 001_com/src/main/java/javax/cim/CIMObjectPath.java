/*
 * Parses, prints and compares CIM object paths. The String constructor reads the text from the
 * left: an optional scheme and //host[:port]/, then the namespace up to its last ':', then the
 * class name, then the keys, which parseKeys reads and types through quotedKey or plainKey. The
 * part constructors store their arguments unchecked. equals and hashCode both go through normalize
 * and keySet, so they agree on which parts count.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The CIMObjectPath class names a CIM class or instance: where it lives
 * (scheme, host, port, namespace), its class, and for an instance the key
 * properties that identify it. Its text form is
 * <code>[scheme:][//host[:port]/]namespace:ClassName[.key=value,...]</code>,
 * e.g. <code>//host/root/cimv2:CIM_System.Name="sys",Count=2</code>; string,
 * datetime and reference values are quoted, with <code>\</code> and
 * <code>"</code> escaped by a backslash.
 * <p>
 * Two paths are equal when namespace, class name and keys are equal: names
 * ignore case, key order does not count, nor do scheme, host and port.
 */
public class CIMObjectPath implements Serializable {

	private static final long serialVersionUID = -8343212417598462718L;

	private static final CIMProperty<?>[] NO_KEYS = new CIMProperty<?>[0];

	/** A quoted key value that reads as an instance path is a reference */
	private static final Pattern REFERENCE = Pattern
			.compile("([A-Za-z][\\w+.-]*:)?(//[^/]*/)?([^:\"=]+:)?[A-Za-z_]\\w*\\.[A-Za-z_]\\w*=.*", //$NON-NLS-1$
					Pattern.DOTALL);

	private final String mScheme;

	private final String mHost;

	private final String mPort;

	private final String mNamespace;

	private final String mObjectName;

	private final CIMProperty<?>[] mKeys;

	/**
	 * The String constructor leaves this null, and neither equals nor toString uses it.
	 */
	private final String mXmlSchemaName;

	/**
	 * Constructs a path from its text form.
	 * 
	 * @param pPath
	 *            the path, e.g. <code>root/cimv2:CIM_System.Name="sys"</code>
	 * @exception IllegalArgumentException
	 *                if pPath is no valid object path
	 */
	public CIMObjectPath(final String pPath) throws IllegalArgumentException {
		if (pPath == null) {
			throw new IllegalArgumentException("Object path can not be null"); //$NON-NLS-1$
		}
		String rest = pPath.trim();
		String scheme = null;
		String host = null;
		String port = null;
		int slashes = rest.indexOf("//"); //$NON-NLS-1$
		if (slashes > 0 && rest.charAt(slashes - 1) == ':'
				&& rest.substring(0, slashes - 1).matches("[A-Za-z][\\w+.-]*")) { //$NON-NLS-1$
			scheme = rest.substring(0, slashes - 1);
		} else if (slashes != 0) {
			slashes = -1;
		}
		if (slashes >= 0) {
			final int end = rest.indexOf('/', slashes + 2);
			if (end < 0) {
				throw invalid(pPath);
			}
			host = rest.substring(slashes + 2, end);
			final int colon = host.lastIndexOf(':');
			// A port is split off only at a ':' after any ']', so a bracketed IPv6 host keeps its
			// colons. "host:5988" gives host "host" and port "5988".
			if (colon >= 0 && colon > host.lastIndexOf(']')) {
				port = host.substring(colon + 1);
				host = host.substring(0, colon);
			}
			rest = rest.substring(end + 1);
		} else if (rest.startsWith("/")) { //$NON-NLS-1$
			// Without a host, one leading '/' is dropped, so "/root/cimv2:X" reads like
			// "root/cimv2:X".
			rest = rest.substring(1);
		}
		// Namespaces and class names hold no ':' or quote, so the namespace ends at
		// the last ':' before the first quote.
		final int quote = rest.indexOf('"');
		// For root/cimv2:X.Name="a:b" the search stops at the quote and finds the ':' after cimv2.
		// With no ':' at all, the namespace stays null.
		final int colon = rest.lastIndexOf(':', quote < 0 ? rest.length() : quote);
		String namespace = null;
		if (colon >= 0) {
			namespace = rest.substring(0, colon);
			rest = rest.substring(colon + 1);
		}
		// The first '.' after the namespace ends the class name, so a namespace may hold dots but
		// a class name may not.
		final int dot = rest.indexOf('.');
		final String objectName = dot < 0 ? rest : rest.substring(0, dot);
		if (!objectName.matches("[A-Za-z_]\\w*")) { //$NON-NLS-1$
			throw invalid(pPath);
		}
		mScheme = scheme;
		mHost = host;
		mPort = port;
		mNamespace = namespace;
		mObjectName = objectName;
		// Text that ends in '.' passes an empty key string and so yields no keys.
		mKeys = dot < 0 ? NO_KEYS : parseKeys(rest.substring(dot + 1), pPath);
		mXmlSchemaName = null;
	}

	/**
	 * Constructs a path from its parts.
	 * 
	 * @param pScheme
	 *            the protocol, e.g. "http", or <code>null</code>
	 * @param pHost
	 *            the host, or <code>null</code>
	 * @param pPort
	 *            the port, or <code>null</code>
	 * @param pNamespace
	 *            the namespace, e.g. "root/cimv2", or <code>null</code>
	 * @param pObjectName
	 *            the class name
	 * @param pKeys
	 *            the keys, or <code>null</code> for a class path
	 */
	public CIMObjectPath(final String pScheme, final String pHost,
			final String pPort, final String pNamespace,
			final String pObjectName, final CIMProperty<?>[] pKeys) {
		this(pScheme, pHost, pPort, pNamespace, pObjectName, pKeys, null);
	}

	/**
	 * Constructs a path from its parts and the name of the XML schema of its
	 * class.
	 * 
	 * @param pScheme
	 *            the protocol, e.g. "http", or <code>null</code>
	 * @param pHost
	 *            the host, or <code>null</code>
	 * @param pPort
	 *            the port, or <code>null</code>
	 * @param pNamespace
	 *            the namespace, e.g. "root/cimv2", or <code>null</code>
	 * @param pObjectName
	 *            the class name
	 * @param pKeys
	 *            the keys, or <code>null</code> for a class path
	 * @param pXmlSchemaName
	 *            the XML schema name, or <code>null</code>
	 */
	public CIMObjectPath(final String pScheme, final String pHost,
			final String pPort, final String pNamespace,
			final String pObjectName, final CIMProperty<?>[] pKeys,
			final String pXmlSchemaName) {
		mScheme = pScheme;
		mHost = pHost;
		mPort = pPort;
		mNamespace = pNamespace;
		mObjectName = pObjectName;
		mKeys = pKeys == null ? NO_KEYS : pKeys.clone();
		mXmlSchemaName = pXmlSchemaName;
	}

	private static IllegalArgumentException invalid(final String pPath) {
		return new IllegalArgumentException("Invalid object path " + pPath); //$NON-NLS-1$
	}

	/**
	 * Reads the keys <code>name=value,...</code> of the path's text.
	 */
	private static CIMProperty<?>[] parseKeys(final String pKeys,
			final String pPath) {
		final List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		int pos = 0;
		while (pos < pKeys.length()) {
			final int eq = pKeys.indexOf('=', pos);
			if (eq < 0) {
				throw invalid(pPath);
			}
			final String name = pKeys.substring(pos, eq).trim();
			if (!name.matches("[A-Za-z_]\\w*")) { //$NON-NLS-1$
				throw invalid(pPath);
			}
			pos = eq + 1;
			if (pos < pKeys.length() && pKeys.charAt(pos) == '"') {
				final StringBuilder value = new StringBuilder();
				for (pos++; pos < pKeys.length() && pKeys.charAt(pos) != '"'; pos++) {
					// A backslash makes the next character literal, so an escaped quote does not
					// end the value.
					if (pKeys.charAt(pos) == '\\' && pos + 1 < pKeys.length()) {
						pos++;
					}
					value.append(pKeys.charAt(pos));
				}
				// pos is on the closing quote unless the text ran out, and the post-increment
				// steps past it.
				if (pos++ >= pKeys.length()) {
					throw invalid(pPath);
				}
				keys.add(quotedKey(name, value.toString()));
			} else {
				int end = pKeys.indexOf(',', pos);
				end = end < 0 ? pKeys.length() : end;
				keys.add(plainKey(name, pKeys.substring(pos, end).trim(), pPath));
				pos = end;
			}
			if (pos < pKeys.length()) {
				// Only a ',' may follow a value, and not as the last character, so "a=1," and a
				// space after a closing quote both make the path invalid.
				if (pKeys.charAt(pos) != ',' || pos == pKeys.length() - 1) {
					throw invalid(pPath);
				}
				pos++;
			}
		}
		return keys.toArray(new CIMProperty<?>[keys.size()]);
	}

	/**
	 * A quoted value is a reference when it reads as an instance path, else a
	 * string.
	 */
	private static CIMProperty<?> quotedKey(final String pName,
			final String pValue) {
		// Ref="root:CIM_A.Id=1" matches and becomes a reference of type CIM_A REF whose own keys
		// are parsed recursively; "sys" stays a string.
		if (REFERENCE.matcher(pValue).matches()) {
			try {
				final CIMObjectPath ref = new CIMObjectPath(pValue);
				return new CIMProperty<CIMObjectPath>(pName, new CIMDataType(
						ref.getObjectName()), ref, true);
			} catch (final IllegalArgumentException e) {
				// not a path: the value is a string
			}
		}
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue,
				true);
	}

	/**
	 * An unquoted value is a boolean, an integer (uint64 unless negative) or
	 * a real64.
	 */
	private static CIMProperty<?> plainKey(final String pName,
			final String pValue, final String pPath) {
		if (pValue.equalsIgnoreCase("true") || pValue.equalsIgnoreCase("false")) { //$NON-NLS-1$ //$NON-NLS-2$
			return new CIMProperty<Boolean>(pName, CIMDataType.BOOLEAN_T,
					Boolean.valueOf(pValue), true);
		}
		try {
			// Digits alone give uint64, so "2" becomes uint64 2. A leading '-' gives sint64, and
			// Long.valueOf throws NumberFormatException beyond the long range, which is reported
			// as an invalid path.
			if (pValue.matches("\\d+")) { //$NON-NLS-1$
				return new CIMProperty<UnsignedInteger64>(pName,
						CIMDataType.UINT64_T, new UnsignedInteger64(pValue),
						true);
			}
			if (pValue.matches("-\\d+")) { //$NON-NLS-1$
				return new CIMProperty<Long>(pName, CIMDataType.SINT64_T, Long
						.valueOf(pValue), true);
			}
			// "+3" and "1.5e3" become real64. "1.2.3" fits the pattern but fails in
			// Double.valueOf, and an empty value fits nothing; both end in the throw below.
			if (pValue.matches("[-+]?[\\d.]+([eE][-+]?\\d+)?")) { //$NON-NLS-1$
				return new CIMProperty<Double>(pName, CIMDataType.REAL64_T,
						Double.valueOf(pValue), true);
			}
		} catch (final NumberFormatException e) {
			// reported below
		}
		throw invalid(pPath);
	}

	/**
	 * @return the protocol, or <code>null</code>
	 */
	public String getScheme() {
		return mScheme;
	}

	/**
	 * @return the host, or <code>null</code>
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * @return the port, or <code>null</code>
	 */
	public String getPort() {
		return mPort;
	}

	/**
	 * @return the namespace, or <code>null</code>
	 */
	public String getNamespace() {
		return mNamespace;
	}

	/**
	 * @return the class name
	 */
	public String getObjectName() {
		return mObjectName;
	}

	/**
	 * @return the name of the XML schema of the class, or <code>null</code>
	 */
	public String getXmlSchemaName() {
		return mXmlSchemaName;
	}

	/**
	 * @return the keys, an empty array for a class path
	 */
	public CIMProperty<?>[] getKeys() {
		return mKeys.clone();
	}

	/**
	 * @param pName
	 *            name of the key, in any case
	 * @return the key, or <code>null</code> if the path has no such key
	 */
	public CIMProperty<?> getKey(final String pName) {
		for (final CIMProperty<?> key : mKeys) {
			if (key.getName().equalsIgnoreCase(pName)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * @param pName
	 *            name of the key, in any case
	 * @return the key's value, or <code>null</code> if the path has no such
	 *         key
	 */
	public Object getKeyValue(final String pName) {
		final CIMProperty<?> key = getKey(pName);
		return key == null ? null : key.getValue();
	}

	/**
	 * The text of a key value by which keys are compared: numbers of any
	 * class compare by their decimal value, so a key read from text as uint64
	 * equals the same key typed uint16.
	 */
	private static Object keyValue(final Object pValue) {
		// Long 2 and Integer 2 both give "2", but Double 2.0 gives "2.0" and differs. Other values
		// use their own equals, so strings compare case-sensitively.
		return pValue instanceof Number ? pValue.toString() : pValue;
	}

	private Set<List<Object>> keySet() {
		// Pairs of lower-cased name and compared value go into a set, so key order is ignored and
		// a repeated identical key counts once.
		final Set<List<Object>> set = new HashSet<List<Object>>();
		for (final CIMProperty<?> key : mKeys) {
			final List<Object> entry = new ArrayList<Object>(2);
			entry.add(key.getName().toLowerCase());
			entry.add(keyValue(key.getValue()));
			set.add(entry);
		}
		return set;
	}

	/**
	 * Maps null to "", so a null namespace equals an empty one, and strips leading slashes, so
	 * "/root/cimv2" equals "ROOT/cimv2".
	 */
	private static String normalize(final String pName) {
		if (pName == null) {
			return ""; //$NON-NLS-1$
		}
		String name = pName.toLowerCase();
		while (name.startsWith("/")) { //$NON-NLS-1$
			name = name.substring(1);
		}
		return name;
	}

	@Override
	public boolean equals(final Object pObj) {
		if (!(pObj instanceof CIMObjectPath)) {
			return false;
		}
		return normalize(mNamespace).equals(
				normalize(((CIMObjectPath) pObj).mNamespace))
				&& equalsModelPath((CIMObjectPath) pObj);
	}

	/**
	 * Compares the class names and keys alone, ignoring where the objects
	 * live.
	 * 
	 * @param pPath
	 *            the other path
	 * @return <code>true</code> if the class names and keys are equal
	 */
	public boolean equalsModelPath(final CIMObjectPath pPath) {
		// Class names also go through normalize, so case is ignored and a null name equals an
		// empty one.
		return pPath != null
				&& normalize(mObjectName).equals(normalize(pPath.mObjectName))
				&& keySet().equals(pPath.keySet());
	}

	@Override
	public int hashCode() {
		return normalize(mNamespace).hashCode() * 31
				+ normalize(mObjectName).hashCode() * 17 + keySet().hashCode();
	}

	/**
	 * @return the path's text form, which the String constructor reads back
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Scheme and port are written only together with a host, so a scheme without a host is not
		// printed.
		if (mHost != null) {
			if (mScheme != null) {
				sb.append(mScheme).append(':');
			}
			sb.append("//").append(mHost); //$NON-NLS-1$
			if (mPort != null) {
				sb.append(':').append(mPort);
			}
			sb.append('/');
		}
		// A null, empty or all-slash namespace is left out together with its ':'.
		if (normalize(mNamespace).length() > 0) {
			sb.append(mNamespace.replaceFirst("^/+", "")).append(':'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append(mObjectName);
		for (int i = 0; i < mKeys.length; i++) {
			sb.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=');
			final Object value = mKeys[i].getValue();
			// Numbers and booleans print bare, so plainKey types them again when the text is read
			// back. Everything else, references included, is quoted; backslashes are escaped first
			// so that the escapes added for quotes are not doubled.
			if (value instanceof Number || value instanceof Boolean) {
				sb.append(value);
			} else if (value != null) {
				sb.append('"').append(value.toString().replace("\\", "\\\\") //$NON-NLS-1$ //$NON-NLS-2$
						.replace("\"", "\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return sb.toString();
	}
}
