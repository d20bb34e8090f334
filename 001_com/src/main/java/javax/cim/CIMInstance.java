/*
 * Pairs an object path with an array of properties that is copied on the way in and on the way
 * out. Every change, through filterProperties or deriveInstance, yields a new instance. Property
 * lookups are linear, ignore case and return the first match. Key properties come from the
 * properties' own key flags, with the path's keys as the fallback.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ws.cim.mof.MOFStyle;

/**
 * The CIMInstance class is an instance of a CIM class: its object path and its
 * properties.
 */
public class CIMInstance implements Serializable {

	private static final long serialVersionUID = 4424393542862590233L;

	/**
	 * Shared by every instance built without properties; a zero-length array has no elements to
	 * change.
	 */
	private static final CIMProperty<?>[] NO_PROPERTIES = new CIMProperty<?>[0];

	private final CIMObjectPath mPath;

	private final CIMProperty<?>[] mProperties;

	/**
	 * Constructs an instance.
	 * 
	 * @param pPath
	 *            the instance's object path
	 * @param pProperties
	 *            its properties, or <code>null</code> for none
	 * @exception IllegalArgumentException
	 *                if pPath is <code>null</code>
	 */
	public CIMInstance(final CIMObjectPath pPath,
			final CIMProperty<?>[] pProperties) throws IllegalArgumentException {
		if (pPath == null) {
			throw new IllegalArgumentException("Object path can not be null"); //$NON-NLS-1$
		}
		mPath = pPath;
		// Cloning copies only the array, so later changes to the caller's array do not reach this
		// instance; the property objects themselves are shared.
		mProperties = pProperties == null ? NO_PROPERTIES : pProperties
				.clone();
	}

	/**
	 * @return the instance's object path
	 */
	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	/**
	 * @return the name of the instance's class
	 */
	public String getClassName() {
		return mPath.getObjectName();
	}

	/**
	 * @return the properties
	 */
	public CIMProperty<?>[] getProperties() {
		return mProperties.clone();
	}

	/**
	 * @param pName
	 *            name of the property, in any case
	 * @return the property, or <code>null</code> if the instance has no such
	 *         property
	 */
	public CIMProperty<?> getProperty(final String pName) {
		for (final CIMProperty<?> property : mProperties) {
			if (property.getName().equalsIgnoreCase(pName)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * @param pName
	 *            name of the property, in any case
	 * @return the property's value, or <code>null</code> if the instance has
	 *         no such property
	 */
	public Object getPropertyValue(final String pName) {
		final CIMProperty<?> property = getProperty(pName);
		return property == null ? null : property.getValue();
	}

	/**
	 * @return the key properties: those flagged as keys, else the keys of
	 *         the object path
	 */
	public CIMProperty<?>[] getKeys() {
		final List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (final CIMProperty<?> property : mProperties) {
			if (property.isKey()) {
				keys.add(property);
			}
		}
		// If no property carries the key flag, for example when there are no properties at all,
		// the path's keys are returned instead.
		return keys.isEmpty() ? mPath.getKeys() : keys
				.toArray(new CIMProperty<?>[keys.size()]);
	}

	/**
	 * Returns a copy of this instance with only the named properties.
	 * 
	 * @param pPropertyList
	 *            names of the properties to keep, in any case;
	 *            <code>null</code> keeps all
	 * @return the filtered instance
	 */
	public CIMInstance filterProperties(final String[] pPropertyList) {
		if (pPropertyList == null) {
			// No copy is needed, because the property array is never handed out uncopied.
			return this;
		}
		final List<CIMProperty<?>> kept = new ArrayList<CIMProperty<?>>();
		// The result keeps the instance's property order, not the list's. The break adds a
		// property once even if its name is listed twice, and an empty list gives an instance with
		// no properties.
		for (final CIMProperty<?> property : mProperties) {
			for (final String name : pPropertyList) {
				if (property.getName().equalsIgnoreCase(name)) {
					kept.add(property);
					break;
				}
			}
		}
		return new CIMInstance(mPath, kept.toArray(new CIMProperty<?>[kept
				.size()]));
	}

	/**
	 * Returns a copy of this instance in which the given properties replace
	 * those of the same name; properties it does not have are added.
	 * 
	 * @param pProperties
	 *            the new properties
	 * @return the derived instance
	 */
	public CIMInstance deriveInstance(final CIMProperty<?>[] pProperties) {
		final List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>(
				Arrays.asList(mProperties));
		// Each new property replaces the first property of the same name, ignoring case, and
		// unmatched ones are appended. A later entry with the same name as an appended one then
		// replaces it.
		for (final CIMProperty<?> property : pProperties) {
			boolean replaced = false;
			for (int i = 0; i < props.size() && !replaced; i++) {
				if (props.get(i).getName().equalsIgnoreCase(property.getName())) {
					props.set(i, property);
					replaced = true;
				}
			}
			if (!replaced) {
				props.add(property);
			}
		}
		// The path stays unchanged even when a replaced property is a key.
		return new CIMInstance(mPath, props.toArray(new CIMProperty<?>[props
				.size()]));
	}

	/**
	 * Returns a copy of this instance with another object path.
	 * 
	 * @param pPath
	 *            the new object path
	 * @return the derived instance
	 */
	public CIMInstance deriveInstance(final CIMObjectPath pPath) {
		return new CIMInstance(pPath, mProperties);
	}

	/**
	 * @return <code>true</code> if pObj is an instance with an equal path and
	 *         the same properties in the same order
	 */
	@Override
	public boolean equals(final Object pObj) {
		return pObj instanceof CIMInstance
				&& mPath.equals(((CIMInstance) pObj).mPath)
				&& Arrays.equals(mProperties, ((CIMInstance) pObj).mProperties);
	}

	@Override
	public int hashCode() {
		// Uses only the path, which equal instances must share, so it agrees with equals.
		return mPath.hashCode();
	}

	/**
	 * @return the instance in MOF
	 */
	@Override
	public String toString() {
		return new MOFStyle().generateMOF(this);
	}
}
