/*
 * Pairs a base type, held as the typed element's data type, with qualifier and entry arrays that
 * are fixed at construction. Each entry carries its own value and qualifiers.
 */
package javax.cim3;

/**
 * The CIMEnumeration class is a CIM v3 enumeration: its base type (an integer
 * type or string), its qualifiers and its entries.
 * 
 * @param <E>
 *            the class of the entries' values
 */
public class CIMEnumeration<E> extends CIMTypedElement<E> {

	private static final long serialVersionUID = 7380295310643582015L;

	private final CIMQualifier<?>[] mQualifiers;

	private final CIMEnumerationEntry<?>[] mEntries;

	/**
	 * Constructs an enumeration.
	 * 
	 * @param pName
	 *            name of the enumeration
	 * @param pType
	 *            base type of the enumeration
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 * @param pEntries
	 *            the entries
	 */
	public CIMEnumeration(final String pName, final CIMDataType pType,
			final CIMQualifier<?>[] pQualifiers,
			final CIMEnumerationEntry<?>[] pEntries) {
		super(pName, pType);
		// Null qualifiers become an empty array, so getQualifiers never returns null.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
		// Unlike the qualifiers, the entries are stored as given, so null stays null and
		// getEntries may return it; entry values are not checked against the base type here.
		mEntries = pEntries;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		return mQualifiers;
	}

	/**
	 * @return the entries
	 */
	public CIMEnumerationEntry<?>[] getEntries() {
		// Returns the held array, so a caller's changes to its slots show in this enumeration.
		return mEntries;
	}
}
