package javax.cim3;

/**
 * The CIMPolicyKind enumeration holds the policies of a CIM v3 qualifier type:
 * whether a subclass may override the qualifier's value. The constants are
 * named as MOF writes them.
 */
public enum CIMPolicyKind {
	/** The value may be overridden */
	EnableOverride,
	/** The value may not be overridden */
	DisableOverride,
	/** The qualifier applies to the element it stands on alone */
	Restricted
}
