/*
 * Groups a class name with one instance's property values; both are fixed at construction and
 * returned as held.
 */
package javax.cim3;

import java.io.Serializable;

/**
 * The CIMInstance class is an instance of a CIM v3 class: the class's name and
 * the instance's property values.
 */
public class CIMInstance implements Serializable {

	private static final long serialVersionUID = -1380651327813862407L;

	/**
	 * Stored as given and not checked against any class; may be null.
	 */
	private final String mClassName;

	private final CIMProperty<?>[] mProperties;

	/**
	 * Constructs an instance.
	 * 
	 * @param pClassName
	 *            name of the instance's class
	 * @param pProperties
	 *            its properties, or <code>null</code> for none
	 */
	public CIMInstance(final String pClassName,
			final CIMProperty<?>[] pProperties) {
		mClassName = pClassName;
		// Null becomes an empty array, so getProperties never returns null and an instance with no
		// properties has a zero-length list.
		mProperties = pProperties == null ? new CIMProperty<?>[0]
				: pProperties;
	}

	/**
	 * @return the name of the instance's class
	 */
	public String getClassName() {
		return mClassName;
	}

	/**
	 * @return the properties
	 */
	public CIMProperty<?>[] getProperties() {
		return mProperties;
	}
}
